package se.cyvadex.bbk

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import java.io.File
import java.lang.reflect.Proxy
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo
import se.cyvadex.bbk.location.LocationService
import se.cyvadex.bbk.stubs.StandInWeb

/** One test a job of the app, each started as a user starts it, with the stand-ins up. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    /**
     * Order 0 makes the compose rule the outer one, so it is in place before AppHost's statement
     * runs and is still in place during AppHost's cleanup.
     */
    @get:Rule(order = 0)
    val rule = createEmptyComposeRule()

    /**
     * Around each test, the host sets Wi-Fi and starts StandInWeb. Afterwards it closes the
     * scenario, stops the agents and resets the port, the last location and test mode.
     */
    @get:Rule(order = 1)
    val host = AppHost(rule)

    private val seedKey = "5EED5EED5EED5EED5EED"
    /**
     * This is a getter, so each use builds a new store over the same preferences and sees whatever
     * the app has written since.
     */
    private val store get() = MeasurementHistoryStore(host.app.getSharedPreferences("bbk_prefs", 0))
    /**
     * Returns the activity's own view model, since the provider is keyed on the current activity.
     * It needs launch() first, because host.activity() reads the scenario.
     */
    private fun vm() = ViewModelProvider(host.activity())[BbkViewModel::class.java]

    /**
     * Set before launch so the app starts on the ready screen rather than the agreement screen
     * that job02 walks through.
     */
    private fun agreed() = store.setAgreedToTerms()

    /** The agent keeps its meter ID in its config file: as if an earlier run had stored [key]. */
    private fun agentKey(key: String) = File(host.app.filesDir, "agent_config.json").writeText(JSONObject().put("Client.hashkey", key).toString())

    /**
     * The start button alone doesn't prove the agent link is up, so this also waits for the stored
     * meter ID and a non-empty server list.
     */
    private fun ready() {
        host.untilShown("Start measurement")
        host.until { store.loadHashkey() != null && vm().serverOptions.isNotEmpty() }
    }

    /**
     * Waits up to 30 s for the result screen, then for the web answers. It returns the first
     * stored result, which reported() also treats as the latest.
     */
    private fun measure(): BbkViewModel.MeasurementResult {
        host.tap("Start measurement")
        host.untilShown("Measure again", 30_000)
        host.until { reported() }
        return store.load().first()
    }

    /** The web service's answers (measurement ID, then the report) have reached the latest result. */
    private fun reported() = store.load().firstOrNull()?.let { it.measurementId != null && it.operatorInfoMessage != null } == true

    /**
     * onNode fails unless exactly one node on screen accepts text input.
     */
    private fun type(text: String) = rule.onNode(hasSetTextAction()).performTextReplacement(text)

    private fun webGet(path: String) = OkHttpClient().newCall(Request.Builder().url("https://frontend.measure.example$path").build())
        .execute().use { JSONObject(it.body!!.string()) }

    /** The network goes away, and the system tells the app's callbacks. */
    private fun drop() {
        // Taken before host.network(null) clears it, because onLost must be given the network that
        // went away.
        val network = host.cm.activeNetwork!!
        host.network(null)
        // Iterates a copy, so callbacks that unregister while handling onLost don't change the
        // collection being walked.
        shadowOf(host.cm).networkCallbacks.toList().forEach { it.onLost(network) }
    }

    @Test
    fun job01_start_buildsTheGraphAndStartsTheAgent() {
        val activity = host.launch()
        // The listen password is exactly 20 upper-case hex digits.
        assertTrue(activity.settings["listen_pw"]!!.matches(Regex("[0-9A-F]{20}")))
        host.untilShown("Yes, I agree")
        assertEquals(BbkViewModel.AppState.Agreement, vm().appState.value)
        // The agent service ran with the receiver and the settings: its port reached the view model.
        host.until { vm().agentPort.value != null }
    }

    @Test
    fun job02_firstRun_agreementThenReadyThenLocationAsked() {
        val activity = host.launch()
        host.untilShown("Yes, I agree")
        // No permission is asked for before the terms are accepted.
        assertNull(shadowOf(activity).lastRequestedPermission)
        host.tap("Yes, I agree")
        host.untilShown("Start measurement")
        assertTrue(store.getAgreedToTerms())
        // Once the terms are accepted, fine location is the first permission asked for.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
    }

    @Test
    fun job03_agentLink_configurationGivesMeterIdServersAndIsp() {
        agreed()
        host.launch()
        ready()
        val key = store.loadHashkey()!!
        // The agent's config file holds the same meter ID the app stored, so both sides use one
        // identity.
        assertTrue(File(host.app.filesDir, "agent_config.json").readText().contains(key))
        // Three servers from the agent's configuration, in order, followed by the closest-server
        // choice.
        assertEquals(listOf("Stockholm", "Gothenburg", "Stockholm IPv6", "Closest measurement server"), vm().serverOptions.map { it.name })
        host.tap("Menu")
        host.tap("Profile")
        host.untilShown(key)
    }

    @Test
    fun job04_measurement_cellularWarningThenResultSavedAndEnriched() {
        agreed()
        // Cellular is set before launch, so the first start meets the mobile-network warning and
        // needs the extra "Measure" tap.
        host.network(NetworkCapabilities.TRANSPORT_CELLULAR)
        host.launch()
        ready()
        host.tap("Start measurement")
        host.untilShown("Measurement over mobile network")
        host.tap("Measure")
        host.untilShown("Measure again", 30_000)
        host.until { reported() }
        // single() also checks that this one run saved exactly one result.
        val r = store.load().single()
        assertTrue(r.downloadMbps > 0 && r.uploadMbps > 0 && r.latencyMs > 0)
        assertEquals("Stockholm", r.server)
        assertEquals("MOBILE", r.networkType)
        assertEquals("IPv4", r.iptype)
        assertTrue(host.shows(r.measurementId!!))
        assertTrue(host.shows("Your operator sells this line as up to 1000 Mbit/s."))
    }

    @Test
    fun job05_cancelThenMeasureAgain() {
        agreed()
        host.launch()
        ready()
        host.tap("Start measurement")
        // "Download ·" appears only while the download phase runs, so Cancel lands in the middle
        // of a measurement.
        host.untilShown("Download ·")
        host.tap("Cancel")
        host.untilShown("Start measurement")
        // The extra 2 s checks that the cancelled run does not come back later to finish or save a
        // result.
        host.pass(2000)
        assertTrue(host.shows("Start measurement"))
        assertTrue(store.load().isEmpty())
        measure()
        assertEquals(1, store.load().size)
    }

    /** Advanced mode, IPv6 chosen, and the server menu open. */
    private fun openIpv6ServerMenu() {
        agreed()
        store.setAdvancedMode(true)
        host.launch()
        ready()
        // The IPv6 choice is tapped only after support has been detected.
        host.until { vm().supportsIpv6.value }
        host.tap("IPv6")
        host.tap("Stockholm IPv6")
    }

    @Test
    fun job06_failures_taskErrorAndLostNetworkEndOnTheErrorScreen() {
        openIpv6ServerMenu()
        // The closest server has no IPv6 address, so the agent can't reach it over IPv6.
        host.tap("Closest measurement server")
        host.tap("Start measurement")
        // The error screen names the task that failed.
        host.untilShown("The measurement failed (task: latency)")
        host.tap("Try again")
        host.tap("IPv4")
        host.tap("Start measurement")
        host.untilShown("Download ·")
        // The network drops while the download is running.
        drop()
        host.untilShown("The network connection was lost during the measurement")
        host.tap("Try again")
        host.untilShown("Start measurement")
    }

    @Test
    fun job07_noConnection_atStartThenRetryAndRegainDebounced() {
        agreed()
        // The permission lets the LocationService started by launch run, and host.locationService
        // must be set for deliverLocation.
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        host.network(null)
        host.launch()
        deliverLocation(57.7, 11.97)
        host.untilShown("No internet connection")
        // With no network at startup, exactly one startup report waits in the buffer.
        assertEquals(1, StartupReportLogger.getBufferedCount(host.app))
        host.tap("Try again")
        // Try again passes through the detecting state before falling back to no connection.
        host.untilShown("Detecting network...")
        host.untilShown("No internet connection")
        // The system reports the network's capabilities when it comes back.
        host.network()
        host.untilShown("Start measurement")
        // A drop shorter than the debounce keeps the ready screen.
        drop()
        host.pass(1000)
        assertTrue(host.shows("Start measurement"))
        host.network()
        host.pass(3000)
        assertTrue(host.shows("Start measurement"))
        // This time the drop is held until the screen changes, unlike the short drop above.
        drop()
        host.untilShown("No internet connection")
        host.network()
        host.untilShown("Start measurement")
    }

    /**
     * Reads the service's private locationCallback by reflection and feeds it a fused result
     * directly. It needs a launch that ran LocationService.
     */
    private fun deliverLocation(lat: Double, lon: Double) {
        val service = host.locationService!!
        val callback = LocationService::class.java.getDeclaredField("locationCallback").apply { isAccessible = true }.get(service)
        (callback as LocationCallback).onLocationResult(LocationResult.create(listOf(Location("fused").apply {
            latitude = lat
            longitude = lon
        })))
    }

    @Test
    fun job08_connectionDetails_wifiLabelPublicIpIspDnssecIpv6() {
        agreed()
        store.setAdvancedMode(true)
        // SSID and RSSI are set before launch so the connection label can show them as "HomeNet ·
        // -55 dBm".
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setSSID("HomeNet")
        shadowOf(info).setRssi(-55)
        shadowOf(host.app.getSystemService(WifiManager::class.java)).setConnectionInfo(info)
        host.launch()
        ready()
        host.untilShown("Loopback Broadband")
        assertTrue(host.shows("127.0.0.1"))
        assertTrue(host.shows("Wi-Fi · HomeNet · -55 dBm"))
        assertTrue(host.shows("Validating"))
        host.until { vm().supportsIpv6.value }
    }

    @Test
    fun job09_advancedMode_serverPickerByProtocolUsedByTheNextRun() {
        openIpv6ServerMenu()
        // With IPv6 chosen, the menu leaves out Gothenburg but keeps the closest-server choice.
        assertFalse(host.shows("Gothenburg"))
        assertTrue(host.shows("Closest measurement server"))
        // This taps the item inside the open menu; the next run must report it as its server.
        host.tap("Stockholm IPv6")
        assertEquals("Stockholm IPv6", measure().server)
    }

    @Test
    fun job10_evaluation_menusAndRating() {
        agreed()
        host.launch()
        ready()
        measure()
        // The report's subscription list picks fiber at 1000 Mbit/s and the generic Wi-Fi tier.
        host.until { listOf(store.getEvalTypeId(), store.getEvalSpeedId(), store.getEvalWifiId()) == listOf("2", "4", "71") }
        // Opens the connection-type menu, then picks another type, which changes the type and
        // speed IDs and the rating.
        host.tap("Fiber")
        host.tap("Mobile broadband")
        host.untilShown("Approved: 1 · Good: 5 · Max: 42 Mbit/s")
        assertEquals(listOf("1", "11"), listOf(store.getEvalTypeId(), store.getEvalSpeedId()))
        assertTrue(host.shows("good"))
    }

    @Test
    fun job11_history_serverHistoryMergedAndShownInPages() {
        val key = "HISTORY11HISTORY11AB"
        val client = OkHttpClient()
        // Posts 52 reports for this key before launch, two more than the first page of 50 the app
        // fetches.
        repeat(52) { i ->
            val report = JSONObject().put("key", key).put("down", 100.0 + i).put("up", 50.0).put("latency", 5.0).put("server", "Stockholm")
            client.newCall(Request.Builder().url("https://frontend.measure.example/api/report")
                .post(report.toString().toRequestBody("application/json".toMediaType())).build()).execute().close()
        }
        agreed()
        agentKey(key)
        host.launch()
        ready()
        // The first fetch stops at 50 results.
        host.until { store.load().size == 50 }
        host.tap("Menu")
        host.tap("History")
        host.tap("Show more")
        // Show more fetches the remaining two, and the button goes once nothing is left.
        host.until { store.load().size == 52 && !host.shows("Show more") }
        // The last report posted has i = 51, so its download is 100.0 + 51 = 151.0.
        host.tap("Down 151.0 Mbit/s · Up 50.0 Mbit/s · 5 ms")
        host.untilShown("151.0 Mbit/s")
        assertTrue(host.shows("Measurement result"))
    }

    @Test
    fun job12_export_csvAndJsonShared() {
        agreed()
        // The seeded meter ID makes the app load that key's three results.
        agentKey(seedKey)
        host.launch()
        ready()
        host.until { store.load().size == 3 }
        host.tap("Menu")
        host.tap("History")
        host.tap("Download as CSV")
        // The started activity is a share chooser; the share intent itself is carried in
        // EXTRA_INTENT.
        val csv = shadowOf(host.activity()).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("text/csv", csv.type)
        val lines = csv.getStringExtra(Intent.EXTRA_TEXT)!!.lines()
        assertEquals("ID;Date;Download (Mbit/s);Upload (Mbit/s);Latency (ms);Server;ISP", lines[0])
        // Newest first: ID 9003, then semicolon-separated values with two decimals.
        assertTrue(lines[1].startsWith("9003;") && lines[1].endsWith(";912.40;874.10;3.20;Stockholm;Loopback Broadband"))
        host.tap("Download as JSON")
        val json = shadowOf(host.activity()).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val arr = JSONArray(json.getStringExtra(Intent.EXTRA_TEXT))
        // The JSON carries the same three results in descending ID order.
        assertEquals(listOf(9003L, 9002L, 9001L), (0 until 3).map { arr.getJSONObject(it).getLong("id") })
        assertEquals(1765000000L, arr.getJSONObject(0).getLong("ts"))
    }

    @Test
    fun job13_profile_restoreByCodeAndDeleteHistory() {
        agreed()
        host.launch()
        ready()
        val own = store.loadHashkey()!!
        host.tap("Menu")
        host.tap("Profile")
        // Three rejected codes, each with its own message: one too short, the user's own, and a
        // full-length code with no history.
        for ((code, answer) in listOf("abc" to "The code is too short", own to "That is already your code",
            "NOSUCHKEY00000000000" to "No history found for that code")) {
            type(code)
            host.tap("Restore")
            host.untilShown(answer)
        }
        // With the API down, restoring fails with a connection message. Restarting it and tapping
        // Restore again reuses the typed code.
        StandInWeb.stopApi()
        type(seedKey)
        host.tap("Restore")
        host.untilShown("Could not connect. Try again.")
        StandInWeb.start()
        host.tap("Restore")
        host.untilShown("Down 912.4 Mbit/s · Up 874.1 Mbit/s · 3 ms")
        // The restored ID replaces the meter ID in both the store and the agent's config.
        host.until { store.loadHashkey() == seedKey && File(host.app.filesDir, "agent_config.json").readText().contains(seedKey) }
        host.tap("Menu")
        host.tap("Profile")
        host.tap("Delete history")
        host.untilShown("Delete history?")
        host.tap("Delete")
        host.untilShown("Start measurement")
        // Deleting history leaves a new meter ID that is neither null nor the restored one.
        host.until { store.loadHashkey().let { it != null && it != seedKey } }
        assertTrue(store.load().isEmpty())
    }

    @Test
    fun job14_settings_appearanceLanguageWarningTestMode() {
        agreed()
        host.launch()
        ready()
        host.tap("Menu")
        host.tap("Settings")
        host.tap("Dark")
        assertEquals("dark", store.getAppearanceMode())
        assertEquals("dark", vm().appearanceMode.value)
        // Tapping turns off the cellular warning, which is on by default.
        host.tap("Warn before measuring on cellular")
        assertFalse(store.getWarnOnCellular())
        // Test mode goes on, then off again with the second tap.
        host.tap("Test mode")
        assertTrue(TestMode.enabled)
        host.tap("Test mode")
        host.tap("Swedish")
        // The language changes at once: the settings title is already translated.
        host.untilShown("Inställningar")
        assertEquals("sv", store.getAppLanguage())
        host.tap("Close")
        host.untilShown("Starta mätning!")
        assertFalse(TestMode.enabled)
    }

    @Test
    fun job15_map_pageLoadedScriptInjectedThenBack() {
        agreed()
        host.launch()
        ready()
        host.tap("Menu")
        host.tap("Map")
        host.untilShown("Map")
        // A depth-first search for the first WebView under the given view.
        fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val web = find(host.activity().window.decorView)!!
        assertEquals("https://speedmap.example/karta/", shadowOf(web).lastLoadedUrl)
        // Robolectric's WebView loads nothing, so the test calls onPageFinished itself; in
        // response, the app injects the legend script.
        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("bbk-map-legend"))
        host.tap("Tillbaka")
        host.untilShown("Start measurement")
    }

    @Test
    fun job16_drawer_opensNavigatesAndCloses() {
        agreed()
        host.launch()
        ready()
        // The drawer starts closed, so its items are not on screen.
        assertFalse(host.shows("Profile"))
        host.tap("Menu")
        assertTrue(host.shows("Profile"))
        host.tap("History")
        host.untilShown("No measurements yet")
        // Navigating from the drawer also closes it.
        assertFalse(host.shows("Profile"))
    }

    @Test
    fun job17_failedUpload_bufferedSentWithNextReportThenCleared() {
        agreed()
        host.launch()
        ready()
        val key = store.loadHashkey()!!
        // With the API stopped, the report upload fails, but the measurement still finishes and
        // one report is buffered.
        StandInWeb.stopApi()
        host.tap("Start measurement")
        host.untilShown("Measure again", 30_000)
        host.until { StartupReportLogger.getBufferedCount(host.app) == 1 }
        StandInWeb.start()
        // Measure again returns to the start screen, and measure() then runs a full measurement
        // from there.
        host.tap("Measure again")
        measure()
        host.until { StartupReportLogger.getBufferedCount(host.app) == 0 }
        // Both the buffered report and the new one reached the server.
        assertEquals(2, webGet("/api/measurements?key=$key&max=50").getJSONArray("measurements").length())
    }

    @Test
    fun job18_location_reachesTheReportAndResult() {
        agreed()
        // Started before the permission is granted (a sticky restart), the fused provider refuses;
        // started again once it is granted, the same service asks for updates.
        val early = Robolectric.buildService(LocationService::class.java).create()
        var requests = 0
        // Replaces fusedClient with a proxy that throws SecurityException while the permission is
        // missing and counts requests once it is granted. Every method returns null.
        LocationService::class.java.getDeclaredField("fusedClient").apply { isAccessible = true }.set(early.get(),
            Proxy.newProxyInstance(javaClass.classLoader, arrayOf(FusedLocationProviderClient::class.java)) { _, method, _ ->
                if (method.name == "requestLocationUpdates") {
                    if (host.app.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) throw SecurityException("not granted")
                    requests++
                }
                null
            })
        // The first start, without the permission, makes the proxy throw.
        early.startCommand(0, 1)
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        early.startCommand(0, 2)
        // Only the start made after the grant asked for updates.
        assertEquals(1, requests)
        early.destroy()
        host.launch()
        ready()
        // This location must reach the saved result, within 1e-9 degrees.
        deliverLocation(59.3293, 18.0686)
        measure()
        host.until { store.load().first().lat != null }
        assertEquals(59.3293, store.load().first().lat!!, 1e-9)
        assertEquals(18.0686, store.load().first().lon!!, 1e-9)
    }

    @Test
    fun job19_mobileNetworkTypeInLabelAndReport() {
        agreed()
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        // Phone-state permission and LTE data are set before launch so the app can name the mobile
        // generation.
        shadowOf(host.app.getSystemService(TelephonyManager::class.java)).setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE)
        host.network(NetworkCapabilities.TRANSPORT_CELLULAR)
        store.setAdvancedMode(true)
        host.launch()
        ready()
        host.untilShown("Mobile network · 4G")
        host.untilShown("4G (LTE)")
        host.tap("Start measurement")
        host.tap("Measure")
        host.untilShown("Measure again", 30_000)
        // The result stores the raw network type name "LTE".
        host.until { store.load().first().mobnet == "LTE" }
        assertTrue(host.shows("MOBILE · 4G (LTE)"))
    }
}
