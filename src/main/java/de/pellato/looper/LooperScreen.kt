/*
 * Draws the looper's main screen in Compose: a waveform with draggable loop markers, zoom and beat
 * grid, a chord lane, speed and playback controls, and dialogs for options, arrangement, loop
 * names and chord edits. The composables read state by collecting the view model's StateFlows and
 * send each user action back as a view-model call. Local state holds only what the UI needs: which
 * dialog is open, the zoom window and drag offsets. Waveform and ChordLane convert between pixel x
 * and track fraction through the current view window, which drag, double tap, the minimap and
 * playhead following all move.
 */
package de.pellato.looper

import android.os.SystemClock
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.*
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BookmarkAdd
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import de.pellato.looper.ComposableSingletons.MainActivityKt as S
import de.pellato.looper.audio.*
import de.pellato.looper.library.LibraryTrack
import de.pellato.looper.library.SavedLoop
import de.pellato.looper.ui.WaveformColors
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Minutes come from Long division and the rest is seconds with one decimal, zero-padded to four
 * characters: 75300 ms gives 1 and 15.3, so "1:15.3", and 5000 ms gives "0:05.0". String.format
 * uses the default locale, so the decimal separator follows it.
 */
private fun formatSec(ms: Long) = "%d:%04.1f".format(ms / 60000, ms % 60000 / 1000f)

/**
 * The whole row is toggleable, so a tap anywhere on it flips the value and calls onChange with the
 * new state.
 */
@Composable
internal fun SwitchRow(title: String, checked: Boolean, body: String? = null, onChange: (Boolean) -> Unit) {
  Row(Modifier.fillMaxWidth().toggleable(checked, onValueChange = onChange).padding(16.dp, 8.dp),
    verticalAlignment = Alignment.CenterVertically) {
    Column(Modifier.weight(1f)) {
      Text(title)
      if (body != null) Text(body, style = MaterialTheme.typography.bodySmall)
    }
    // The Switch gets no change handler, so only the row's toggleable handles the click and one
    // tap can't toggle twice.
    Switch(checked, null)
  }
}

