/*
 * Drives the app end to end under Robolectric. Each test launches MainActivity through the Compose
 * rule, dismisses the what's-new dialog, writes short sine-wave WAV files into the cache, and
 * imports or exports them by answering the file picker. Checks look at the screen through
 * semantics nodes, and once at drawn pixels, as well as at the LooperViewModel's state and player.
 * Many checks wait on a condition rather than assert at once, because playback runs on its own
 * thread and library work runs on the IO dispatcher. The rule chain runs FreshApp before the
 * activity launches.
 */
package de.pellato.looper

import android.net.Uri
import android.view.WindowManager
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import de.pellato.looper.audio.WavWriter
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

/** The jobs as a user does them, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * The outer rule runs first, so FreshApp's before step comes ahead of the activity launch.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(FreshApp).around(rule)
    /**
     * Resolved again on every access, so it follows rule.activity after a recreate.
     */
    private val vm get() = ViewModelProvider(rule.activity)[LooperViewModel::class.java]
    private fun str(id: Int, vararg args: Any) = rule.activity.getString(id, *args)
    /**
     * Takes the first of possibly several nodes with the text.
     */
    private fun node(id: Int, vararg args: Any) = rule.onAllNodesWithText(str(id, *args))[0]
    private fun icon(id: Int) = rule.onNodeWithContentDescription(str(id))
    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * Every test but the first calls this first: it waits for the what's-new button and dismisses
     * the dialog.
     */
    private fun start() {
        waitFor { shows(str(R.string.action_got_it)) }
        node(R.string.action_got_it).performClick()
    }

    /**
     * Writes a mono 44100 Hz WAV of a 440 Hz sine at amplitude 8000. One second is 44100 frames,
     * and 1.5 s gives the 66150 frames the import test expects.
     */
    private fun file(name: String, seconds: Float = 1f): File = File(rule.activity.cacheDir, name).also { f ->
        val pcm = ShortArray((44100 * seconds).toInt()) { (8000 * sin(2 * PI * 440 * it / 44100)).toInt().toShort() }
        f.outputStream().use { WavWriter.write(it, pcm, 1, 44100) }
    }

    private fun pick(file: File) {
        answerPicker(rule.activity, Uri.fromFile(file))
        rule.waitForIdle()
    }

    private fun import(file: File) {
        node(R.string.drawer_import).performClick()
        pick(file)
        // An import counts as done only once the view model shows the new track and has built a
        // player for it.
        waitFor { vm._track.value?.displayName == file.name && vm.player != null }
        rule.waitForIdle()
    }

    private fun openDrawer() = icon(R.string.cd_open_menu).performClick()

    @Test
    fun startShowsEmptyStateAndWhatsNewUntilGotIt() {
        waitFor { shows(str(R.string.whats_new_title, "0.11")) }
        start()
        assertFalse(shows(str(R.string.whats_new_title, "0.11")))
        node(R.string.library_intro).assertIsDisplayed()
        // After the activity is recreated the dialog must stay dismissed, so the dismissal has to
        // outlive the activity.
        rule.activityRule.scenario.recreate()
        rule.waitForIdle()
        assertFalse(shows(str(R.string.whats_new_title, "0.11")))
    }

    @Test
    fun drawerOpensQuickHelpWithItsEightItems() {
        start()
        openDrawer()
        rule.waitForIdle()
        node(R.string.drawer_quick_help).assertIsDisplayed().performClick()
        // assertExists also passes for help items that are off-screen; all eight titles are
        // checked.
        listOf(R.string.help_marker_title, R.string.help_playhead_title, R.string.help_countin_title, R.string.help_roots_title,
            R.string.help_bass_title, R.string.help_zoom_title, R.string.help_save_loop_title, R.string.help_recall_loop_title)
            .forEach { node(it).assertExists() }
        node(R.string.action_got_it).performClick()
        waitFor { !shows(str(R.string.help_marker_title)) }
    }

    @Test
    fun importOpensTheTrackAndAddsItOnce() {
        start()
        import(file("Tone One.wav", 1.5f))
        node(R.string.drawer_library).assertExists()
        rule.onAllNodesWithText("Tone One")[0].assertIsDisplayed()
        val tracks = vm.library.tracks.value
        assertEquals(1, tracks.size)
        // 66150 frames at 44100 Hz give 66150 * 1000 / 44100 = 1500 ms.
        assertEquals(1500L, tracks[0].durationMs)
    }

    @Test
    fun fileThatIsNoAudioShowsErrorAndLeavesLibraryEmpty() {
        start()
        // A .wav name over plain text means the content, not the extension, has to make the import
        // fail.
        val junk = File(rule.activity.cacheDir, "notes.wav").apply { writeText("no sound here") }
        node(R.string.drawer_import).performClick()
        pick(junk)
        waitFor { shows(str(R.string.error_cannot_open_file)) }
        assertTrue(vm.library.tracks.value.isEmpty())
        // Only the index may remain in the library folder, so the partial copy must be gone. An
        // empty folder also passes.
        assertTrue(File(rule.activity.filesDir, "library").list()!!.all { it == "index.json" })
    }

    @Test
    fun renameATrackAndDeleteTwoSelected() {
        start()
        import(file("a.wav"))
        import(file("b.wav"))
        openDrawer()
        node(R.string.drawer_library).performClick()
        rule.onAllNodesWithContentDescription(str(R.string.cd_track_options))[0].performClick()
        node(R.string.action_rename).performClick()
        // The padded name checks trimming, since the wait below looks for exactly "Intro".
        rule.onNode(hasSetTextAction()).performTextReplacement("  Intro  ")
        node(R.string.action_save).performClick()
        waitFor { vm.library.tracks.value.any { it.title == "Intro" } }
        // Long presses on two rows select both, and the header then shows the plural count for 2.
        rule.onAllNodesWithText("Intro")[0].performTouchInput { longClick() }
        rule.onAllNodesWithText("b")[0].performTouchInput { longClick() }
        rule.onNodeWithText(rule.activity.resources.getQuantityString(R.plurals.selection_count, 2, 2)).assertIsDisplayed()
        icon(R.string.cd_delete_selected).performClick()
        node(R.string.action_delete).performClick()
        // Deleting the open track also closes it.
        waitFor { vm.library.tracks.value.isEmpty() && vm._track.value == null }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun playLoopsTheRegionMovedByAMarkerAndStopStops() {
        start()
        import(file("loop.wav", 2f))
        // Drags the start marker from near the left edge to 40 % of the width, at a height of 130
        // dp.
        rule.onRoot().performTouchInput { swipe(Offset(12f, 130.dp.toPx()), Offset(width * 0.4f, 130.dp.toPx())) }
        rule.waitForIdle()
        val player = vm.player!!
        // A 2 s file has 88200 frames, so start / 88200 is the start as a fraction, and it must
        // lie within 0.05 of 0.4.
        assertEquals(0.4f, player.start / 88200f, 0.05f)
        // The wave's middle row: in the primary colour inside the region only.
        val image = drawWindow(rule.activity)
        val primary = lightColorScheme().primary.toArgb()
        val middle = with(rule.density) { 152.dp.roundToPx() }
        // A pixel counts as primary when its blue, green and red bytes (shifts 0, 8 and 16) are
        // each within 12 of the primary colour's.
        val inRegion = (0 until image.width).map { x ->
            val pixel = image.getPixel(x, middle)
            (0..16 step 8).all { abs((pixel shr it and 255) - (primary shr it and 255)) < 12 }
        }
        // Much of the right half shows the region colour, and none of the left third does, since
        // it lies before the new start at 0.4.
        assertTrue(inRegion.subList(image.width / 2, image.width).count { it } > image.width / 4)
        assertFalse(inRegion.subList(0, image.width / 3).any { it })
        node(R.string.play_play).performClick()
        // A playhead 0.05 past the start shows that playback has begun.
        waitFor { vm._playhead.value > vm._region.value.startFrac + 0.05f }
        repeat(10) {
            Thread.sleep(30)
            rule.waitForIdle()
            // Across ten samples about 30 ms apart, the playhead never leaves the region.
            assertTrue(vm._playhead.value in vm._region.value.startFrac..vm._region.value.endFrac)
        }
        node(R.string.play_stop).performClick()
        // Stopping pauses the player, which joins its thread, so isPlaying is already false here.
        assertFalse(player.isPlaying)
        node(R.string.play_play).assertExists()
    }

    @Test
    fun speedStretchesTheRegionForThePlayer() {
        start()
        import(file("slow.wav", 2f))
        // The speed slider is found as a node with a SetProgress action and set straight to 0.75.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.75f) }
        waitFor { vm.stretched && !vm._stretching.value }
        // Playing at 0.75 speed stretches the 88200-frame source to about 117600 frames, within
        // 100.
        assertEquals(88200 / 0.75f, vm.player!!.frameCount.toFloat(), 100f)
        node(R.string.play_play).performClick()
        waitFor { vm._playhead.value > 0.1f }
        assertTrue(vm._playhead.value <= 1f)
        node(R.string.play_stop).performClick()
    }

    @Test
    fun tempoControlsChangeTheBpmAndACountInBarPrecedesTheLoop() {
        start()
        import(file("beat.wav"))
        // From 100 bpm the steps are +1 to 101, doubling to 202, halving to 101 and -1 back to
        // 100.
        vm.setBpm(100f)
        icon(R.string.cd_track_options).performClick()
        rule.onAllNodesWithText(str(R.string.button_increment))[0].performClick()
        node(R.string.bpm_value, 101).assertExists()
        rule.onAllNodesWithText(str(R.string.bpm_value, 101)).onLast().performClick()
        node(R.string.menu_double_tempo).performClick()
        node(R.string.bpm_value, 202).assertExists()
        rule.onAllNodesWithText(str(R.string.bpm_value, 202)).onLast().performClick()
        node(R.string.menu_halve_tempo).performClick()
        rule.onAllNodesWithText(str(R.string.button_decrement))[0].performClick()
        node(R.string.bpm_value, 100).assertExists()
        rule.onAllNodesWithText(str(R.string.button_increment))[2].performScrollTo().performClick()
        node(R.string.action_done).performClick()
        // At 100 bpm one beat is 0.6 s, or 26460 frames at 44100 Hz, so a four-beat count-in is 4
        // × 26460 frames.
        assertEquals(4 * 26460, vm.countInPreRoll().first)
        node(R.string.play_play).performClick()
        waitFor { shows(str(R.string.play_counting_in)) }
        // The loop must complete at least once after the count-in has ended.
        waitFor { vm.player!!.completedLoops > 0 && !vm.player!!.countingIn }
    }

    /**
     * With dialog false it only fills in and confirms a dialog that is already open.
     */
    private fun saveLoop(name: String? = null, dialog: Boolean = true) {
        if (dialog) icon(R.string.cd_save_loop).performClick()
        if (name != null) rule.onNode(hasSetTextAction()).performTextReplacement(name)
        node(R.string.action_save).performClick()
    }

    @Test
    fun savedLoopsRecallReorderRefuseATakenNameAndStopAtTen() {
        start()
        import(file("song.wav", 2f))
        vm.setRegion(LoopRegion(0.1f, 0.3f))
        saveLoop()
        vm.setRegion(LoopRegion(0.5f, 0.7f))
        // The first save took the default name Loop 1, so saving another under that name is
        // refused.
        saveLoop("Loop 1")
        node(R.string.loop_name_taken).assertExists()
        node(R.string.action_cancel).performClick()
        saveLoop()
        // A long press and then a drag far to the left moves Loop 2 ahead of Loop 1.
        rule.onNodeWithText("Loop 2").performTouchInput { down(center); advanceEventTime(1000); moveBy(Offset(-2f * width, 0f)); up() }
        waitFor { vm._track.value!!.loops.map { it.name } == listOf("Loop 2", "Loop 1") }
        // A long press without moving opens the loop's menu instead of dragging.
        rule.onNodeWithText("Loop 2").performTouchInput { down(center); advanceEventTime(1000); up() }
        waitFor { shows(str(R.string.action_rename)) }
        node(R.string.action_rename).performClick()
        saveLoop("Bridge", dialog = false)
        // Tapping Loop 1 recalls its region, 0.1 to 0.3.
        rule.onNodeWithText("Loop 1").performClick()
        assertEquals(listOf("Bridge", "Loop 1"), vm._track.value!!.loops.map { it.name })
        assertEquals(LoopRegion(0.1f, 0.3f), vm._region.value)
        // Eight more saves reach ten loops, and the next save through the dialog shows the limit
        // toast and adds nothing.
        repeat(8) { assertTrue(vm.saveLoop("x$it")) }
        saveLoop()
        waitFor { shows(str(R.string.toast_loop_limit)) }
        assertEquals(10, vm._track.value!!.loops.size)
    }

    @Test
    fun arrangementPlaysItsStepsInOrderThenStops() {
        start()
        import(file("song.wav"))
        vm.setRegion(LoopRegion(0f, 0.1f))
        vm.saveLoop("A")
        vm.setRegion(LoopRegion(0.5f, 0.6f))
        vm.saveLoop("B")
        val (a, b) = vm._track.value!!.loops
        vm.addStep(a)
        // Step 0 (loop A) plays twice and step 1 (loop B) once.
        vm.setRepeats(0, 2)
        vm.addStep(b)
        vm.setArrangeOn(true)
        node(R.string.play_arrangement).performClick()
        val steps = mutableListOf<Int?>()
        // Records each change of the playing step; the expected order is 0, 1, then null once
        // playback stops.
        waitFor {
            if (steps.lastOrNull() != vm._playingStep.value) steps += vm._playingStep.value
            steps.size > 2 && !vm._isPlaying.value
        }
        assertEquals(listOf(0, 1, null), steps)
        // After the arrangement ends, the region stays at the last step's loop.
        assertEquals(LoopRegion(0.5f, 0.6f), vm._region.value)
    }

    @Test
    fun exportWritesTheRegionAsWav() {
        start()
        import(file("song.wav"))
        vm.setRegion(LoopRegion(0.25f, 0.5f))
        rule.onNodeWithContentDescription("WAV").performClick()
        val out = File(rule.activity.cacheDir, "out.wav")
        pick(out)
        // The region 0.25 to 0.5 of a 44100-frame mono file is 11025 frames, so the file is a
        // 44-byte header plus 22050 bytes of samples.
        waitFor { out.length() == 44L + 11025 * 2 }
        val bytes = out.readBytes()
        // The size field in bytes 4 to 7 is masked out, and the rest of the first 16 bytes is
        // fixed text.
        assertEquals("RIFF----WAVEfmt ", String(bytes, 0, 16).replaceRange(4, 8, "----"))
        val pcm = vm._audio.value!!.pcm
        // Each sample is read little-endian and must equal the source sample at frame 11025 + i.
        assertTrue((0 until 11025).all { i -> ((bytes[44 + 2 * i].toInt() and 255) or (bytes[45 + 2 * i].toInt() shl 8)).toShort() == pcm[11025 + i] })
    }

    @Test
    fun chordPickerSplitsASpanAndMergesItAgain() {
        start()
        import(file("song.wav", 2f))
        val spans = vm._chords.value!!.spans.size
        // Taps the chord row at a height of 246 dp, dx pixels from the middle.
        val tap = { dx: Float -> rule.onRoot().performTouchInput { click(Offset(width / 2f + dx, 246.dp.toPx())) } }
        tap(0f)
        node(R.string.action_split).performClick()
        assertEquals(spans + 1, vm._chords.value!!.spans.size)
        // A tap 20 px left of the split picks a span beside the split point, and merging it brings
        // the count back.
        tap(-20f)
        node(R.string.action_merge).performClick()
        assertEquals(spans, vm._chords.value!!.spans.size)
    }

    @Test
    fun clickSoundsThroughTheLoopOnlyWhenSwitchedOnAndNotMuted() {
        start()
        import(file("song.wav"))
        // No click grid is set at first, so the loop plays without a click.
        assertNull(vm.player!!.clickGrid)
        vm.putSetting(KEY_CLICK_THROUGH_LOOP, true)
        assertTrue(vm.player!!.clickGrid != null && vm.player!!.click!!.gain > 0f)
        // A volume of 0 mutes the click through a gain of 0.
        vm.putSetting(KEY_CLICK_VOLUME, 0)
        assertEquals(0f, vm.player!!.click!!.gain)
    }

    private fun openSystemSettings() {
        openDrawer()
        node(R.string.settings_title).performClick()
        node(R.string.settings_tab_system).performClick()
    }

    @Test
    fun darkThemeStaysAfterARestartAndKeepScreenOnShowsItsDialog() {
        start()
        openSystemSettings()
        node(R.string.theme_dark).performClick()
        node(R.string.setting_keep_screen_on).performScrollTo().performClick()
        // The recreate checks that the theme and keep-screen-on come back from the settings.
        rule.activityRule.scenario.recreate()
        waitFor { shows(str(R.string.theme_dark)) }
        node(R.string.theme_dark).assertIsSelected()
        assertEquals(ThemeMode.DARK, readThemeMode(vm._settings.value[KEY_THEME_MODE] as String))
        // The window flag shows that keep-screen-on took effect.
        assertTrue(rule.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        icon(R.string.action_back).performClick()
        icon(R.string.cd_screen_kept_on).performClick()
        node(R.string.keep_awake_title).assertExists()
    }

    @Test
    fun backupRestoresTracksCopiesAndSettingsAndRefusesOtherFiles() {
        start()
        import(file("a.wav"))
        vm.putSetting(KEY_GERMAN_NOTES, true)
        val track = vm.library.tracks.value.single()
        val zip = File(rule.activity.cacheDir, "backup.zip")
        openSystemSettings()
        node(R.string.backup_row_title).performScrollTo().performClick()
        pick(zip)
        waitFor { shows(str(R.string.backup_exported)) }
        vm.delete(listOf(track))
        vm.putSetting(KEY_GERMAN_NOTES, false)
        // Restores twice: first the real backup once the export message shows, then a WAV file
        // once the restored message shows, which has to fail.
        for ((backup, message) in listOf(zip to R.string.backup_exported, file("b.wav") to R.string.backup_restored)) {
            waitFor { shows(str(message)) }
            rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.Dismiss)).performSemanticsAction(SemanticsActions.Dismiss)
            node(R.string.restore_row_title).performScrollTo().performClick()
            waitFor { shows(str(R.string.restore_choose)) }
            node(R.string.restore_choose).performClick()
            pick(backup)
        }
        waitFor { shows(str(R.string.backup_failed)) }
        // The failed restore leaves the restored library and settings in place: the one track, its
        // copy, and German notes on.
        assertEquals(listOf(track.id), vm.library.tracks.value.map { it.id })
        assertTrue(vm.library.fileFor(track).exists())
        assertEquals(true, vm._settings.value[KEY_GERMAN_NOTES])
    }
}

/** Lifecycle keeps the first Application in a static; Robolectric makes a new one for each test. */
object FreshApp : ExternalResource() {
    /**
     * Sets the factory's static _instance to null by reflection before each test.
     */
    override fun before() =
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").run { isAccessible = true; set(null, null) }
}
