/*
 * Hosts the app's single activity and its Compose shell: the activity mirrors the keep-screen-on
 * setting onto its window and renders LooperApp, which switches between the looper, library and
 * settings screens and shows at most one shell dialog. Settings come in as a map from the view
 * model's settings flow, are read with flag and readThemeMode, and are written back through
 * putSetting, so every change flows back in as a new map. Document pickers for import, backup
 * export and restore pass their URIs to the view model, and result message resource ids appear in
 * a shared snackbar. Library selection and delete confirmation live in LooperApp so the top bar
 * can show the selection count and a delete action.
 */
package de.pellato.looper

import android.app.LocaleManager
import android.content.Context
import android.net.Uri
import android.os.*
import android.provider.OpenableColumns
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.CheckBoxOutlineBlank
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.*
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import de.pellato.looper.ComposableSingletons.MainActivityKt as S
import de.pellato.looper.library.LibraryTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * The view model comes from viewModels(), so one instance outlives configuration changes and is
 * passed down to the whole Compose tree.
 */
class MainActivity : ComponentActivity() {
  private val vm: LooperViewModel by viewModels()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The collection runs in lifecycleScope and ends with the activity; each new settings map
    // applies the window flag again, and a missing or non-Boolean entry counts as off.
    lifecycleScope.launch {
      vm._settings.collect {
        if (it.flag(KEY_KEEP_SCREEN_ON, false)) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
      }
    }
    setContent { LooperApp(vm) }
  }
}

/**
 * The entry is returned only when it really is a Boolean; a missing key, a null or a value of
 * another type (for example the string "true") yields default.
 */
internal fun Map<String, Any?>.flag(key: String, default: Boolean) = this[key] as? Boolean ?: default

/** Makes [tag] the app's language; an empty tag follows the system. */
internal fun Context.setAppLanguage(tag: String) {
  // Below Android 13 nothing happens, so the language choice has no effect on older devices.
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
    getSystemService(LocaleManager::class.java)?.applicationLocales = LocaleList.forLanguageTags(tag)
  }
}

/**
 * Screen values double as drawer choices: Drawer hands them to LooperApp, which assigns them
 * straight to its screen state.
 */
internal enum class Screen { LOOPER, LIBRARY, SETTINGS }

/** The dialogs of the app shell; one shows at a time. */
internal enum class ShellDialog { NONE, SUPPORT, HELP, WHATS_NEW, KEEP_AWAKE, LANGUAGE, RESTORE }

/**
 * The provider's DISPLAY_NAME column is preferred; a null cursor, an empty result or a null name
 * falls back to the text after the last slash of the last path segment, and an empty string if the
 * URI has no path.
 */