@Composable
internal fun LooperScreen(vm: LooperViewModel, settings: Map<String, Any?>, onImport: () -> Unit) {
  val track by vm._track.collectAsState()
  val audio by vm._audio.collectAsState()
  val decoding by vm._decoding.collectAsState()
  // Delegated properties can't be smart cast, so track and audio are copied to locals before the
  // null check.
  val t = track
  val a = audio
  if (t == null || a == null) {
    // A spinner shows while a decode runs; with no track and no decode the empty state offers
    // import.
    if (decoding) Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator() } else EmptyState(onImport)
    // Returning here means the remaining flows are collected only while a track and its audio are
    // loaded.
    return
  }
  val region by vm._region.collectAsState()
  val playing by vm._isPlaying.collectAsState()
  val countingIn by vm._countingIn.collectAsState()
  val stretching by vm._stretching.collectAsState()
  val speed by vm._speed.collectAsState()
  val grid by vm._grid.collectAsState()
  val recalled by vm._recalled.collectAsState()
  val playingStep by vm._playingStep.collectAsState()
  var options by remember { mutableStateOf(false) }
  var arrange by remember { mutableStateOf(false) }
  // Holds the chord span index and the tapped track fraction from the chord lane; while it is
  // non-null the chord picker is shown.
  var picker by remember { mutableStateOf<Pair<Int, Float>?>(null) }
  // The loop being renamed; while it is non-null the rename dialog is shown.
  var naming by remember { mutableStateOf<SavedLoop?>(null) }
  var saving by remember { mutableStateOf(false) }
  // Creates a document of MIME type audio/wav. The URI is null when the user cancels, and then
  // nothing is written.
  val exporter = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("audio/wav")) { uri ->
    if (uri != null) vm.exportLoop(uri)
  }
  Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(8.dp)) {
    Waveform(vm, a, t, settings) { index, fraction -> picker = index to fraction }
    Row(Modifier.fillMaxWidth().padding(4.dp), Arrangement.SpaceBetween) {
      // Each time is a region fraction times the track length. With durationMs 200000 and a region
      // of 0.25 to 0.5, start is 50000 ms ("0:50.0"), loop length is 50000 ms, and end is 100000
      // ms ("1:40.0").
      Text(stringResource(R.string.time_start, formatSec((region.startFrac * a.durationMs).toLong())))
      Text(stringResource(R.string.time_loop, formatSec(((region.endFrac - region.startFrac) * a.durationMs).toLong())))
      Text(stringResource(R.string.time_end, formatSec((region.endFrac * a.durationMs).toLong())))
    }
    Row(Modifier.horizontalScroll(rememberScrollState()), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
      FilterChip(grid.snap, { vm.updateGrid { it.copy(snap = !it.snap) } }, S.snapChipLabel)
      FilterChip(grid.source == GridSource.AUTO, vm::autoGrid, S.autoChipLabel)
      // Taps are timed with uptimeMillis, a monotonic clock that wall-clock changes don't shift.
      FilterChip(grid.source == GridSource.TAP, { vm.tap(SystemClock.uptimeMillis()) }, S.tapChipLabel)
      Text(stringResource(R.string.bpm_value, grid.bpm.roundToInt()))
      IconButton({ options = true }, content = S.optionsIcon)
    }
    // Keyed on speed, so the local slider value resets whenever the view model's speed changes.
    // Dragging only changes this copy, and the view model gets the value once on release.
    var slider by remember(speed) { mutableFloatStateOf(speed) }
    Row(verticalAlignment = Alignment.CenterVertically) {
      Text(stringResource(R.string.speed_label, "%.2fx".format(slider)))
      // The value is rounded to a multiple of 0.05, matching 19 steps (21 positions) across 0.5 to
      // 1.5. For example, 0.973 becomes 19.46, which rounds to 19, giving 0.95.
      Slider(slider, { slider = (it * 20).roundToInt() / 20f }, Modifier.weight(1f).padding(horizontal = 8.dp),
        valueRange = 0.5f..1.5f, steps = 19, onValueChangeFinished = { vm.setSpeed(slider) })
      if (stretching) CircularProgressIndicator(Modifier.size(24.dp))
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
      Row(Modifier.weight(1f).horizontalScroll(rememberScrollState()), Arrangement.spacedBy(8.dp)) {
        if (t.loops.isEmpty()) Text(stringResource(R.string.loops_empty_hint), style = MaterialTheme.typography.bodySmall)
        // A chip is marked selected when its id is the recalled loop. Chips are locked while the
        // arrangement is on.
        t.loops.forEachIndexed { i, loop ->
          LoopChip(vm, loop, i, loop.id == recalled, t.arrangeOn) { naming = loop }
        }
      }
      IconButton({ saving = true }) { Icon(Icons.Default.BookmarkAdd, stringResource(R.string.cd_save_loop)) }
      IconButton({ arrange = true }) { Icon(painterResource(R.drawable.ic_queue_music), stringResource(R.string.cd_arrange)) }
      // The suggested file name comes from the view model, so it reflects the recalled loop and
      // the speed.
      IconButton({ exporter.launch(vm.exportName()) }) { Icon(Icons.Default.Download, "WAV") }
    }
    Row(Modifier.fillMaxWidth().padding(8.dp), Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally)) {
      Button(vm::togglePlay) {
        // Counting in takes precedence over playing, because both flags are set during the
        // count-in.
        Text(stringResource(when {
          countingIn -> R.string.play_counting_in
          playing -> R.string.play_stop
          else -> R.string.play_play
        }))
      }
      // The arrangement button shows only while arrangement mode is on and nothing is playing.
      if (t.arrangeOn && !playing) Button(vm::playArrangement) { Text(stringResource(R.string.play_arrangement)) }
    }
  }
  if (saving) {
    // The default name is numbered one past the current count, so a track with three loops
    // suggests loop 4.
    val name = stringResource(R.string.loop_default_name, t.loops.size + 1)
    NameDialog(stringResource(R.string.save_loop_title), name, { saving = false }, vm::saveLoop)
  }
  naming?.let { loop -> NameDialog(stringResource(R.string.rename_loop_title), loop.name, { naming = null }) { vm.renameLoop(loop, it) } }
  if (options) TrackOptions(vm, settings) { options = false }
  if (arrange) ArrangeSheet(vm, t, playingStep) { arrange = false }
  picker?.let { (index, fraction) -> ChordPicker(vm, index, fraction, settings.flag(KEY_GERMAN_NOTES, false)) { picker = null } }
}

