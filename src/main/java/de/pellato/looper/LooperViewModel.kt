/*
 * Holds the looper's state as StateFlows that the screen collects: the open track and its decoded
 * audio, the loop region, playhead, beat grid, speed, chords, arrangement progress, and settings
 * mirrored from SharedPreferences. load decodes on the IO dispatcher, estimates beats and chords,
 * publishes the track before grid and region, then builds the player. Every change to the open
 * track goes through updateTrack, which publishes the new copy and chains its library save behind
 * the previous save. The player holds either the whole track at speed 1 or a stretched slice of
 * the region, and region, seek and click code convert fractions into whichever frames it holds.
 */
package de.pellato.looper

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import de.pellato.looper.audio.*
import de.pellato.looper.library.*
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*
import org.json.JSONObject
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

/**
 * A fraction of the whole track; on a 200 s track it is 0.6 s.
 */
private const val CHORD_MIN_WIDTH = 0.003f
internal const val KEY_CHORD_OVERLAY = "chord_overlay"
internal const val KEY_CLICK_PITCH = "click_pitch"
internal const val KEY_CLICK_THROUGH_LOOP = "click_through_loop"
internal const val KEY_CLICK_VOLUME = "click_volume"
private const val KEY_DETECT_MODE = "detect_mode"
internal const val KEY_EDGE_INSET = "edge_inset"
internal const val KEY_FOLLOW_PLAYHEAD = "follow_playhead"
internal const val KEY_GERMAN_NOTES = "german_notes"
internal const val KEY_KEEP_SCREEN_ON = "keep_screen_on"
internal const val KEY_SAVE_ZOOM = "save_zoom"
internal const val KEY_SHOW_CHORDS = "show_chords"
internal const val KEY_THEME_MODE = "theme_mode"
internal const val KEY_WHATS_NEW_SEEN = "whats_new_seen"
const val MAX_ARRANGEMENT_STEPS = 16
const val MAX_SAVED_LOOPS = 10
internal const val RECENTS_LIMIT = 5

/**
 * Maps a decode/load failure to a string resource id.
 * Unrecognized failures fall back to a generic unknown message.
 */
internal fun Throwable.toErrorMessage(): Int = when (this) {
    is LibraryRepository.UnreadableFileException -> R.string.error_unreadable_file
    is AudioDecoder.DecodeException -> when (failure) {
        // This `when` covers every DecodeFailure, so a new failure value must get its own message
        // here.
        AudioDecoder.DecodeFailure.CANNOT_OPEN -> R.string.error_cannot_open_file
        AudioDecoder.DecodeFailure.DECODE_FAILED -> R.string.error_decode_failed
    }
    else -> R.string.error_unknown
}

/**
 * A null or unrecognised name, such as a stored value no longer in ThemeMode, falls back to SYSTEM
 * instead of throwing.
 */
internal fun readThemeMode(name: String?): ThemeMode =
    ThemeMode.entries.firstOrNull { it.name == name } ?: ThemeMode.SYSTEM

