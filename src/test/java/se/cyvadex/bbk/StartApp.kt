package se.cyvadex.bbk

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

/**
 * The start: launches MainActivity under Robolectric with the stand-ins up, does the host's part
 * and shows the screen (a PNG and its texts), then taps the texts given in -Dtaps (separated by
 * '|') one by one, showing the screen after each. Run: see README.md.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule(order = 0)
    val rule = createEmptyComposeRule()

    @get:Rule(order = 1)
    val host = AppHost(rule)

    @Test
    fun start() {
        if (System.getProperty("log") != null) ShadowLog.stream = System.out
        val out = File(System.getProperty("shots", "target/start"))
        host.launch()
        fun show(name: String) {
            host.settle()
            host.png(File(out, "$name.png"))
            println("== $name (${File(out, "$name.png")}): " + host.texts().joinToString(" | "))
        }
        show("0-start")
        System.getProperty("taps").orEmpty().split('|').filter { it.isNotBlank() }.forEachIndexed { i, text ->
            host.tap(text)
            show("${i + 1}-${text.replace(Regex("[^A-Za-z0-9]+"), "_")}")
        }
    }
}