@Composable
private fun Waveform(vm: LooperViewModel, audio: DecodedAudio, track: LibraryTrack, settings: Map<String, Any?>, onChordTap: (Int, Float) -> Unit) {
  val region by vm._region.collectAsState()
  val playhead by vm._playhead.collectAsState()
  val grid by vm._grid.collectAsState()
  val chords by vm._chords.collectAsState()
  val scheme = MaterialTheme.colorScheme
  val colors = WaveformColors(scheme.outline, scheme.primary, scheme.tertiary, scheme.tertiaryContainer, scheme.onTertiaryContainer,
    scheme.surface.copy(alpha = 0.6f), scheme.surfaceVariant, scheme.primary.copy(alpha = 0.3f), scheme.outlineVariant,
    scheme.secondary, scheme.secondaryContainer, scheme.onSecondaryContainer)
  val peaks = remember(audio) { peaks(audio) }
  val saveZoom = settings.flag(KEY_SAVE_ZOOM, false)
  // The zoom window is keyed on the track id, so switching tracks resets it. It starts from the
  // track's saved zoom when saving zoom is enabled, otherwise from the whole track.
  var view by remember(track.id) { mutableStateOf((if (saveZoom) track.zoom else null) ?: LoopRegion()) }
  // Widths under 0.999 count as zoomed, which tolerates float error after panning a full-width
  // window.
  val zoomed = view.endFrac - view.startFrac < 0.999f
  // When the playhead leaves the zoomed window, the window jumps so that the playhead sits at its
  // left edge, keeping its width. With a view of 0.2 to 0.3 and the playhead at 0.35, the view
  // becomes 0.35 to 0.45. With the playhead at 0.95 the start clamps to 0.9.
  if (settings.flag(KEY_FOLLOW_PLAYHEAD, true) && zoomed && (playhead < view.startFrac || playhead > view.endFrac)) {
    val width = view.endFrac - view.startFrac
    val start = playhead.coerceIn(0f, 1f - width)
    view = LoopRegion(start, start + width)
  }
  // Reruns on every window change; the view model skips the save when the zoom is unchanged.
  LaunchedEffect(view, saveZoom) { if (saveZoom) vm.saveZoom(view) }
  // The pointerInput(Unit) blocks start once and keep running, so they read view and region
  // through these updated holders rather than the values captured at first composition.
  val currentView by rememberUpdatedState(view)
  val currentRegion by rememberUpdatedState(region)
  // A drag that starts within 32 dp of a marker grabs that marker; otherwise it pans.
  val touch = with(LocalDensity.current) { 32.dp.toPx() }
  val inset = if (settings.flag(KEY_EDGE_INSET, false)) 24.dp else 0.dp
  // These two are inverses within the current window. With a view of 0.2 to 0.4 and a width of
  // 1000 px, x = 500 maps to fraction 0.3, and 0.3 maps back to 500.
  fun Float.toFrac(width: Float) = currentView.startFrac + this / width * (currentView.endFrac - currentView.startFrac)
  fun Float.toX(width: Float) = (this - currentView.startFrac) / (currentView.endFrac - currentView.startFrac) * width
  Box(Modifier.fillMaxWidth().height(160.dp)) {
    Canvas(Modifier.fillMaxSize().padding(horizontal = inset)
      .pointerInput(Unit) {
        // A double tap halves the window around the tapped point, clamped to the track. From the
        // full view, a tap at 0.7 gives half = 0.25 and start = 0.45, so the view becomes 0.45 to
        // 0.95. A single tap seeks to the tapped fraction.
        detectTapGestures(
          onDoubleTap = {
            val center = it.x.toFrac(size.width.toFloat())
            val half = (currentView.endFrac - currentView.startFrac) / 4
            val start = (center - half).coerceIn(0f, 1f - 2 * half)
            view = LoopRegion(start, start + 2 * half)
          },
          onTap = { vm.seek(it.x.toFrac(size.width.toFloat()).coerceIn(0f, 1f)) },
        )
      }
      .pointerInput(Unit) {
        // Marker 0 means pan, 1 means the start marker and 2 means the end marker. It is picked
        // once at drag start by the nearer marker within the touch radius.
        var marker = 0
        detectDragGestures(onDragStart = { p ->
          val w = size.width.toFloat()
          val ds = abs(p.x - currentRegion.startFrac.toX(w))
          val de = abs(p.x - currentRegion.endFrac.toX(w))
          marker = if (minOf(ds, de) > touch) 0 else if (ds < de) 1 else 2
        }) { change, drag ->
          val w = size.width.toFloat()
          // The absolute pointer position is used, not the drag delta, so a grabbed marker stays
          // under the finger.
          val f = change.position.x.toFrac(w).coerceIn(0f, 1f)
          when (marker) {
            // Each marker is kept at least 0.001 from the other. setRegion then snaps and clamps
            // again.
            1 -> vm.setRegion(currentRegion.copy(startFrac = minOf(f, currentRegion.endFrac - 0.001f)))
            2 -> vm.setRegion(currentRegion.copy(endFrac = maxOf(f, currentRegion.startFrac + 0.001f)))
            else -> {
              val width = currentView.endFrac - currentView.startFrac
              // Dragging right moves the window earlier. The pixel delta is scaled to the window
              // width: with width 0.2 and w = 1000 px, a 100 px drag moves the start back by 0.02,
              // clamped so that the window stays inside the track.
              val start = (currentView.startFrac - drag.x / w * width).coerceIn(0f, 1f - width)
              view = LoopRegion(start, start + width)
            }
          }
        }
      }) {
      val w = size.width
      val mid = size.height / 2
      // Only the peak buckets inside the view are drawn, one vertical line each, scaled to half
      // the canvas height around the middle.
      val first = (view.startFrac * peaks.size).toInt()
      val last = (view.endFrac * peaks.size).toInt().coerceAtMost(peaks.size)
      for (i in first until last) {
        val f = i.toFloat() / peaks.size
        val x = f.toX(w)
        val color = if (f in region.startFrac..region.endFrac) colors.waveActive else colors.wave
        drawLine(color, Offset(x, mid - peaks[i] * mid), Offset(x, mid + peaks[i] * mid), 1.5f)
      }
      if (grid.bpm > 0) {
        // One beat as a track fraction is 60 / bpm seconds divided by the duration. At 120 bpm
        // over 200000 ms that is 500 / 200000 = 0.0025.
        val beat = 60f / grid.bpm * 1000f / audio.durationMs
        val first = grid.firstBeatSec * 1000f / audio.durationMs
        // The loop starts one beat before the view. The index k may be negative for beats before
        // the first beat, and floorMod still marks every beatsPerBar-th line as a downbeat.
        var k = ((view.startFrac - first) / beat).toInt() - 1
        while (first + k * beat <= view.endFrac) {
          val x = (first + k * beat).toX(w)
          val down = Math.floorMod(k, grid.beatsPerBar) == 0
          if (x >= 0) drawLine(if (down) colors.downbeatLine else colors.gridLine, Offset(x, 0f), Offset(x, size.height), if (down) 2f else 1f)
          k++
        }
      }
      val sx = region.startFrac.toX(w)
      val ex = region.endFrac.toX(w)
      // The dimming rectangles are clamped to the canvas, so markers outside the zoomed view dim
      // the whole side or nothing.
      drawRect(colors.dim, Offset.Zero, Size(sx.coerceIn(0f, w), size.height))
      drawRect(colors.dim, Offset(ex.coerceIn(0f, w), 0f), Size(w - ex.coerceIn(0f, w), size.height))
      for (x in listOf(sx, ex)) {
        drawLine(colors.handle, Offset(x, 0f), Offset(x, size.height), 3f)
        // Each marker gets a 24 px tab centred on it at the top, with a short grip line.
        drawRect(colors.tabFill, Offset(x - 12f, 0f), Size(24f, 24f))
        drawLine(colors.grip, Offset(x, 4f), Offset(x, 20f), 2f)
      }
      val px = playhead.toX(w)
      drawLine(colors.handle, Offset(px, 0f), Offset(px, size.height), 2f)
    }
    if (settings.flag(KEY_CHORD_OVERLAY, false)) {
      // The overlay chord is recomputed whenever the playhead or the chord track changes.
      val chord by produceState<Chord?>(null, playhead, chords) { value = chordAt(playhead, chords) }
      chord?.let { Text(it.name(settings.flag(KEY_GERMAN_NOTES, false)), Modifier.align(Alignment.TopCenter), style = MaterialTheme.typography.displaySmall) }
    }
    // Resets the window to the whole track.
    if (zoomed) IconButton({ view = LoopRegion() }, Modifier.align(Alignment.TopEnd)) { Icon(painterResource(R.drawable.ic_fit_width), null) }
  }
  if (zoomed) {
    // The minimap spans the whole track. A tap centres the window on the tapped point, clamped:
    // with a width of 0.2, a tap at 5 % of the bar would start at -0.05 and so starts at 0.
    Canvas(Modifier.fillMaxWidth().height(16.dp).pointerInput(Unit) {
      detectTapGestures { p ->
        val width = currentView.endFrac - currentView.startFrac
        val start = (p.x / size.width - width / 2).coerceIn(0f, 1f - width)
        view = LoopRegion(start, start + width)
      }
    }) {
      drawRect(colors.minimapTrack)
      drawRect(colors.minimapWindow, Offset(view.startFrac * size.width, 0f), Size((view.endFrac - view.startFrac) * size.width, size.height))
    }
  }
  val lane = chords
  // The lane is shown when the setting is on (it defaults to on) and chords exist. Its taps report
  // a span index and a fraction that the picker uses to split.
  if (settings.flag(KEY_SHOW_CHORDS, true) && lane != null) ChordLane(lane, view, colors, settings.flag(KEY_GERMAN_NOTES, false), onChordTap)
}