/** The looper's state: the library, the open track, its player, grid, loops and chords. */
class LooperViewModel(app: Application) : AndroidViewModel(app) {
    internal val library = LibraryRepository(app)
    private val prefs = app.getSharedPreferences("settings", Context.MODE_PRIVATE)
    /**
     * A copy of every stored preference, refreshed by putSetting; the screen reads its flags from
     * this map.
     */
    internal val _settings = MutableStateFlow(prefs.all.toMap())
    internal val recentTracks = RecentTracksFlow(library.tracks)
    /** One-shot messages: string resource ids. */
    internal val messages = MutableSharedFlow<Int>(extraBufferCapacity = 8)
    internal val _track = MutableStateFlow<LibraryTrack?>(null)
    internal val _audio = MutableStateFlow<DecodedAudio?>(null)
    internal val _decoding = MutableStateFlow(false)
    internal val _region = MutableStateFlow(LoopRegion())
    internal val _playhead = MutableStateFlow(0f)
    internal val _isPlaying = MutableStateFlow(false)
    internal val _countingIn = MutableStateFlow(false)
    internal val _stretching = MutableStateFlow(false)
    internal val _speed = MutableStateFlow(1f)
    internal val _grid = MutableStateFlow(BeatGridState())
    internal val _beat = MutableStateFlow<BeatEstimate?>(null)
    internal val _chords = MutableStateFlow<ChordTrack?>(null)
    /**
     * The mode is restored by its stored name; a missing or unknown name gives CHORDS.
     */
    internal val _detectMode = MutableStateFlow(
        DetectMode.entries.firstOrNull { it.name == prefs.getString(KEY_DETECT_MODE, null) } ?: DetectMode.CHORDS)
    internal val _playingStep = MutableStateFlow<Int?>(null)
    /** The id of the saved loop last recalled, while the region is still its. */
    internal val _recalled = MutableStateFlow<String?>(null)
    internal var player: LoopPlayer? = null
    internal var tickerJob: Job? = null
    /**
     * True while the player holds a stretched slice instead of the whole track. It decides whether
     * region, seek and click frames map straight onto the track.
     */
    internal var stretched = false
    internal var stretchStartFrac = 0f
    internal var stretchEndFrac = 1f
    private var stretchJob: Job? = null
    private var arrangeJob: Job? = null
    /**
     * The last library save. Each new save waits for it, so writes finish in order.
     */
    private var saving: Job? = null
    /**
     * Tap times in uptime milliseconds for the current tap-tempo series.
     */
    private val taps = ArrayList<Long>()

    init {
        viewModelScope.launch { _grid.collect(ClickTrigger(this@LooperViewModel)) }
        viewModelScope.launch { _region.collect(StretchCollector(this@LooperViewModel)) }
        // Region and grid are collected together, so a change to either one reaches the saver with
        // both values.
        viewModelScope.launch { combine(_region, _grid, ::pairRegionAndState).collect(LoopStateSaver(this@LooperViewModel)) }
    }

    // Settings

    internal fun putSetting(key: String, value: Any?) {
        // The write goes through apply, so it is asynchronous. Booleans, Ints and Strings are
        // stored; any other value, including null, removes the key.
        prefs.edit().apply {
            when (value) {
                is Boolean -> putBoolean(key, value)
                is Int -> putInt(key, value)
                is String -> putString(key, value)
                else -> remove(key)
            }
        }.apply()
        _settings.value = prefs.all.toMap()
        // Pitch, volume and click-through all use the click_ prefix, so changing any of them
        // rebuilds the player's click.
        if (key.startsWith("click_")) applyClick()
    }

    internal fun settingsJson(): String = JSONObject(prefs.all).toString()

    /**
     * Clears the preferences, then replays each key through putSetting, so the snapshot and the
     * click follow. The detection mode is set separately because putSetting doesn't touch its
     * flow; a missing or unknown name falls back to CHORDS.
     */
    private fun applySettings(json: String) {
        val o = JSONObject(json)
        prefs.edit().clear().apply()
        o.keys().forEach { putSetting(it, o.get(it)) }
        _detectMode.value = DetectMode.entries.firstOrNull { it.name == o.optString(KEY_DETECT_MODE) } ?: DetectMode.CHORDS
    }

    // Import, open and the library

    fun importTrack(uri: Uri, displayName: String) = load {
        // added is an out parameter; its element, read after the call, is paired with the returned
        // audio.
        val added = Ref.ObjectRef<LibraryTrack>()
        importAndOpenTrack(uri, displayName, added) to added.element
    }

    fun open(track: LibraryTrack) = load { decodeOpenedTrack(track) to track }