internal fun Context.displayName(uri: Uri): String =
  contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
    ?.use { if (it.moveToFirst()) it.getString(0) else null }
    ?: uri.lastPathSegment?.substringAfterLast('/').orEmpty()

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun LooperApp(vm: LooperViewModel) {
  val settings by vm._settings.collectAsState()
  // The theme mode is stored as the enum name by the settings screen, and SYSTEM follows the
  // device's dark setting at composition time.
  val dark = when (readThemeMode(settings[KEY_THEME_MODE] as? String)) {
    ThemeMode.SYSTEM -> isSystemInDarkTheme()
    ThemeMode.LIGHT -> false
    ThemeMode.DARK -> true
  }
  MaterialTheme(colorScheme = if (dark) darkColorScheme() else lightColorScheme()) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val snackbar = remember { SnackbarHostState() }
    // screen survives activity recreation through rememberSaveable, while selection and
    // deleteSelected use plain remember and reset on recreation.
    var screen by rememberSaveable { mutableStateOf(Screen.LOOPER) }
    var dialog by rememberSaveable {
      // The initial value is computed only once: the What's new dialog opens whenever the stored
      // version name differs from this build's, including a first run where no entry exists yet.
      mutableStateOf(if (settings[KEY_WHATS_NEW_SEEN] != BuildConfig.VERSION_NAME) ShellDialog.WHATS_NEW else ShellDialog.NONE)
    }
    var selection by remember { mutableStateOf(emptySet<String>()) }
    var deleteSelected by remember { mutableStateOf(false) }
    val track by vm._track.collectAsState()
    val decoding by vm._decoding.collectAsState()
    val tracks by vm.library.tracks.collectAsState()
    // An explicit empty initial list lets the drawer render before recentTracks first emits.
    val recent by vm.recentTracks.collectAsState(emptyList())
    val importer = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
      if (uri != null) {
        // The looper screen is selected first so the imported track appears there; a cancelled
        // picker delivers null and changes nothing.
        screen = Screen.LOOPER
        vm.importTrack(uri, context.displayName(uri))
      }
    }
    // The result of restoreBackup, obtained inside scope.launch, is used as a string resource id
    // for the snackbar text; exportBackup below works the same way.
    val restorer = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
      if (uri != null) scope.launch { snackbar.showSnackbar(context.getString(vm.restoreBackup(uri))) }
    }
    val exporter = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
      if (uri != null) scope.launch { snackbar.showSnackbar(context.getString(vm.exportBackup(uri))) }
    }
    // Keyed on vm, so the collector restarts only for a new view model; showSnackbar suspends, so
    // queued messages appear one after another.
    LaunchedEffect(vm) { vm.messages.collect { snackbar.showSnackbar(context.getString(it)) } }
    // The picker is limited to audio MIME types.
    val import = { importer.launch(arrayOf("audio/*")) }
    val openTrack = LooperScreenOpenTrack(vm)

    // The restore confirmation is drawn here rather than in ShellDialogs because it needs the
    // restorer launcher; choosing closes the dialog before the picker opens.
    if (dialog == ShellDialog.RESTORE) {
      AlertDialog(
        onDismissRequest = { dialog = ShellDialog.NONE },
        confirmButton = {
          TextButton({ dialog = ShellDialog.NONE; restorer.launch(arrayOf("application/zip")) }, content = S.restoreChooseLabel)
        },
        dismissButton = { TextButton({ dialog = ShellDialog.NONE }, content = S.restoreCancelLabel) },
        title = S.restoreTitle,
        text = S.restoreBody,
      )
    }
    // Settings replaces the drawer and Scaffold entirely, so the drawer cannot open there; the
    // settings screen hosts the same snackbar state itself.
    if (screen == Screen.SETTINGS) {
      SettingsScreen(vm, settings, snackbar, onBack = { screen = Screen.LOOPER }, onDialog = { dialog = it },
        onExport = { exporter.launch("looper-backup.zip") })
    } else ModalNavigationDrawer(
      drawerState = drawerState,
      drawerContent = {
        Drawer(drawerState, scope, recent, onRecent = { screen = Screen.LOOPER; openTrack(it) }) { item ->
          when (item) {
            is Screen -> screen = item
            // Screen is matched first, so the cast in the else branch only sees ShellDialog
            // values, as Drawer passes nothing else.
            ShellDialog.NONE -> import()
            else -> dialog = item as ShellDialog
          }
        }
      },
    ) {
      // Selection is kept when leaving the library, but selection mode only applies on the library
      // screen, so elsewhere the title and icons fall back to normal.
      val selecting = screen == Screen.LIBRARY && selection.isNotEmpty()
      Scaffold(
        snackbarHost = { SnackbarHost(snackbar) },
        topBar = {
          TopAppBar(
            title = {
              Text(when {
                // Title priority is selection count, then library name, then decoding state, then
                // track title, then app name; with 3 tracks selected in the library the plural for
                // 3 is shown.
                selecting -> pluralStringResource(R.plurals.selection_count, selection.size, selection.size)
                screen == Screen.LIBRARY -> stringResource(R.string.drawer_library)
                decoding -> stringResource(R.string.state_decoding)
                else -> track?.title ?: stringResource(R.string.app_name)
              }, maxLines = 1)
            },
            navigationIcon = {
              if (selecting) IconButton({ selection = emptySet() }, content = S.cancelSelectionIcon)
              else IconButton({ scope.launch(block = LooperScreenOpenDrawer(drawerState)) }, content = S.openMenuIcon)
            },
            actions = {
              if (selecting) IconButton({ deleteSelected = true }, content = S.deleteSelectedIcon)
              if (settings.flag(KEY_KEEP_SCREEN_ON, false)) {
                // This icon appears only while keep-screen-on is set and opens a dialog explaining
                // it.
                IconButton({ dialog = ShellDialog.KEEP_AWAKE }, content = S.keptOnIcon)
              }
            },
          )
        },
      ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize()) {
          if (screen == Screen.LIBRARY) {
            // produceState restarts whenever the observed tracks list changes, starts from that
            // list and then replaces it with the result of listLibraryTracks, so the raw list
            // shows until the listing returns.
            val listed by produceState(tracks, tracks) { value = vm.listLibraryTracks() }
            LibraryScreen(vm, listed, selection, { selection = it }) { screen = Screen.LOOPER; openTrack(it) }
          } else LooperScreen(vm, settings, import)
        }
      }
    }
    if (deleteSelected) {
      // Only ids still present in the library list are counted, so ids of tracks removed elsewhere
      // drop out of the dialog's count and the delete.
      val chosen = tracks.filter { it.id in selection }
      DeleteDialog(
        pluralStringResource(R.plurals.delete_tracks_title, chosen.size, chosen.size),
        pluralStringResource(R.plurals.delete_tracks_body, chosen.size, chosen.size),
        onDismiss = { deleteSelected = false },
      ) {
        vm.delete(chosen)
        // deleteSelected needs no reset here because DeleteDialog calls onDismiss before onDelete.
        selection = emptySet()
      }
    }
    // Composed on every pass; it renders nothing for NONE and for RESTORE, which LooperApp draws
    // itself.
    ShellDialogs(dialog, vm, onSettings = { screen = Screen.SETTINGS }) { dialog = it }
  }
}

