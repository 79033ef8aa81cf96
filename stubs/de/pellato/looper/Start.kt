// The start on this host: Robolectric starts MainActivity as a device would. With -Dopen=<file.wav>
// it presses Import and answers the system file picker with that file. It writes the window to
// target/screen.png and prints the texts on screen. Run: mvn -B test -Dtest=Start [-Dopen=file.wav]
package de.pellato.looper

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.*
import androidx.lifecycle.ViewModelProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        rule.waitForIdle()
        System.getProperty("open")?.takeIf { it.isNotEmpty() }?.let { path ->
            val activity = rule.activity
            rule.onAllNodesWithText(activity.getString(R.string.action_got_it)).fetchSemanticsNodes()
                .forEach { _ -> rule.onAllNodesWithText(activity.getString(R.string.action_got_it))[0].performClick() }
            rule.onAllNodesWithText(activity.getString(R.string.drawer_import))[0].performClick()
            answerPicker(activity, Uri.fromFile(File(path).absoluteFile))
            val vm = ViewModelProvider(activity)[LooperViewModel::class.java]
            waitFor { vm._audio.value != null || !vm._decoding.value }
            rule.waitForIdle()
        }
        File("target/screen.png").outputStream().use { drawWindow(rule.activity).compress(Bitmap.CompressFormat.PNG, 100, it) }
        rule.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { root ->
            fun walk(node: androidx.compose.ui.semantics.SemanticsNode) {
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("text: $it") }
                node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("icon: $it") }
                node.children.forEach(::walk)
            }
            walk(root)
        }
    }
}

/** Draws [activity]'s window as the screen shows it. */
fun drawWindow(activity: Activity): Bitmap = activity.window.decorView.let { view ->
    Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
}

/** Answers the newest system picker that [activity] started with [uri], as the user's choice would. */
fun answerPicker(activity: Activity, uri: Uri) {
    val shadow = shadowOf(activity)
    val request = shadow.nextStartedActivityForResult
    shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
}

/**
 * Waits until [condition] holds, running the main looper and its clock along with real time: under
 * Robolectric, work handed to the main thread and delayed work run only then.
 */
fun waitFor(timeoutMs: Long = 20_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    }
}