    private fun load(decode: suspend () -> Pair<DecodedAudio, LibraryTrack>) = viewModelScope.launch {
        // Playback stops first. The old player is released only after decoding succeeds, so a
        // failed load leaves the previous track open and paused.
        stop()
        _decoding.value = true
        try {
            val (audio, decoded) = withContext(Dispatchers.IO) { decode() }
            val track = decoded.copy(lastOpenedAt = System.currentTimeMillis())
            addOpenedTrackToLibrary(track)
            val beat = withContext(Dispatchers.Default) { estimateBeats(audio) }
            // Chords saved with the track are reused; detection runs only for a track that has
            // none.
            val chords = track.chords ?: withContext(Dispatchers.Default) { detectChordTrack(audio, beat) }
            player?.release()
            player = null
            _beat.value = beat
            _chords.value = chords
            _audio.value = audio
            _recalled.value = null
            // The track first: the loop state saver saves grid and region with whichever track is open.
            _track.value = track.copy(chords = chords)
            _grid.value = track.grid ?: BeatGridState(beat.bpm, beat.firstBeatSec)
            _region.value = track.region ?: LoopRegion()
            // The playhead starts at the region's start. The player was nulled above, so
            // rebuildPlayback always builds a new one.
            _playhead.value = _region.value.startFrac
            rebuildPlayback()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that it ends the coroutine instead of showing an error
            // message.
            throw e
        } catch (e: Exception) {
            messages.tryEmit(e.toErrorMessage())
        } finally {
            _decoding.value = false
        }
    }

    fun renameTrack(track: LibraryTrack, name: String) {
        val clean = name.trim()
        // Blank names are ignored, and names are trimmed.
        if (clean.isEmpty()) return
        viewModelScope.launch {
            // Starts from the library's current copy of the track, falling back to the one passed
            // in when it is not listed.
            val current = library.list().firstOrNull { it.id == track.id } ?: track
            saveRenamedTrack(current, clean)
            if (_track.value?.id == track.id) _track.value = _track.value?.copy(title = clean)
        }
    }

    fun delete(tracks: List<LibraryTrack>) = viewModelScope.launch {
        // Deleting the open track closes it first, releasing its player.
        if (tracks.any { it.id == _track.value?.id }) close()
        removeTracks(tracks)
    }

    private fun close() {
        stop()
        player?.release()
        player = null
        _track.value = null
        _audio.value = null
    }

    /** Saves a change of the open track with it; saves land in the order of the changes. */
    private fun updateTrack(change: (LibraryTrack) -> LibraryTrack) {
        // Does nothing when no track is open. For two quick changes A and B, B's save joins A's
        // first, so the library ends with B.
        val track = _track.value?.let(change) ?: return
        _track.value = track
        val previous = saving
        saving = viewModelScope.launch {
            previous?.join()
            saveTrackToLibrary(track)
        }
    }

    fun saveZoom(view: LoopRegion) {
        // Skipped when the zoom is unchanged, because the screen calls this on every window
        // change.
        if (_track.value?.zoom != view) updateTrack { it.copy(zoom = view) }
    }

    internal fun saveLoopState(region: LoopRegion, state: BeatGridState) {
        val track = _track.value ?: return
        if (track.region != region || track.grid != state) updateTrack { it.copy(region = region, grid = state) }
    }

    internal suspend fun flushLoopState() {
        // The live region and grid are folded in only when no arrangement step is playing. The
        // track is then written directly and awaited, rather than queued behind other saves.
        if (_playingStep.value == null) saveLoopState(_region.value, _grid.value)
        _track.value?.let { saveTrackToLibrary(it) }
    }

    internal suspend fun restoreBackup(uri: Uri): Int = backupStep(R.string.backup_restored) {
        val settings = readLibraryBackup(uri)
        // The backup is read before anything is closed, so a backup that fails to read leaves the
        // open track and the settings as they were.
        close()
        applySettings(settings)
    }

    internal suspend fun exportBackup(uri: Uri): Int = backupStep(R.string.backup_exported) { exportLibraryTo(uri) }

    /**
     * Returns the success message id, or the backup-failed id for any failure other than
     * cancellation.
     */
    private suspend fun backupStep(done: Int, step: suspend () -> Unit): Int = try {
        step()
        done
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        R.string.backup_failed
    }

    // Playback