@Composable
private fun ChordLane(lane: ChordTrack, view: LoopRegion, colors: WaveformColors, german: Boolean, onTap: (Int, Float) -> Unit) {
  val measurer = rememberTextMeasurer()
  // The tap handler starts once, so it reads spans and view through these updated holders.
  val spans by rememberUpdatedState(lane.spans)
  val currentView by rememberUpdatedState(view)
  Canvas(Modifier.fillMaxWidth().height(28.dp).pointerInput(Unit) {
    detectTapGestures { p ->
      val f = currentView.startFrac + p.x / size.width * (currentView.endFrac - currentView.startFrac)
      // Spans are matched on half-open intervals, so a tap exactly at a span's end selects the
      // next span, and a tap at the track's very end selects nothing.
      val i = spans.indexOfFirst { f >= it.startFrac && f < it.endFrac }
      if (i >= 0) onTap(i, f)
    }
  }) {
    drawRect(colors.chordLaneBg)
    // Pixels per unit of track fraction within the current view.
    val scale = size.width / (view.endFrac - view.startFrac)
    lane.spans.forEach { span ->
      val x = (span.startFrac - view.startFrac) * scale
      val end = (span.endFrac - view.startFrac) * scale
      // Spans lying entirely outside the view are skipped.
      if (end < 0 || x > size.width) return@forEach
      drawLine(colors.chordText, Offset(x, 0f), Offset(x, size.height), 1f)
      // A span without a chord still gets its boundary line, but no label.
      val name = span.chord?.name(german) ?: return@forEach
      val text = measurer.measure(name)
      // A label is drawn only if it fits the span's width. It is placed 4 px after the span start,
      // or after the left edge when the span starts before the view.
      if (text.size.width < end - x) drawText(text, colors.chordText, Offset(maxOf(x, 0f) + 4f, (size.height - text.size.height) / 2))
    }
  }
}