@Composable
internal fun DeleteDialog(title: String, body: String, onDismiss: () -> Unit, onDelete: () -> Unit) {
  AlertDialog(
    onDismissRequest = onDismiss,
    confirmButton = { TextButton({ onDismiss(); onDelete() }, content = S.deleteConfirmLabel) },
    dismissButton = { TextButton(onDismiss, content = S.deleteCancelLabel) },
    title = { Text(title) },
    text = { Text(body) },
  )
}

@Composable
private fun ShellDialogs(dialog: ShellDialog, vm: LooperViewModel, onSettings: () -> Unit, show: (ShellDialog) -> Unit) {
  // Every dialog closes by asking the caller for NONE, since the dialog state lives in LooperApp.
  val close = { show(ShellDialog.NONE) }
  when (dialog) {
    ShellDialog.KEEP_AWAKE -> AlertDialog(
      onDismissRequest = close,
      confirmButton = { TextButton(close, content = S.keepAwakeGotItLabel) },
      dismissButton = { TextButton({ close(); onSettings() }, content = S.keepAwakeSettingsLabel) },
      icon = S.keepAwakeIcon,
      title = S.keepAwakeTitle,
      text = S.keepAwakeBody,
    )
    ShellDialog.LANGUAGE -> {
      val context = LocalContext.current
      val tags = stringArrayResource(R.array.supported_locales)
      val system = stringResource(R.string.language_system)
      AlertDialog(
        onDismissRequest = close,
        confirmButton = { TextButton(close, content = S.languageCancelLabel) },
        title = S.languageTitle,
        text = {
          Column {
            (listOf("") + tags).forEach { tag ->
              val name = if (tag.isEmpty()) system else Locale.forLanguageTag(tag).let { it.getDisplayName(it) }
              // The dialog is closed before the locale changes, since applying a new app locale
              // can recreate the activity.
              TextButton({ close(); context.setAppLanguage(tag) }) { Text(name) }
            }
          }
        },
      )
    }
    ShellDialog.SUPPORT -> {
      val intro = stringResource(R.string.support_intro)
      AlertDialog(
        onDismissRequest = close,
        confirmButton = { TextButton(close, content = S.supportCloseLabel) },
        title = S.supportTitle,
        text = { Text(intro) },
      )
    }
    ShellDialog.WHATS_NEW -> {
      val context = LocalContext.current
      // The raw text is read once per appearance of the dialog and kept by remember; use closes
      // the reader.
      val text = remember { context.resources.openRawResource(R.raw.whatsnew).bufferedReader().use { it.readText() } }
      AlertDialog(
        onDismissRequest = close,
        confirmButton = {
          TextButton({ vm.putSetting(KEY_WHATS_NEW_SEEN, BuildConfig.VERSION_NAME); close() }, content = S.whatsNewGotItLabel)
        },
        title = S.whatsNewTitle,
        text = { Text(text, Modifier.verticalScroll(rememberScrollState())) },
      )
    }
    ShellDialog.HELP -> AlertDialog(
      onDismissRequest = close,
      confirmButton = { TextButton(close, content = S.helpGotItLabel) },
      title = S.helpTitle,
      text = S.helpItems,
    )
    else -> {}
  }
}

