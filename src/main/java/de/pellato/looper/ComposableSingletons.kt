package de.pellato.looper

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.dp

/**
 * Every lambda here captures nothing, so each is built once and the same instance is passed on
 * every recomposition. A caller that takes one as a slot parameter sees an unchanged argument.
 * Adding a captured value would break this and belongs at the call site instead.
 */
internal object ComposableSingletons {
  // Shared, capture-free composable lambdas used by the screens in MainActivity.kt
  internal object MainActivityKt {

    /**
     * The RowScope receiver matches the content slot of the material3 buttons. Text alone needs no
     * row-specific modifiers.
     */
    internal val lambda_636444243: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.restore_choose))
    }

    internal val lambda_1206031471: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.action_cancel))
    }

    internal val lambda_451407916: @Composable () -> Unit = {
      Text(stringResource(R.string.restore_confirm_title))
    }

    internal val lambda_1677653707: @Composable () -> Unit = {
      Text(stringResource(R.string.restore_confirm_body))
    }

    internal val lambda_1103777734: @Composable () -> Unit = {
      Icon(Icons.Default.Close, stringResource(R.string.cd_cancel_selection))
    }

    internal val lambda_317458941: @Composable () -> Unit = {
      Icon(Icons.Default.Menu, stringResource(R.string.cd_open_menu))
    }

    internal val lambda_1932043473: @Composable () -> Unit = {
      Icon(Icons.Default.Delete, stringResource(R.string.cd_delete_selected))
    }

    /**
     * This icon carries a description because no text sits next to it. The decorative copy of the
     * same drawable, shown beside the keep-awake title, passes null.
     */
    internal val lambda_1826849094: @Composable () -> Unit = {
      Icon(painterResource(R.drawable.ic_brightness_alert),
          stringResource(R.string.cd_screen_kept_on))
    }

    internal val lambda_1165009778: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.action_delete))
    }

    internal val lambda_2037322316: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.action_cancel))
    }

    internal val lambda_2135300785: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.settings_title))
    }

    internal val lambda_1067031309: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.action_got_it))
    }

    /**
     * A null description makes accessibility services skip this icon. The title text shown with it
     * carries the meaning.
     */
    internal val lambda_1167750647: @Composable () -> Unit = {
      Icon(painterResource(R.drawable.ic_brightness_alert), null)
    }

    internal val lambda_433415400: @Composable () -> Unit = {
      Text(stringResource(R.string.keep_awake_title))
    }

    internal val lambda_2034581447: @Composable () -> Unit = {
      Text(stringResource(R.string.keep_awake_body))
    }

    internal val lambda_519101513: @Composable () -> Unit = {
      Text(stringResource(R.string.settings_title))
    }

    internal val lambda_1484273751: @Composable () -> Unit = {
      Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.action_back))
    }

    internal val lambda_920044057: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.action_cancel))
    }

    internal val lambda_1732217280: @Composable () -> Unit = {
      Text(stringResource(R.string.setting_language))
    }

    /**
     * The ColumnScope receiver lets AboutBody be placed straight into a column-shaped slot.
     */
    internal val lambda_1523129462: @Composable ColumnScope.() -> Unit = {
      AboutBody(stringResource(R.string.about_body_about))
    }

    internal val lambda_1361475726: @Composable () -> Unit = {
      Text(stringResource(R.string.drawer_library))
    }

    /**
     * Drawer icons pass null because each item's label text already names the entry.
     */
    internal val lambda_1045501934: @Composable () -> Unit = {
      Icon(Icons.Default.LibraryMusic, null)
    }

    internal val lambda_829181459: @Composable () -> Unit = {
      Text(stringResource(R.string.drawer_import))
    }

    internal val lambda_1640862359: @Composable () -> Unit = {
      Icon(Icons.Default.FolderOpen, null)
    }

    internal val lambda_1338170134: @Composable () -> Unit = {
      Text(stringResource(R.string.settings_title))
    }

    internal val lambda_1298094190: @Composable () -> Unit = {
      Icon(Icons.Default.Settings, null)
    }

    internal val lambda_535043403: @Composable () -> Unit = {
      Text(stringResource(R.string.drawer_support))
    }

    /**
     * vectorResource only accepts a vector drawable. A raster file under this id would fail to
     * load here, while painterResource elsewhere accepts either kind.
     */
    internal val lambda_1123659569: @Composable () -> Unit = {
      Icon(ImageVector.vectorResource(R.drawable.ic_heart_smile), null)
    }

    internal val lambda_515625050: @Composable () -> Unit = {
      Icon(Icons.Default.GraphicEq, null)
    }

    internal val lambda_1886710356: @Composable () -> Unit = {
      Text(stringResource(R.string.drawer_quick_help))
    }

    internal val lambda_749553968: @Composable () -> Unit = {
      Icon(Icons.Default.HelpOutline, null)
    }

    internal val lambda_902230981: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.action_close))
    }

    internal val lambda_1836538498: @Composable () -> Unit = {
      Text(stringResource(R.string.support_title))
    }

    internal val lambda_1759174227: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.action_got_it))
    }

    internal val lambda_761682156: @Composable () -> Unit = {
      Row(
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // The 28dp icon is tinted with the primary theme color rather than the default content
        // color.
        Icon(painterResource(R.drawable.ic_flare), null, Modifier.size(28.dp), MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(12.dp))
        // The version is a literal format argument, so this title only changes when the string
        // here is edited. whats_new_title needs a placeholder for it, or the number is silently
        // dropped.
        Text(stringResource(R.string.whats_new_title,
            "0.11"))
      }
    }

    internal val lambda_1484691548: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.action_got_it))
    }

    internal val lambda_627208419: @Composable () -> Unit = {
      Text(stringResource(R.string.help_title))
    }

    /**
     * spacedBy puts 12dp only between items, not above the first or below the last.
     */
    internal val lambda_1427743972: @Composable () -> Unit = {
      Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
      ) {
        // The help entries appear in exactly this order. Each title and body pair is resolved from
        // resources in the current locale.
        HelpItem(stringResource(R.string.help_marker_title), stringResource(R.string.help_marker_body))
        HelpItem(stringResource(R.string.help_playhead_title), stringResource(R.string.help_playhead_body))
        HelpItem(stringResource(R.string.help_countin_title), stringResource(R.string.help_countin_body))
        HelpItem(stringResource(R.string.help_roots_title), stringResource(R.string.help_roots_body))
        HelpItem(stringResource(R.string.help_bass_title), stringResource(R.string.help_bass_body))
        HelpItem(stringResource(R.string.help_zoom_title), stringResource(R.string.help_zoom_body))
        HelpItem(stringResource(R.string.help_save_loop_title), stringResource(R.string.help_save_loop_body))
        HelpItem(stringResource(R.string.help_recall_loop_title), stringResource(R.string.help_recall_loop_body))
      }
    }

    internal val lambda_1445562467: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.drawer_import))
    }

    internal val lambda_694230867: @Composable () -> Unit = {
      Icon(Icons.Default.MoreVert, stringResource(R.string.cd_track_options))
    }

    internal val lambda_1057168612: @Composable () -> Unit = {
      Text(stringResource(R.string.action_rename))
    }

    internal val lambda_187974143: @Composable () -> Unit = {
      Icon(Icons.Default.Edit, null)
    }

    internal val lambda_1891319091: @Composable () -> Unit = {
      Text(stringResource(R.string.action_delete))
    }

    internal val lambda_177631062: @Composable () -> Unit = {
      Icon(Icons.Default.Delete, null)
    }

    internal val lambda_1497220469: @Composable () -> Unit = {
      Icon(Icons.Default.KeyboardArrowUp, stringResource(R.string.cd_move_up))
    }

    internal val lambda_2095219522: @Composable () -> Unit = {
      Icon(Icons.Default.KeyboardArrowDown, stringResource(R.string.cd_move_down))
    }

    internal val lambda_1938156108: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.button_decrement))
    }

    internal val lambda_936300587: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.button_increment))
    }

    internal val lambda_446661141: @Composable () -> Unit = {
      Icon(Icons.Default.Close, stringResource(R.string.cd_remove_step))
    }

    internal val lambda_1012934675: @Composable () -> Unit = {
      Text(stringResource(R.string.action_rename))
    }

    internal val lambda_560519460: @Composable () -> Unit = {
      Text(stringResource(R.string.action_delete))
    }

    internal val lambda_1966641830: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.action_save))
    }

    internal val lambda_1621728860: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.action_cancel))
    }

    internal val lambda_1917973193: @Composable () -> Unit = {
      Text(stringResource(R.string.loop_name_taken))
    }

    /**
     * One line keeps all chips the same height. A longer translation is clipped rather than
     * wrapped.
     */
    internal val lambda_781104658: @Composable () -> Unit = {
      Text(stringResource(R.string.chip_snap), maxLines = 1)
    }

    internal val lambda_2145234487: @Composable () -> Unit = {
      Text(stringResource(R.string.chip_auto), maxLines = 1)
    }

    internal val lambda_1920942858: @Composable () -> Unit = {
      Text(stringResource(R.string.chip_tap), maxLines = 1)
    }

    /**
     * This reuses the track-options description on a different icon, so screen readers announce
     * both buttons the same way.
     */
    internal val lambda_1347688195: @Composable () -> Unit = {
      Icon(painterResource(R.drawable.ic_instant_mix), stringResource(R.string.cd_track_options))
    }

    internal val lambda_1188347203: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.button_decrement))
    }

    internal val lambda_48576411: @Composable () -> Unit = {
      Text(stringResource(R.string.menu_double_tempo))
    }

    internal val lambda_456467908: @Composable () -> Unit = {
      Text(stringResource(R.string.menu_halve_tempo))
    }

    internal val lambda_88039628: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.button_increment))
    }

    internal val lambda_126865723: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.action_done))
    }

    internal val lambda_1431646723: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.action_set))
    }

    internal val lambda_292961599: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.action_cancel))
    }

    internal val lambda_478310428: @Composable () -> Unit = {
      Text(stringResource(R.string.chord_picker_title))
    }

    internal val lambda_327019644: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.action_clear))
    }

    internal val lambda_1595858387: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.action_split))
    }

    internal val lambda_2030102665: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.action_merge))
    }

    internal val lambda_1783407890: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.chords_redetect))
    }
  }
}