/**
 * Splits the frames into groups of per frames. Each bucket's value is the largest absolute sample
 * across all interleaved channels, divided by 32768 to give 0 to 1. With 441000 frames, per is
 * 220, which gives 2004 buckets; leftover frames are dropped. A track under 2000 frames gets one
 * bucket per frame, and empty audio gives an empty array.
 */
private fun peaks(audio: DecodedAudio, buckets: Int = 2000): FloatArray {
  val per = (audio.frameCount / buckets).coerceAtLeast(1)
  return FloatArray(audio.frameCount / per) { b ->
    var peak = 0
    for (i in b * per * audio.channels until (b + 1) * per * audio.channels) peak = maxOf(peak, abs(audio.pcm[i].toInt()))
    peak / 32768f
  }
}

@Composable
private fun LoopChip(vm: LooperViewModel, loop: SavedLoop, index: Int, selected: Boolean, locked: Boolean, onRename: () -> Unit) {
  val menu = remember { mutableStateOf(false) }
  val travelled = remember { mutableFloatStateOf(0f) }
  var offset by remember { mutableFloatStateOf(0f) }
  // Starts at 1, and the size callback keeps it at least 1, so the step division below never
  // divides by zero.
  var width by remember { mutableIntStateOf(1) }
  val slop = with(LocalDensity.current) { 8.dp.toPx() }
  // These callbacks are wrapped in updated state, so the handler, which is remembered only per
  // locked, always calls the latest closures.
  val startDrag = rememberUpdatedState { offset = 0f }
  val drag = rememberUpdatedState { dx: Float, _: Float -> offset += dx }
  val stopDrag = rememberUpdatedState { commit: Boolean ->
    val steps = (offset / width).roundToInt()
    if (commit && steps != 0) vm.moveLoop(index, index + steps)
    offset = 0f
  }
  // Emits the arrangement-locked toast. The trailing Unit makes the lambda return Unit rather than
  // tryEmit's Boolean.
  val notifyLocked = rememberUpdatedState { vm.messages.tryEmit(R.string.toast_arrange_locked); Unit }
  // A new handler is built when locked changes. pointerInput is keyed on both, so the gesture
  // detection restarts with it.
  val handler = remember(locked) { LoopChipDragHandler(locked, slop, travelled, menu, startDrag, drag, stopDrag, notifyLocked) }
  Box {
    // The drag handler sits inside the tap, so a long press's release opens the menu, not a recall.
    Text(loop.name, Modifier.onSizeChanged { width = it.width.coerceAtLeast(1) }.graphicsLayer { translationX = offset }
      .clip(RoundedCornerShape(8.dp))
      .background(if (selected) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surfaceVariant)
      .selectable(selected) { vm.recallLoop(loop) }.pointerInput(locked, handler).padding(16.dp, 6.dp), maxLines = 1)
    // The menu state is shared with the drag handler; either menu item closes the menu before
    // acting.
    DropdownMenu(menu.value, { menu.value = false }) {
      DropdownMenuItem(S.loopRenameLabel, { menu.value = false; onRename() })
      DropdownMenuItem(S.loopDeleteLabel, { menu.value = false; vm.deleteLoop(loop) })
    }
  }
}