/** The drawer; [choose] gets a [Screen], a [ShellDialog], or [ShellDialog.NONE] for Import. */
@Composable
private fun Drawer(
  drawerState: DrawerState,
  scope: CoroutineScope,
  recent: List<LibraryTrack>,
  onRecent: (LibraryTrack) -> Unit,
  choose: (Any) -> Unit,
) {
  // Each menu pick starts closing the drawer and calls choose at once, without waiting for the
  // animation.
  val pick = { item: Any -> scope.launch(block = LooperScreenCloseDrawer(drawerState)); choose(item) }
  ModalDrawerSheet {
    Column(Modifier.verticalScroll(rememberScrollState())) {
      Text(stringResource(R.string.app_name), Modifier.padding(16.dp), style = MaterialTheme.typography.titleLarge)
      NavigationDrawerItem(S.drawerLibraryLabel, false, { pick(Screen.LIBRARY) }, icon = S.drawerLibraryIcon)
      NavigationDrawerItem(S.drawerImportLabel, false, { pick(ShellDialog.NONE) }, icon = S.drawerImportIcon)
      NavigationDrawerItem(S.drawerSettingsLabel, false, { pick(Screen.SETTINGS) }, icon = S.drawerSettingsIcon)
      NavigationDrawerItem(S.drawerSupportLabel, false, { pick(ShellDialog.SUPPORT) }, icon = S.drawerSupportIcon)
      // The recent section appears only when there are recent tracks, and its entries go to
      // onRecent instead of pick.
      if (recent.isNotEmpty()) {
        HorizontalDivider()
        Text(stringResource(R.string.section_recent), Modifier.padding(16.dp), style = MaterialTheme.typography.titleSmall)
        recent.forEach { track ->
          NavigationDrawerItem({ Text(track.title, maxLines = 1) }, false,
            { scope.launch(block = LooperScreenCloseDrawer(drawerState)); onRecent(track) }, icon = S.drawerRecentIcon)
        }
      }
      HorizontalDivider()
      NavigationDrawerItem(S.drawerHelpLabel, false, { pick(ShellDialog.HELP) }, icon = S.drawerHelpIcon)
    }
  }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SettingsScreen(
  vm: LooperViewModel,
  settings: Map<String, Any?>,
  snackbar: SnackbarHostState,
  onBack: () -> Unit,
  onDialog: (ShellDialog) -> Unit,
  onExport: () -> Unit,
) {
  // Tab 0 is playback, 1 is system and any other index is about; rememberSaveable keeps the tab
  // across recreation.
  var tab by rememberSaveable { mutableStateOf(0) }
  Scaffold(snackbarHost = { SnackbarHost(snackbar) }, topBar = { TopAppBar(title = S.settingsTitle, navigationIcon = { IconButton(onBack, content = S.settingsBackIcon) }) }) { padding ->
    Column(Modifier.padding(padding).fillMaxSize()) {
      TabRow(tab) {
        listOf(R.string.settings_tab_playback, R.string.settings_tab_system, R.string.settings_tab_about).forEachIndexed { i, title ->
          Tab(tab == i, { tab = i }, text = { Text(stringResource(title)) })
        }
      }
      Column(Modifier.verticalScroll(rememberScrollState())) {
        // Each switch reads its current value from the settings map with its own default and
        // writes the new Boolean through putSetting; the updated map then redraws the switch.
        val toggle = @Composable { title: Int, key: String, default: Boolean ->
          SwitchRow(stringResource(title), settings.flag(key, default)) { vm.putSetting(key, it) }
        }
        when (tab) {
          0 -> {
            // The default passed here is what the switch shows while the key has never been
            // written.
            toggle(R.string.setting_follow_playhead, KEY_FOLLOW_PLAYHEAD, true)
            toggle(R.string.setting_save_zoom, KEY_SAVE_ZOOM, false)
            toggle(R.string.setting_edge_inset, KEY_EDGE_INSET, false)
            toggle(R.string.setting_german_notes, KEY_GERMAN_NOTES, false)
          }
          1 -> {
            SectionTitle(R.string.section_appearance)
            val theme = readThemeMode(settings[KEY_THEME_MODE] as? String)
            listOf(ThemeMode.SYSTEM to R.string.theme_system, ThemeMode.LIGHT to R.string.theme_light,
              ThemeMode.DARK to R.string.theme_dark).forEach { (mode, label) ->
              Row(Modifier.fillMaxWidth().selectable(theme == mode) { vm.putSetting(KEY_THEME_MODE, mode.name) }
                .padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                // The radio button has no click handler of its own, so the whole row handles the
                // click.
                RadioButton(theme == mode, null)
                Text(stringResource(label), Modifier.padding(12.dp))
              }
            }
            SettingRow(stringResource(R.string.setting_language)) { onDialog(ShellDialog.LANGUAGE) }
            SectionTitle(R.string.section_general)
            // MainActivity watches this same key to set or clear the window flag.
            toggle(R.string.setting_keep_screen_on, KEY_KEEP_SCREEN_ON, false)
            SectionTitle(R.string.section_backup)
            // Backup launches the file creator with a suggested zip name, while restore asks for
            // confirmation first.
            SettingRow(stringResource(R.string.backup_row_title), stringResource(R.string.backup_row_subtitle), onExport)
            SettingRow(stringResource(R.string.restore_row_title), stringResource(R.string.restore_row_subtitle)) {
              onDialog(ShellDialog.RESTORE)
            }
          }
          else -> {
            Column(Modifier.padding(16.dp), content = S.aboutBody)
            Text(stringResource(R.string.about_version, BuildConfig.VERSION_NAME), Modifier.padding(16.dp))
            val whatsNew = stringResource(R.string.about_whats_new_action)
            TextButton({ onDialog(ShellDialog.WHATS_NEW) }, Modifier.padding(horizontal = 8.dp)) { Text(whatsNew) }
          }
        }
      }
    }
  }
}

@Composable
private fun SectionTitle(title: Int) {
  Text(stringResource(title), Modifier.padding(16.dp, 16.dp, 16.dp, 4.dp), MaterialTheme.colorScheme.primary,
    style = MaterialTheme.typography.titleSmall)
}

@Composable
private fun SettingRow(title: String, subtitle: String? = null, onClick: () -> Unit) {
  // selectable with a constant false makes the row clickable without ever showing it as selected.
  Column(Modifier.fillMaxWidth().selectable(false, onClick = onClick).padding(16.dp, 12.dp)) {
    Text(title)
    if (subtitle != null) Text(subtitle, style = MaterialTheme.typography.bodySmall)
  }
}

@Composable
internal fun AboutBody(text: String) {
  Text(text, style = MaterialTheme.typography.bodyMedium)
}

@Composable
internal fun HelpItem(title: String, body: String) {
  Column {
    Text(title, style = MaterialTheme.typography.titleSmall)
    Text(body, style = MaterialTheme.typography.bodyMedium)
  }
}

@Composable
private fun LibraryScreen(
  vm: LooperViewModel,
  tracks: List<LibraryTrack>,
  selection: Set<String>,
  select: (Set<String>) -> Unit,
  onOpen: (LibraryTrack) -> Unit,
) {
  // renameTarget is passed as a MutableState so LibraryItemContent can set it, while deleteTarget
  // is set through the onRequestDelete callback.
  val renameTarget = remember { mutableStateOf<LibraryTrack?>(null) }
  var deleteTarget by remember { mutableStateOf<LibraryTrack?>(null) }
  val content = LibraryItemContent(
    tracks, selection, selection.isNotEmpty(),
    onToggleSelect = { select(if (it.id in selection) selection - it.id else selection + it.id) },
    onOpen = onOpen,
    onRequestDelete = { deleteTarget = it },
    renameTarget = renameTarget,
  )
  LazyColumn(Modifier.fillMaxSize()) {
    items(tracks.size, LibraryItemsKeyLookup(tracks) { it.id },
      LibraryItemsContentTypeLookup(tracks, LibraryItemsNullContentType)) { content(this, it) }
  }
  renameTarget.value?.let { track ->
    NameDialog(stringResource(R.string.rename_track_title), track.title, onDismiss = { renameTarget.value = null }) {
      // Rename always reports success, so NameDialog never shows its taken error here.
      LooperScreenRenameTrack(vm)(track, it)
      true
    }
  }
  // This single-track delete is separate from the multi-select delete in LooperApp and ignores the
  // selection.
  deleteTarget?.let { track ->
    DeleteDialog(stringResource(R.string.delete_track_title), stringResource(R.string.delete_track_body, track.title),
      onDismiss = { deleteTarget = null }) { vm.delete(listOf(track)) }
  }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun LibraryRow(
  track: LibraryTrack,
  selected: Boolean,
  selecting: Boolean,
  onClick: () -> Unit,
  onLongClick: () -> Unit,
  onRename: () -> Unit,
  onDelete: () -> Unit,
) {
  var menu by remember { mutableStateOf(false) }
  // A long press calls onLongClick and a tap calls onClick; what they mean is up to the caller.
  Row(Modifier.fillMaxWidth().combinedClickable(onLongClick = onLongClick, onClick = onClick).padding(16.dp, 8.dp),
    verticalAlignment = Alignment.CenterVertically) {
    if (selecting) {
      Icon(if (selected) Icons.Default.CheckBox else Icons.Default.CheckBoxOutlineBlank,
        stringResource(if (selected) R.string.cd_selected else R.string.cd_not_selected), Modifier.padding(end = 12.dp))
    }
    Column(Modifier.weight(1f)) {
      Text(track.title, maxLines = 1, style = MaterialTheme.typography.bodyLarge)
      Text(formatTime(track.durationMs) + " · " +
        pluralStringResource(R.plurals.track_loop_count, track.loops.size, track.loops.size),
        style = MaterialTheme.typography.bodySmall)
    }
    // The overflow menu is hidden while selecting, so rename and delete are reachable only outside
    // selection mode.
    if (!selecting) Box {
      IconButton({ menu = true }, content = S.trackOptionsIcon)
      DropdownMenu(menu, { menu = false }) {
        DropdownMenuItem(S.trackRenameLabel, { menu = false; onRename() }, leadingIcon = S.trackRenameIcon)
        DropdownMenuItem(S.trackDeleteLabel, { menu = false; onDelete() }, leadingIcon = S.trackDeleteIcon)
      }
    }
  }
}

/** A dialog asking for a name; [onConfirm] returns false when the name is taken. */
@Composable
internal fun NameDialog(title: String, initial: String, onDismiss: () -> Unit, onConfirm: (String) -> Boolean) {
  // name starts from initial and is remembered only while the dialog is shown; taken marks the
  // field as an error after onConfirm returns false, and any edit clears it again.
  var name by remember { mutableStateOf(initial) }
  var taken by remember { mutableStateOf(false) }
  AlertDialog(
    onDismissRequest = onDismiss,
    confirmButton = {
      TextButton({ if (onConfirm(name)) onDismiss() else taken = true }, enabled = name.isNotBlank(), content = S.loopNameSaveLabel)
    },
    dismissButton = { TextButton(onDismiss, content = S.loopNameCancelLabel) },
    title = { Text(title) },
    text = {
      OutlinedTextField(name, { name = it; taken = false }, singleLine = true, isError = taken,
        supportingText = if (taken) S.loopNameTakenText else null)
    },
  )
}

/**
 * Minutes are not wrapped into hours: 3,725,000 ms gives 62 minutes and 3725 % 60 = 5 seconds,
 * shown as "62:05".
 */
internal fun formatTime(ms: Long): String = "%d:%02d".format(ms / 60000, ms / 1000 % 60)

/** The empty state: no track is open. */
@Composable
internal fun EmptyState(onImport: () -> Unit) {
  // Content is centered both ways, with the import button below the intro and supported-format
  // text.
  Column(Modifier.fillMaxSize().padding(24.dp), Arrangement.Center, Alignment.CenterHorizontally) {
    Text(stringResource(R.string.library_intro), style = MaterialTheme.typography.bodyLarge)
    Text(stringResource(R.string.library_formats), Modifier.padding(8.dp), style = MaterialTheme.typography.bodySmall)
    Button(onImport, content = S.emptyImportLabel)
  }
}