    internal fun swapPlayer(
        pcm: ShortArray, channels: Int, sampleRate: Int, stretched: Boolean,
        region: LoopRegion, audio: DecodedAudio, wasPlaying: Boolean,
    ) {
        // The ticker is cancelled before the old player is released, so it never polls a released
        // player.
        tickerJob?.cancel()
        player?.release()
        this.stretched = stretched
        val p = LoopPlayer(pcm, channels, sampleRate)
        // Only an unstretched player shares the track's frames, so only it gets the region and
        // playhead converted to frames here.
        if (!stretched) {
            p.setRegion(audio.fractionToFrame(region.startFrac), audio.fractionToFrame(region.endFrac))
            p.seekTo(audio.fractionToFrame(_playhead.value))
        }
        player = p
        // Each new player needs the click applied again.
        applyClick()
        if (wasPlaying) {
            p.play()
            launchTicker(p)
        }
        _isPlaying.value = wasPlaying
    }

    /** Gives the player the whole track at speed 1, else a stretch of the region. */
    fun rebuildPlayback() {
        val audio = _audio.value ?: return
        // A running arrangement isn't resumed by a rebuild, so wasPlaying is false while a step is
        // playing.
        val wasPlaying = _isPlaying.value && _playingStep.value == null
        stretchJob?.cancel()
        val speed = _speed.value
        if (speed == 1f) {
            _stretching.value = false
            // At speed 1, the existing player is kept when it already holds the whole track; a new
            // one is built only after a stretch or when no player exists.
            if (stretched || player == null) swapPlayer(audio.pcm, audio.channels, audio.sampleRate, false, _region.value, audio, wasPlaying)
            return
        }
        _stretching.value = true
        // This calls the five-argument rebuildPlayback, which takes the view model and a snapshot
        // of audio, region, play state and speed. The job is cancelled by the next rebuild.
        stretchJob = viewModelScope.launch { rebuildPlayback(this@LooperViewModel, audio, _region.value, wasPlaying, speed) }
    }

    fun setSpeed(speed: Float) {
        // An unchanged speed does nothing. The slider only sends multiples of 0.05.
        if (speed == _speed.value) return
        _speed.value = speed
        rebuildPlayback()
        applyClick()
    }

    internal fun launchTicker(loopPlayer: LoopPlayer) {
        tickerJob?.cancel()
        tickerJob = viewModelScope.launch { tickPlayhead(this, loopPlayer) }
    }

    fun togglePlay() {
        val p = player ?: return
        if (_isPlaying.value) return stop()
        // The count-in, when one is set, is passed as pre-roll frames together with its own click
        // grid.
        val (frames, grid) = countInPreRoll()
        p.play(frames, grid)
        _isPlaying.value = true
        launchTicker(p)
    }

    /**
     * Cancels the arrangement and the ticker, then pauses. Pausing keeps the player's position for
     * the next play.
     */
    fun stop() {
        arrangeJob?.cancel()
        arrangeJob = null
        _playingStep.value = null
        tickerJob?.cancel()
        player?.pause()
        _isPlaying.value = false
        _countingIn.value = false
    }

    /** Moves the loop's markers; the end stays after the start, on the beat while Snap is on. */
    fun setRegion(region: LoopRegion, recalled: String? = null) {
        // Both ends are snapped, then clamped to the track, and the end is kept at least 0.001
        // after the start.
        val start = snap(region.startFrac).coerceIn(0f, 1f)
        val end = snap(region.endFrac).coerceIn(0f, 1f).coerceAtLeast(start + 0.001f)
        // Any region set without a recalled id, such as a marker drag, clears the recalled loop.
        _recalled.value = recalled
        _region.value = LoopRegion(start, end)
        val audio = _audio.value ?: return
        // A stretched player holds its own slice, so region changes don't reach it here.
        if (!stretched) player?.setRegion(audio.fractionToFrame(start), audio.fractionToFrame(end))
    }

    fun seek(fraction: Float) {
        val audio = _audio.value ?: return
        // The playhead moves even when stretched, but only an unstretched player is seeked.
        _playhead.value = fraction
        if (!stretched) player?.seekTo(audio.fractionToFrame(fraction))
    }

