/*
 * Holds fixed pieces of UI (button labels, dialog titles and bodies, menu labels and icons) as
 * composable lambdas stored in vals. A screen can pass one of these ready-made instances into a
 * slot parameter instead of writing a new lambda at each call site. Each lambda reads its text
 * through stringResource when it runs, not when the object is created, so the text follows the
 * configuration in effect during composition. The receiver type decides where a lambda fits:
 * RowScope ones go into slots that lay content out in a row, the ColumnScope one goes into a
 * column slot, and plain ones go into icon, title or text slots. None takes arguments or captures
 * a local value, so each field is built once with its object and reused on every call.
 */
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
 * Outer holder that groups lambda objects by the source file that uses them; here it contains
 * exactly one nested object, MainActivityKt.
 */
internal object ComposableSingletons {
  // Shared, capture-free composable lambdas used by the screens in MainActivity.kt
  internal object MainActivityKt {

    /**
     * The RowScope receiver lets this be passed straight to a slot whose content is laid out in a
     * row, such as a button's content, with no wrapping lambda at the call site.
     */
    internal val restoreChooseLabel: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.restore_choose))
    }

    /**
     * Shows the same text as the other cancel labels in this object, but it is a separate field so
     * each dialog refers to its own instance.
     */
    internal val restoreCancelLabel: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.action_cancel))
    }

    internal val restoreTitle: @Composable () -> Unit = {
      Text(stringResource(R.string.restore_confirm_title))
    }

    internal val restoreBody: @Composable () -> Unit = {
      Text(stringResource(R.string.restore_confirm_body))
    }

    /**
     * A non-null content description gives screen readers a spoken name for the icon, unlike the
     * icons further down that pass null.
     */
    internal val cancelSelectionIcon: @Composable () -> Unit = {
      Icon(Icons.Default.Close, stringResource(R.string.cd_cancel_selection))
    }

    internal val openMenuIcon: @Composable () -> Unit = {
      Icon(Icons.Default.Menu, stringResource(R.string.cd_open_menu))
    }

    internal val deleteSelectedIcon: @Composable () -> Unit = {
      Icon(Icons.Default.Delete, stringResource(R.string.cd_delete_selected))
    }

    /**
     * Uses the same drawable as keepAwakeIcon, but this one carries a content description, so
     * accessibility services announce it; keepAwakeIcon passes null and is treated as decorative.
     */
    internal val keptOnIcon: @Composable () -> Unit = {
      Icon(painterResource(R.drawable.ic_brightness_alert),
          stringResource(R.string.cd_screen_kept_on))
    }

    internal val deleteConfirmLabel: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.action_delete))
    }

    internal val deleteCancelLabel: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.action_cancel))
    }

    internal val keepAwakeSettingsLabel: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.settings_title))
    }

    internal val keepAwakeGotItLabel: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.action_got_it))
    }

    /**
     * A null content description marks the icon as decorative, so accessibility services skip it.
     */
    internal val keepAwakeIcon: @Composable () -> Unit = {
      Icon(painterResource(R.drawable.ic_brightness_alert), null)
    }

    internal val keepAwakeTitle: @Composable () -> Unit = {
      Text(stringResource(R.string.keep_awake_title))
    }

    internal val keepAwakeBody: @Composable () -> Unit = {
      Text(stringResource(R.string.keep_awake_body))
    }

    internal val settingsTitle: @Composable () -> Unit = {
      Text(stringResource(R.string.settings_title))
    }

    internal val settingsBackIcon: @Composable () -> Unit = {
      Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.action_back))
    }

    internal val languageCancelLabel: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.action_cancel))
    }

    internal val languageTitle: @Composable () -> Unit = {
      Text(stringResource(R.string.setting_language))
    }

    /**
     * The ColumnScope receiver matches a slot that stacks its content vertically; the resolved
     * about text is handed to AboutBody as one string.
     */
    internal val aboutBody: @Composable ColumnScope.() -> Unit = {
      AboutBody(stringResource(R.string.about_body_about))
    }

    internal val drawerLibraryLabel: @Composable () -> Unit = {
      Text(stringResource(R.string.drawer_library))
    }

    /**
     * This drawer icon and the others below pass null as the content description, so only the
     * matching label text is announced.
     */
    internal val drawerLibraryIcon: @Composable () -> Unit = {
      Icon(Icons.Default.LibraryMusic, null)
    }

    internal val drawerImportLabel: @Composable () -> Unit = {
      Text(stringResource(R.string.drawer_import))
    }

    internal val drawerImportIcon: @Composable () -> Unit = {
      Icon(Icons.Default.FolderOpen, null)
    }

    internal val drawerSettingsLabel: @Composable () -> Unit = {
      Text(stringResource(R.string.settings_title))
    }

    internal val drawerSettingsIcon: @Composable () -> Unit = {
      Icon(Icons.Default.Settings, null)
    }

    internal val drawerSupportLabel: @Composable () -> Unit = {
      Text(stringResource(R.string.drawer_support))
    }

    /**
     * vectorResource loads an XML vector drawable as an ImageVector, whereas the other custom
     * drawables in this object are loaded through painterResource as a Painter.
     */
    internal val drawerSupportIcon: @Composable () -> Unit = {
      Icon(ImageVector.vectorResource(R.drawable.ic_heart_smile), null)
    }

    /**
     * Decorative icon with a null description, like the other drawer icons.
     */
    internal val drawerRecentIcon: @Composable () -> Unit = {
      Icon(Icons.Default.GraphicEq, null)
    }

    internal val drawerHelpLabel: @Composable () -> Unit = {
      Text(stringResource(R.string.drawer_quick_help))
    }

    internal val drawerHelpIcon: @Composable () -> Unit = {
      Icon(Icons.Default.HelpOutline, null)
    }

    internal val supportCloseLabel: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.action_close))
    }

    internal val supportTitle: @Composable () -> Unit = {
      Text(stringResource(R.string.support_title))
    }

    internal val whatsNewGotItLabel: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.action_got_it))
    }

    /**
     * Builds a title row in which the icon and the text are centred on the same vertical line.
     */
    internal val whatsNewTitle: @Composable () -> Unit = {
      Row(
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // The positional arguments are painter, content description (null, so decorative),
        // modifier fixing the icon at 28 dp square, and tint taken from the theme's primary
        // colour.
        Icon(painterResource(R.drawable.ic_flare), null, Modifier.size(28.dp), MaterialTheme.colorScheme.primary)
        // Puts a 12 dp gap between the icon and the title text.
        Spacer(Modifier.width(12.dp))
        // stringResource with extra arguments formats the resource string with them, so the
        // literal given here is substituted into the title's placeholder. Java-style formatting
        // ignores surplus arguments, so if the string has no placeholder the literal is simply
        // dropped.
        Text(stringResource(R.string.whats_new_title,
            "0.11"))
      }
    }

    internal val helpGotItLabel: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.action_got_it))
    }

    internal val helpTitle: @Composable () -> Unit = {
      Text(stringResource(R.string.help_title))
    }

    /**
     * spacedBy(12.dp) puts 12 dp only between neighbouring items, so the eight items below get
     * seven gaps and no padding before the first or after the last.
     */
    internal val helpItems: @Composable () -> Unit = {
      Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
      ) {
        // Each HelpItem receives a resolved title string and body string. The order of these calls
        // is the order the items appear on screen.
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

    /**
     * Uses the same string as drawerImportLabel, but with a RowScope receiver, so it fits a
     * button's content slot instead of a drawer item's label slot.
     */
    internal val emptyImportLabel: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.drawer_import))
    }

    internal val trackOptionsIcon: @Composable () -> Unit = {
      Icon(Icons.Default.MoreVert, stringResource(R.string.cd_track_options))
    }

    internal val trackRenameLabel: @Composable () -> Unit = {
      Text(stringResource(R.string.action_rename))
    }

    internal val trackRenameIcon: @Composable () -> Unit = {
      Icon(Icons.Default.Edit, null)
    }

    internal val trackDeleteLabel: @Composable () -> Unit = {
      Text(stringResource(R.string.action_delete))
    }

    internal val trackDeleteIcon: @Composable () -> Unit = {
      Icon(Icons.Default.Delete, null)
    }

    /**
     * The up and down arrows carry their own descriptions because each needs a separate spoken
     * name when read by accessibility services.
     */
    internal val stepUpIcon: @Composable () -> Unit = {
      Icon(Icons.Default.KeyboardArrowUp, stringResource(R.string.cd_move_up))
    }

    internal val stepDownIcon: @Composable () -> Unit = {
      Icon(Icons.Default.KeyboardArrowDown, stringResource(R.string.cd_move_down))
    }

    /**
     * Same decrement text as decrementLabel further down, kept as a separate instance for the step
     * controls.
     */
    internal val stepDecrementLabel: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.button_decrement))
    }

    internal val stepIncrementLabel: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.button_increment))
    }

    /**
     * Uses the same Close icon as cancelSelectionIcon, but a different content description, so
     * screen readers tell the two actions apart.
     */
    internal val stepRemoveIcon: @Composable () -> Unit = {
      Icon(Icons.Default.Close, stringResource(R.string.cd_remove_step))
    }

    internal val loopRenameLabel: @Composable () -> Unit = {
      Text(stringResource(R.string.action_rename))
    }

    internal val loopDeleteLabel: @Composable () -> Unit = {
      Text(stringResource(R.string.action_delete))
    }

    internal val loopNameSaveLabel: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.action_save))
    }

    internal val loopNameCancelLabel: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.action_cancel))
    }

    /**
     * Plain text with no receiver, used where a slot expects free content, such as supporting text
     * under a field.
     */
    internal val loopNameTakenText: @Composable () -> Unit = {
      Text(stringResource(R.string.loop_name_taken))
    }

    /**
     * maxLines = 1 keeps the chip to a single line; with Text's default overflow, a longer
     * translation is clipped instead of wrapping.
     */
    internal val snapChipLabel: @Composable () -> Unit = {
      Text(stringResource(R.string.chip_snap), maxLines = 1)
    }

    internal val autoChipLabel: @Composable () -> Unit = {
      Text(stringResource(R.string.chip_auto), maxLines = 1)
    }

    internal val tapChipLabel: @Composable () -> Unit = {
      Text(stringResource(R.string.chip_tap), maxLines = 1)
    }

    /**
     * Shares the cd_track_options description with trackOptionsIcon but draws a different
     * drawable.
     */
    internal val optionsIcon: @Composable () -> Unit = {
      Icon(painterResource(R.drawable.ic_instant_mix), stringResource(R.string.cd_track_options))
    }

    internal val decrementLabel: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.button_decrement))
    }

    /**
     * The two tempo entries have no receiver, matching menu-item text slots instead of button
     * content.
     */
    internal val doubleTempoLabel: @Composable () -> Unit = {
      Text(stringResource(R.string.menu_double_tempo))
    }

    internal val halveTempoLabel: @Composable () -> Unit = {
      Text(stringResource(R.string.menu_halve_tempo))
    }

    internal val incrementLabel: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.button_increment))
    }

    internal val doneLabel: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.action_done))
    }

    /**
     * The chord dialog's action labels all take RowScope, so each can go directly into a button.
     */
    internal val chordSetLabel: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.action_set))
    }

    internal val chordCancelLabel: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.action_cancel))
    }

    internal val chordPickerTitle: @Composable () -> Unit = {
      Text(stringResource(R.string.chord_picker_title))
    }

    internal val chordClearLabel: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.action_clear))
    }

    internal val chordSplitLabel: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.action_split))
    }

    internal val chordMergeLabel: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.action_merge))
    }

    /**
     * Last of the button labels; like the others, it resolves its string each time it is composed.
     */
    internal val redetectLabel: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.chords_redetect))
    }
  }
}
