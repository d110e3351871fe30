package se.cyvadex.bbk

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import se.cyvadex.bbk.agent.MeasurementAgentService
import se.cyvadex.bbk.location.LocationService

typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/**
 * Plays the host's part for the app under Robolectric: runs the services that the app asked to
 * start, lets the main looper run as time passes, taps texts, and reads or draws the screen.
 */
class AppHost(private val rule: AppRule) {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    companion object {
        /** The phone's network: a connected transport (Wi-Fi unless given) with internet, or none. */
        fun network(transport: Int? = NetworkCapabilities.TRANSPORT_WIFI) {
            val cm = ApplicationProvider.getApplicationContext<Application>().getSystemService(ConnectivityManager::class.java)!!
            if (transport == null) {
                shadowOf(cm).setActiveNetworkInfo(null)
                return
            }
            val caps = ShadowNetworkCapabilities.newInstance()
            shadowOf(caps).addTransportType(transport)
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        }

        /** A rule that runs [setup] (by default: Wi-Fi) before the activity starts; order it first. */
        fun before(setup: () -> Unit = { network() }) = TestRule { base, _ ->
            object : Statement() {
                override fun evaluate() {
                    setup()
                    base.evaluate()
                }
            }
        }
    }

    fun runStartedServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            when (intent.component?.className) {
                MeasurementAgentService::class.java.name ->
                    Robolectric.buildService(MeasurementAgentService::class.java, intent).create().startCommand(0, 1)
                LocationService::class.java.name ->
                    Robolectric.buildService(LocationService::class.java, intent).create().startCommand(0, 1)
            }
        }
    }

    /** Lets [ms] of time pass on the main looper (and on the wall clock, for the other threads). */
    fun pass(ms: Long) {
        repeat((ms / 50).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
        rule.waitForIdle()
    }

    /** Runs until [condition] holds; fails after [timeoutMs]. */
    fun until(timeoutMs: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out; the screen shows ${texts()}" }
            pass(100)
        }
    }

    fun untilShown(text: String, timeoutMs: Long = 20_000) = until(timeoutMs) { text in texts() }

    /** Runs until the texts on screen stay the same for a second and a half (30 s at most). */
    fun settle() {
        var last = texts()
        var stable = 0L
        val end = System.currentTimeMillis() + 30_000
        while (stable < 1500 && System.currentTimeMillis() < end) {
            pass(250)
            val now = texts()
            stable = if (now == last) stable + 250 else 0
            last = now
        }
    }

    /** Taps the first clickable node that shows [text] or is described by it. */
    fun tap(text: String) {
        rule.onAllNodes((hasText(text) or hasContentDescription(text)) and hasClickAction()).onFirst().performClick()
        runStartedServices()
    }

    /** Every text on every window, in tree order. */
    fun texts(): List<String> {
        val out = ArrayList<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { out.add(it.text) }
            n.config.getOrNull(SemanticsProperties.EditableText)?.let { out.add(it.text) }
            n.children.forEach { walk(it) }
        }
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes(false).forEach { walk(it) }
        return out
    }

    /** Draws every window (dialogs centred over the activity) into a PNG. */
    fun png(file: File) {
        rule.runOnIdle {
            val wmg = Class.forName("android.view.WindowManagerGlobal")
            val global = wmg.getMethod("getInstance").invoke(null)
            @Suppress("UNCHECKED_CAST")
            val names = wmg.getMethod("getViewRootNames").invoke(global) as Array<String>
            val views = names.map { wmg.getMethod("getRootView", String::class.java).invoke(global, it) as View }
            val main = rule.activity.window.decorView
            val bitmap = Bitmap.createBitmap(main.width, main.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            main.draw(canvas)
            views.filter { it !== main && it.width > 0 }.forEach { v ->
                canvas.save()
                canvas.translate((main.width - v.width) / 2f, (main.height - v.height) / 2f)
                v.draw(canvas)
                canvas.restore()
            }
            file.parentFile?.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