    private fun snap(fraction: Float): Float {
        val g = _grid.value
        val audio = _audio.value ?: return fraction
        if (!g.snap || g.bpm <= 0) return fraction
        val beatSec = 60f / g.bpm
        val sec = fraction * audio.durationMs / 1000f
        // Rounds to the nearest beat counted from the first beat. With 120 bpm, a first beat at
        // 0.2 s and 10000 ms, fraction 0.137 is 1.37 s; (1.37 - 0.2) / 0.5 = 2.34, which rounds to
        // 2, giving 1.2 s, or 0.12.
        return (g.firstBeatSec + ((sec - g.firstBeatSec) / beatSec).roundToInt() * beatSec) * 1000f / audio.durationMs
    }

    // Beat grid and click

    fun updateGrid(change: (BeatGridState) -> BeatGridState) {
        // Publishing a new grid reaches the click, stretch and save collectors started in init.
        _grid.value = change(_grid.value)
    }

    /**
     * Any manual tempo is clamped to 20–400 bpm and marks the grid as edited.
     */
    fun setBpm(bpm: Float) = updateGrid { it.copy(bpm = bpm.coerceIn(20f, 400f), source = GridSource.EDITED) }

    fun autoGrid() {
        // Does nothing until a load has estimated the beats.
        val beat = _beat.value ?: return
        updateGrid { it.copy(bpm = beat.bpm, firstBeatSec = beat.firstBeatSec, source = GridSource.AUTO) }
    }

    /** Each tap sets the tempo from the taps so far and puts a beat at the playhead. */
    fun tap(nowMs: Long) {
        val audio = _audio.value ?: return
        // A gap of more than 2 s starts a new tap series.
        if (taps.isNotEmpty() && nowMs - taps.last() > TAP_RESET_MS) taps.clear()
        taps.add(nowMs)
        // The tempo is the taps over the time they span: taps at 0, 500, 1000 and 1500 ms give
        // 60000 × 3 / 1500 = 120 bpm. A single tap keeps the current bpm and only moves the first
        // beat.
        val bpm = if (taps.size > 1) 60_000f * (taps.size - 1) / (taps.last() - taps.first()) else _grid.value.bpm
        // The first beat goes to the playhead's time: playhead 0.25 of 200000 ms gives 50 s.
        updateGrid { it.copy(bpm = bpm, firstBeatSec = _playhead.value * audio.durationMs / 1000f, source = GridSource.TAP) }
    }

    internal fun countInPreRoll(): Pair<Int, ClickGrid?> {
        val g = _grid.value
        val p = player ?: return 0 to null
        if (g.countInBars <= 0 || g.bpm <= 0) return 0 to null
        val framesPerBeat = p.sampleRate * 60.0 / (g.bpm * _speed.value)
        // At 44100 Hz, 120 bpm and speed 1, a beat is 22050 frames, so one bar of 4 gives 88200
        // frames of pre-roll; at speed 0.5 a beat is 44100 frames. The click grid starts at frame
        // 0, the start of the pre-roll.
        return (g.countInBars * g.beatsPerBar * framesPerBeat).roundToInt() to ClickGrid(0, framesPerBeat, g.beatsPerBar)
    }

