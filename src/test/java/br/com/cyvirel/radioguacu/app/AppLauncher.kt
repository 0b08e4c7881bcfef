package br.com.cyvirel.radioguacu.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (not part of the test run): Robolectric is the host that starts
 * MainActivity. Starts the CMS stand-in stubs/cms_stub.py on a free 127.0.0.1 port, points the app
 * at it, waits for the live screen, prints its texts and writes a PNG of it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppLauncher {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        // With port 0 the OS picks a free port. The stub's first stdout line must be its base URL,
        // and readLine blocks until that line arrives.
        val stub = ProcessBuilder("python3", "stubs/cms_stub.py", "0").redirectError(ProcessBuilder.Redirect.INHERIT).start()
        try {
            // Set before the activity launches, so the app reads the stub's address from its first
            // request.
            System.setProperty("radioguacu.api.baseUrl", stub.inputStream.bufferedReader().readLine())
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                compose.waitForText("Programação")
                Thread.sleep(2_000) // lets the images arrive
                compose.waitForIdle()
                // The unmerged tree lists every text node separately, including those merged into
                // cards.
                compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                    .fetchSemanticsNodes().forEach { println(it.config[SemanticsProperties.Text].joinToString(" ")) }
                val png = File("target/live-screen.png").absoluteFile
                scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
                println("Screen: $png")
            }
        } finally {
            // In finally so the python process does not outlive a failed run.
            stub.destroy()
        }
    }
}