@Composable
private fun Stepper(label: String, value: String, onChange: (Int) -> Unit) {
  Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
    Text(label, Modifier.weight(1f))
    TextButton({ onChange(-1) }, content = S.decrementLabel)
    Text(value)
    TextButton({ onChange(1) }, content = S.incrementLabel)
  }
}

@Composable
private fun TrackOptions(vm: LooperViewModel, settings: Map<String, Any?>, onDone: () -> Unit) {
  var tab by remember { mutableIntStateOf(0) }
  val grid by vm._grid.collectAsState()
  val mode by vm._detectMode.collectAsState()
  // The pending detection mode is keyed on the applied mode, so it resets after Apply or any other
  // mode change.
  var chosen by remember(mode) { mutableStateOf(mode) }
  var bpmMenu by remember { mutableStateOf(false) }
  AlertDialog(
    onDismissRequest = onDone,
    confirmButton = { TextButton(onDone, content = S.doneLabel) },
    text = {
      Column(Modifier.verticalScroll(rememberScrollState())) {
        TabRow(tab) {
          listOf(R.string.options_tab_click, R.string.options_tab_chords).forEachIndexed { i, title ->
            Tab(tab == i, { tab = i }, text = { Text(stringResource(title)) })
          }
        }
        if (tab == 0) {
          Text(stringResource(R.string.click_section_general), Modifier.padding(top = 8.dp), style = MaterialTheme.typography.titleSmall)
          Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton({ vm.setBpm(grid.bpm - 1) }, content = S.decrementLabel)
            Box {
              TextButton({ bpmMenu = true }) { Text(stringResource(R.string.bpm_value, grid.bpm.roundToInt())) }
              DropdownMenu(bpmMenu, { bpmMenu = false }) {
                // Doubling and halving go through setBpm, which clamps to 20–400: 250 doubled
                // becomes 400.
                DropdownMenuItem(S.doubleTempoLabel, { bpmMenu = false; vm.setBpm(grid.bpm * 2) })
                DropdownMenuItem(S.halveTempoLabel, { bpmMenu = false; vm.setBpm(grid.bpm / 2) })
              }
            }
            TextButton({ vm.setBpm(grid.bpm + 1) }, content = S.incrementLabel)
          }
          // With no stored volume the slider shows 50. Each move writes the setting immediately,
          // and because the key starts with click_, the player's click is rebuilt.
          val volume = settings[KEY_CLICK_VOLUME] as? Int ?: 50
          Text(if (volume == 0) stringResource(R.string.click_volume_muted) else stringResource(R.string.click_volume_label, volume))
          Slider(volume.toFloat(), { vm.putSetting(KEY_CLICK_VOLUME, it.roundToInt()) }, valueRange = 0f..100f)
          Text(stringResource(R.string.click_pitch_label))
          // The pitch is stored as the enum's name; MID is shown when nothing is stored.
          val pitch = settings[KEY_CLICK_PITCH] as? String ?: ClickPitch.MID.name
          Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf(ClickPitch.LOW to R.string.click_pitch_low, ClickPitch.MID to R.string.click_pitch_mid,
              ClickPitch.HIGH to R.string.click_pitch_high).forEach { (p, label) ->
              FilterChip(pitch == p.name, { vm.putSetting(KEY_CLICK_PITCH, p.name) }, { Text(stringResource(label)) })
            }
          }
          SwitchRow(stringResource(R.string.click_through_title), settings.flag(KEY_CLICK_THROUGH_LOOP, false),
            stringResource(R.string.click_through_body)) { vm.putSetting(KEY_CLICK_THROUGH_LOOP, it) }
          Text(stringResource(R.string.click_section_countin), style = MaterialTheme.typography.titleSmall)
          // Beats per bar is clamped to 1–12. Count-in bars is clamped to 0–4, and 0 disables the
          // count-in in countInPreRoll.
          Stepper(stringResource(R.string.countin_beats_per_bar), "${grid.beatsPerBar}") { d ->
            vm.updateGrid { it.copy(beatsPerBar = (it.beatsPerBar + d).coerceIn(1, 12)) }
          }
          Stepper(stringResource(R.string.countin_bars), "${grid.countInBars}") { d ->
            vm.updateGrid { it.copy(countInBars = (it.countInBars + d).coerceIn(0, 4)) }
          }
        } else {
          Text(stringResource(R.string.chords_detect_label), Modifier.padding(top = 8.dp), style = MaterialTheme.typography.titleSmall)
          listOf(Triple(DetectMode.CHORDS, R.string.chords_detect_chords, R.string.chords_detect_chords_body),
            Triple(DetectMode.ROOTS, R.string.chords_detect_roots, R.string.chords_detect_roots_body),
            Triple(DetectMode.BASS, R.string.chords_detect_bass, R.string.chords_detect_bass_body)).forEach { (m, title, body) ->
            Row(Modifier.fillMaxWidth().selectable(chosen == m) { chosen = m }, verticalAlignment = Alignment.CenterVertically) {
              RadioButton(chosen == m, null)
              Column(Modifier.padding(8.dp)) {
                Text(stringResource(title))
                Text(stringResource(body), style = MaterialTheme.typography.bodySmall)
              }
            }
          }
          TextButton({ vm.setDetectMode(chosen) }, enabled = chosen != mode) { Text(stringResource(R.string.chords_detect_apply)) }
          SwitchRow(stringResource(R.string.chords_show_title), settings.flag(KEY_SHOW_CHORDS, true),
            stringResource(R.string.chords_show_body)) { vm.putSetting(KEY_SHOW_CHORDS, it) }
          SwitchRow(stringResource(R.string.chords_overlay_title), settings.flag(KEY_CHORD_OVERLAY, false),
            stringResource(R.string.chords_overlay_body)) { vm.putSetting(KEY_CHORD_OVERLAY, it) }
          // Reruns chord detection on the current audio and replaces any manual chord edits.
          TextButton(vm::redetect, content = S.redetectLabel)
        }
      }
    },
  )
}