    internal fun applyClick() {
        val p = player ?: return
        val g = _grid.value
        // A fresh click is built on every call, with pitch and volume read from preferences: MID
        // when no pitch is stored, and the click's default gain when no volume is stored.
        val pitch = ClickPitch.entries.firstOrNull { it.name == prefs.getString(KEY_CLICK_PITCH, null) } ?: ClickPitch.MID
        p.click = ClickTrack(p.sampleRate, pitch).apply {
            gain = prefs.getInt(KEY_CLICK_VOLUME, (ClickTrack.DEFAULT_GAIN * 100).toInt()) / 100f
        }
        p.clickGrid = if (!prefs.getBoolean(KEY_CLICK_THROUGH_LOOP, false) || g.bpm <= 0) null else {
            // Player frames: the track's, or those of the stretched slice from stretchStartFrac.
            val speed = if (stretched) _speed.value.toDouble() else 1.0
            val offset = if (stretched) stretchStartFrac * (_audio.value?.durationMs ?: 0) / 1000.0 else 0.0
            // For a stretched player at speed 0.5, 44100 Hz and 120 bpm, a beat is 44100 frames.
            // With the slice starting at 10 s and the first beat at 0.5 s, the first click frame
            // is (0.5 - 10) × 44100 / 0.5 = -837900, before the slice.
            val framesPerBeat = p.sampleRate * 60.0 / g.bpm / speed
            ClickGrid(((g.firstBeatSec - offset) * p.sampleRate / speed).roundToInt().toLong(), framesPerBeat, g.beatsPerBar)
        }
    }

    // Saved loops and the arrangement

    /** Saves the region as a loop; false when the name is taken. */
    fun saveLoop(name: String): Boolean {
        // True also covers the cases where nothing is saved: no open track, or the MAX_SAVED_LOOPS
        // limit reached, which shows a toast instead.
        val track = _track.value ?: return true
        val clean = name.trim()
        if (track.loops.any { it.name == clean }) return false
        if (track.loops.size >= MAX_SAVED_LOOPS) {
            messages.tryEmit(R.string.toast_loop_limit)
            return true
        }
        val r = _region.value
        val loop = SavedLoop(UUID.randomUUID().toString(), clean, r.startFrac, r.endFrac)
        updateTrack { it.copy(loops = it.loops + loop) }
        // The new loop becomes the recalled one, since the region is already its.
        _recalled.value = loop.id
        return true
    }

    fun renameLoop(loop: SavedLoop, name: String): Boolean {
        val clean = name.trim()
        val loops = _track.value?.loops ?: return true
        // A name is taken only when another loop uses it, so renaming a loop to its own name
        // succeeds.
        if (loops.any { it.name == clean && it.id != loop.id }) return false
        updateTrack { t -> t.copy(loops = t.loops.map { if (it.id == loop.id) it.copy(name = clean) else it }) }
        return true
    }

    /**
     * Arrangement steps that point at the deleted loop stay; playArrangement skips them.
     */
    fun deleteLoop(loop: SavedLoop) = updateTrack { t -> t.copy(loops = t.loops.filter { it.id != loop.id }) }

    /**
     * Goes through setRegion, so the loop's markers are snapped to the current grid and the loop
     * is marked as recalled.
     */
    fun recallLoop(loop: SavedLoop) = setRegion(LoopRegion(loop.startFrac, loop.endFrac), loop.id)

    fun moveLoop(from: Int, to: Int) = updateTrack { t ->
        t.copy(loops = t.loops.toMutableList().apply { add(to.coerceIn(0, size - 1), removeAt(from)) })
    }

    private fun updateSteps(change: (MutableList<ArrangementStep>) -> Unit) =
        updateTrack { t -> t.copy(arrangement = t.arrangement.toMutableList().apply(change)) }

    /**
     * The step limit is enforced here as well as by the disabled button.
     */
    fun addStep(loop: SavedLoop) = updateSteps { if (it.size < MAX_ARRANGEMENT_STEPS) it.add(ArrangementStep(loop.id)) }
    fun setRepeats(index: Int, repeats: Int) = updateSteps { it[index] = it[index].copy(repeats = repeats.coerceIn(1, 99)) }
    /**
     * Targets outside the list are ignored.
     */
    fun moveStep(index: Int, to: Int) = updateSteps { if (to in it.indices) it.add(to, it.removeAt(index)) }
    fun removeStep(index: Int) = updateSteps { it.removeAt(index) }
    fun setArrangeOn(on: Boolean) = updateTrack { it.copy(arrangeOn = on) }
    fun setRepeatWhole(on: Boolean) = updateTrack { it.copy(repeatWhole = on) }

