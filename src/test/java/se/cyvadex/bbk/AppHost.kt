package se.cyvadex.bbk

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import se.cyvadex.bbk.agent.MeasurementAgentService
import se.cyvadex.bbk.location.LocationService
import se.cyvadex.bbk.stubs.StandInAgent
import se.cyvadex.bbk.stubs.StandInWeb

/**
 * Plays the host's part for the app under Robolectric: the phone's network (Wi-Fi unless set
 * otherwise), the stand-ins, launching MainActivity and running the services that it asks to
 * start, letting the main looper run as time passes, tapping texts, and reading or drawing the
 * screen. As a rule, it stops the stand-in agents after each test, as when the app's process ends.
 */
class AppHost(private val rule: ComposeTestRule) : TestRule {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val cm: ConnectivityManager get() = app.getSystemService(ConnectivityManager::class.java)!!
    lateinit var scenario: ActivityScenario<MainActivity>
    var locationService: LocationService? = null

    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() {
            network()
            StandInWeb.start()
            try {
                base.evaluate()
            } finally {
                // The app's process ends: its activity and view model go, then the agent.
                if (::scenario.isInitialized) scenario.close()
                StandInAgent.stopAll()
                // A new process starts without the old one's port, location or test mode.
                (AgentPortChannel.port as MutableStateFlow<String?>).value = null
                LocationService::class.java.getDeclaredField("lastKnownLocation").apply { isAccessible = true }.set(null, null)
                TestMode.enabled = false
            }
        }
    }

    /** The phone's network: a connected transport with internet, or none (null). */
    fun network(transport: Int? = NetworkCapabilities.TRANSPORT_WIFI) {
        if (transport == null) {
            shadowOf(cm).setActiveNetworkInfo(null)
            return
        }
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(transport)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** Starts the app as the launcher does and runs the services that it asks for. */
    fun launch(): MainActivity {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        runStartedServices()
        return activity()
    }

    fun activity(): MainActivity {
        lateinit var a: MainActivity
        scenario.onActivity { a = it }
        return a
    }

    fun runStartedServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            when (intent.component?.className) {
                MeasurementAgentService::class.java.name ->
                    Robolectric.buildService(MeasurementAgentService::class.java, intent).create().startCommand(0, 1)
                LocationService::class.java.name -> locationService =
                    Robolectric.buildService(LocationService::class.java, intent).create().startCommand(0, 1).get()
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

    fun untilShown(text: String, timeoutMs: Long = 20_000) = until(timeoutMs) { shows(text) }

    fun shows(text: String) = texts().any { text in it }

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
        val target = (hasText(text) or hasContentDescription(text)) and hasClickAction()
        // Lazy lists compose only what is on screen: scroll the node into view first.
        if (rule.onAllNodes(target).fetchSemanticsNodes().isEmpty()) {
            val lists = rule.onAllNodes(hasScrollToNodeAction())
            repeat(lists.fetchSemanticsNodes().size) { runCatching { lists[it].performScrollToNode(target) } }
        }
        check(rule.onAllNodes(target).fetchSemanticsNodes().isNotEmpty()) { "no '$text' to tap; the screen shows ${texts()}" }
        runCatching { rule.onAllNodes(target).onFirst().performScrollTo() }
        rule.onAllNodes(target).onFirst().performClick()
        runStartedServices()
        pass(100)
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
            val main = activity().window.decorView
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
