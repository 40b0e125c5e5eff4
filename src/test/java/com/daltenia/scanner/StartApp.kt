package com.daltenia.scanner

import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import java.net.Socket
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start (README): the stand-in stream server from stubs/, then MainActivity with the
 * device's part (Device), run for a few seconds; then each tab's texts printed and its screen saved
 * to target/screens/. Not a test: Surefire's default names leave it out; `mvn test -Pstart` runs it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@OptIn(ExperimentalTestApi::class)
class StartApp {
    @get:Rule(order = 0) val device = Device { Prefs.DEFAULT_SERVER }
    // Effects resume on the main thread, as on a device, not on the thread that ends their I/O.
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    /** Main looper time with Compose's frames alongside, which the screens' effects resume on. */
    private fun run(ms: Long) = repeat((ms / 50).toInt()) { runLooper(50); compose.mainClock.advanceTimeByFrame() }

    @Test
    fun start() {
        run(5_000)
        for (tab in listOf("Live", "History", "Codes", "Settings")) {
            compose.onNodeWithText(tab).performClick()
            run(3_000)
            val texts = compose.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true)
                .fetchSemanticsNodes().flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
            println("== $tab: " + texts.joinToString(" | "))
            val shot = compose.runOnUiThread { compose.activity.screen() }
            File("target/screens").mkdirs()
            File("target/screens/$tab.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    companion object {
        private var server: Process? = null

        /** DATA gets the shipped clip under recent recording names, one of them two days back. */
        @BeforeClass @JvmStatic
        fun startServer() {
            val clips = File("stubs/data/clips")
            clips.deleteRecursively(); clips.mkdirs()
            val now = System.currentTimeMillis() / 1000
            for (ago in listOf(600L, 240L, 2 * 86_400L)) File("stubs/data/clip.mp4").copyTo(File(clips, "recording_${now - ago}.mp4"))
            val java = File(System.getProperty("java.home"), "bin/java").path
            server = ProcessBuilder(java, "stubs/StreamServer.java", "stubs/data").redirectErrorStream(true)
                .redirectOutput(File("target/stream-server.log")).start()
            repeat(200) { runCatching { Socket("127.0.0.1", 443).close(); return } ; Thread.sleep(100) }
            error("the stand-in server did not start: see target/stream-server.log")
        }

        @AfterClass @JvmStatic
        fun stopServer() { server?.destroy() }
    }
}