@Composable
private fun ArrangeSheet(vm: LooperViewModel, track: LibraryTrack, playingStep: Int?, onDone: () -> Unit) {
  var adding by remember { mutableStateOf(false) }
  AlertDialog(
    onDismissRequest = onDone,
    confirmButton = { TextButton(onDone, content = S.doneLabel) },
    title = { Text(stringResource(R.string.arrange_title)) },
    text = {
      Column(Modifier.verticalScroll(rememberScrollState())) {
        SwitchRow(stringResource(R.string.arrange_enabled), track.arrangeOn) { vm.setArrangeOn(it) }
        if (track.arrangement.isEmpty()) Text(stringResource(R.string.arrange_empty), style = MaterialTheme.typography.bodySmall)
        track.arrangement.forEachIndexed { i, step ->
          val name = track.loops.firstOrNull { it.id == step.loopId }?.name ?: stringResource(R.string.arrange_deleted_loop)
          Column(Modifier.padding(vertical = 4.dp)) {
            // The step currently playing is highlighted.
            Text(name, color = if (i == playingStep) MaterialTheme.colorScheme.primary else Color.Unspecified)
            Row(verticalAlignment = Alignment.CenterVertically) {
              // Repeats are clamped to 1–99 in the view model, and moveStep ignores targets
              // outside the list, so moving the first step up or the last step down does nothing.
              TextButton({ vm.setRepeats(i, step.repeats - 1) }, content = S.stepDecrementLabel)
              Text(stringResource(R.string.arrange_repeat_count, step.repeats))
              TextButton({ vm.setRepeats(i, step.repeats + 1) }, content = S.stepIncrementLabel)
              IconButton({ vm.moveStep(i, i - 1) }, content = S.stepUpIcon)
              IconButton({ vm.moveStep(i, i + 1) }, content = S.stepDownIcon)
              IconButton({ vm.removeStep(i) }, content = S.stepRemoveIcon)
            }
          }
        }
        Box {
          // Adding needs at least one saved loop and fewer than MAX_ARRANGEMENT_STEPS (16) steps.
          TextButton({ adding = true }, enabled = track.loops.isNotEmpty() && track.arrangement.size < MAX_ARRANGEMENT_STEPS) {
            Text(stringResource(R.string.arrange_add_step))
          }
          DropdownMenu(adding, { adding = false }) {
            track.loops.forEach { loop -> DropdownMenuItem({ Text(loop.name) }, { adding = false; vm.addStep(loop) }) }
          }
        }
        SwitchRow(stringResource(R.string.arrange_repeat_whole), track.repeatWhole) { vm.setRepeatWhole(it) }
      }
    },
  )
}

