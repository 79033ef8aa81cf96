package de.pellato.looper

import android.net.Uri
import android.view.WindowManager
import androidx.compose.ui.geometry.Offset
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
import java.io.File
import kotlin.math.PI
import kotlin.math.sin

/** The jobs as a user does them, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(FreshApp).around(rule)
    private val vm get() = ViewModelProvider(rule.activity)[LooperViewModel::class.java]
    private fun str(id: Int, vararg args: Any) = rule.activity.getString(id, *args)
    private fun node(id: Int, vararg args: Any) = rule.onAllNodesWithText(str(id, *args))[0]
    private fun icon(id: Int) = rule.onNodeWithContentDescription(str(id))
    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun start() {
        waitFor { shows(str(R.string.action_got_it)) }
        node(R.string.action_got_it).performClick()
    }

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
        assertEquals(1500L, tracks[0].durationMs)
    }

    @Test
    fun fileThatIsNoAudioShowsErrorAndLeavesLibraryEmpty() {
        start()
        val junk = File(rule.activity.cacheDir, "notes.wav").apply { writeText("no sound here") }
        node(R.string.drawer_import).performClick()
        pick(junk)
        waitFor { shows(str(R.string.error_cannot_open_file)) }
        assertTrue(vm.library.tracks.value.isEmpty())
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
        rule.onNode(hasSetTextAction()).performTextReplacement("  Intro  ")
        node(R.string.action_save).performClick()
        waitFor { vm.library.tracks.value.any { it.title == "Intro" } }
        rule.onAllNodesWithText("Intro")[0].performTouchInput { longClick() }
        rule.onAllNodesWithText("b")[0].performTouchInput { longClick() }
        rule.onNodeWithText(rule.activity.resources.getQuantityString(R.plurals.selection_count, 2, 2)).assertIsDisplayed()
        icon(R.string.cd_delete_selected).performClick()
        node(R.string.action_delete).performClick()
        waitFor { vm.library.tracks.value.isEmpty() && vm._track.value == null }
    }

    @Test
    fun playLoopsTheRegionMovedByAMarkerAndStopStops() {
        start()
        import(file("loop.wav", 2f))
        rule.onRoot().performTouchInput { swipe(Offset(12f, 130.dp.toPx()), Offset(width * 0.4f, 130.dp.toPx())) }
        rule.waitForIdle()
        val player = vm.player!!
        assertEquals(0.4f, player.start / 88200f, 0.05f)
        node(R.string.play_play).performClick()
        waitFor { vm._playhead.value > vm._region.value.startFrac + 0.05f }
        repeat(10) {
            Thread.sleep(30)
            rule.waitForIdle()
            assertTrue(vm._playhead.value in vm._region.value.startFrac..vm._region.value.endFrac)
        }
        node(R.string.play_stop).performClick()
        assertFalse(player.isPlaying)
        node(R.string.play_play).assertExists()
    }

    @Test
    fun speedStretchesTheRegionForThePlayer() {
        start()
        import(file("slow.wav", 2f))
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.75f) }
        waitFor { vm.stretched && !vm._stretching.value }
        assertEquals(88200 / 0.75f, vm.player!!.frameCount.toFloat(), 100f)
        node(R.string.play_play).performClick()
        waitFor { vm._playhead.value > 0.1f }
        assertTrue(vm._playhead.value <= 1f)
        node(R.string.play_stop).performClick()
    }

    @Test
    fun bpmButtonsAndMenuChangeTheTempoShown() {
        start()
        import(file("beat.wav"))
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
    }
}

/** Lifecycle keeps the first Application in a static; Robolectric makes a new one for each test. */
object FreshApp : ExternalResource() {
    override fun before() =
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").run { isAccessible = true; set(null, null) }
}