    fun playArrangement() {
        val track = _track.value ?: return
        val audio = _audio.value ?: return
        // Each step is resolved to its loop and repeat count; steps whose loop was deleted are
        // dropped.
        val steps = track.arrangement.mapNotNull { s -> track.loops.firstOrNull { it.id == s.loopId }?.let { it to s.repeats } }
        if (steps.isEmpty()) return
        stop()
        // Dropping to speed 1 rebuilds the player over the whole track before p is read, so the
        // arrangement drives the unstretched player and the speed slider resets to 1.
        if (stretched) setSpeed(1f)
        val p = player ?: return
        _isPlaying.value = true
        arrangeJob = viewModelScope.launch { playArrangement(this, true, steps, audio, p, track.repeatWhole) }
    }

    // Export

    fun exportName(): String {
        val track = _track.value ?: return "loop.wav"
        // The name uses the recalled loop's name when there is one, and the current speed.
        return loopExportName(track.title, track.loops.firstOrNull { it.id == _recalled.value }?.name, _speed.value)
    }

    /** Writes the region of what plays (the stretched slice when stretched) as a WAV file. */
    fun exportLoop(uri: Uri) = viewModelScope.launch {
        // The player is captured once, and its pcm between start and end is what gets written.
        val p = player ?: return@launch
        try {
            withContext(Dispatchers.IO) {
                // A null stream from the resolver throws here and is reported as an unknown error.
                getApplication<Application>().contentResolver.openOutputStream(uri)!!.use {
                    WavWriter.write(it, PcmRegion(p.pcm, p.channels, p.start, p.end), p.sampleRate)
                }
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            messages.tryEmit(R.string.error_unknown)
        }
    }

    // Chords

    fun setDetectMode(mode: DetectMode) {
        _detectMode.value = mode
        // The mode is persisted; private to this file, the key is kept out of the screen's
        // settings reads.
        putSetting(KEY_DETECT_MODE, mode.name)
        redetect()
    }

    fun redetect() {
        val audio = _audio.value ?: return
        val beat = _beat.value ?: return
        // Needs both audio and a beat estimate. The result replaces the chords and is saved with
        // the track.
        viewModelScope.launch {
            val chords = withContext(Dispatchers.Default) { detectChordTrack(audio, beat) }
            _chords.value = chords
            updateTrack { it.copy(chords = chords) }
        }
    }

    private fun editChords(change: (MutableList<ChordSpan>) -> Unit) {
        // Works on a copy of the spans, publishes the result, then saves it with the track. Does
        // nothing when there are no chords.
        val spans = _chords.value?.spans?.toMutableList() ?: return
        change(spans)
        _chords.value = ChordTrack(spans)
        updateTrack { it.copy(chords = _chords.value) }
    }

    fun setChord(index: Int, chord: Chord?) = editChords { it[index] = it[index].copy(chord = chord) }

    /** Splits a span at [fraction]; no part narrower than CHORD_MIN_WIDTH is made. */
    fun splitChord(index: Int, fraction: Float) = editChords {
        val span = it[index]
        // With a span from 0.10 to 0.20, a split at 0.15 gives 0.10–0.15 and 0.15–0.20. A split at
        // 0.101 would leave 0.001, under 0.003, so nothing changes.
        if (fraction - span.startFrac >= CHORD_MIN_WIDTH && span.endFrac - fraction >= CHORD_MIN_WIDTH) {
            it[index] = span.copy(endFrac = fraction)
            it.add(index + 1, span.copy(startFrac = fraction))
        }
    }

    fun mergeChord(index: Int) = editChords {
        // The span takes the next span's end and keeps its own chord. On the last span nothing
        // happens.
        if (index + 1 < it.size) it[index] = it[index].copy(endFrac = it.removeAt(index + 1).endFrac)
    }

    override fun onCleared() {
        // Coroutines end with viewModelScope; the player is released separately.
        player?.release()
    }

    private companion object {
        /**
         * Taps more than this many milliseconds apart start a new tempo series.
         */
        const val TAP_RESET_MS = 2000L
    }
}