@Composable
private fun ChordPicker(vm: LooperViewModel, index: Int, fraction: Float, german: Boolean, onClose: () -> Unit) {
  val chords by vm._chords.collectAsState()
  // When the chords are gone or the index no longer exists, the picker closes itself and draws
  // nothing.
  val span = chords?.spans?.getOrNull(index) ?: return onClose()
  // root and quality are seeded once from the span's chord, or root 0 and MAJ when it has none.
  // The root is an index into the note-name list shown below.
  var root by remember { mutableIntStateOf(span.chord?.root ?: 0) }
  var quality by remember { mutableStateOf(span.chord?.quality ?: Chord.Quality.MAJ) }
  AlertDialog(
    onDismissRequest = onClose,
    confirmButton = { TextButton({ vm.setChord(index, Chord(root, quality)); onClose() }, content = S.chordSetLabel) },
    dismissButton = { TextButton(onClose, content = S.chordCancelLabel) },
    title = S.chordPickerTitle,
    text = {
      Column {
        Text(stringResource(R.string.chord_root))
        Row(Modifier.horizontalScroll(rememberScrollState()), Arrangement.spacedBy(4.dp)) {
          (if (german) Chord.GERMAN else Chord.NAMES).forEachIndexed { i, name -> FilterChip(root == i, { root = i }, { Text(name) }) }
        }
        Text(stringResource(R.string.chord_quality))
        Row(Modifier.horizontalScroll(rememberScrollState()), Arrangement.spacedBy(4.dp)) {
          listOf(Chord.Quality.ROOT to R.string.quality_root, Chord.Quality.MAJ to R.string.quality_maj,
            Chord.Quality.MIN to R.string.quality_min, Chord.Quality.MAJ7 to R.string.quality_maj7,
            Chord.Quality.MIN7 to R.string.quality_min7).forEach { (q, label) ->
            FilterChip(quality == q, { quality = q }, { Text(stringResource(label)) })
          }
        }
        Row {
          TextButton({ vm.setChord(index, null); onClose() }, content = S.chordClearLabel)
          // Splits at the fraction that was tapped in the lane. The view model refuses a split
          // that would leave either part narrower than CHORD_MIN_WIDTH.
          TextButton({ vm.splitChord(index, fraction); onClose() }, content = S.chordSplitLabel)
          // Merging joins this span with the next one, so it is enabled only when a next span
          // exists.
          TextButton({ vm.mergeChord(index); onClose() }, enabled = index + 1 < (chords?.spans?.size ?: 0), content = S.chordMergeLabel)
        }
      }
    },
  )
}
