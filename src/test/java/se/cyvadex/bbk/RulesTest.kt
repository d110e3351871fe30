/*
 * Checks, under Robolectric, the rules the app's measurement flow rests on: connection
 * classification, history storage and merging, validation and buffering, report building,
 * view-model event handling, rating and gauge maths, port delivery, permissions and translation.
 * Each test builds real objects on the Robolectric application context and its shared preferences,
 * so what one step writes is read back by later steps of the same test. The network helper swaps
 * the active network's capabilities before any code reads them. View-model tests feed agent
 * messages as JSON strings and drain the main looper after each one, so posted state updates land
 * before the assertions.
 */
package se.cyvadex.bbk

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Looper
import android.telephony.TelephonyManager
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import se.cyvadex.bbk.BbkViewModel.AppState
import se.cyvadex.bbk.BbkViewModel.MeasurementResult
import se.cyvadex.bbk.BbkViewModel.SubscriptionSpeed
import se.cyvadex.bbk.ConnectionModel.EvalProfile
import se.cyvadex.bbk.ui.screens.EvalRating
import se.cyvadex.bbk.ui.screens.evalRating
import se.cyvadex.bbk.ui.screens.speedToAngle

/** The rules that the jobs rest on, related cases grouped. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Every prefs file, system service and permission grant below comes from this context, so
     * state written by one step is visible to the next.
     */
    private val app: android.app.Application = ApplicationProvider.getApplicationContext()
    /**
     * The default name is the file each MeasurementHistoryStore here is given; the tests also
     * write BredbandskollnPrefs directly to plant buffered entries and the last log time.
     */
    private fun prefs(name: String = "bbk_prefs") = app.getSharedPreferences(name, Context.MODE_PRIVATE)

    /**
     * Makes the active network report one transport plus the internet capability; call it before
     * building whatever reads the connectivity manager.
     */
    private fun network(transport: Int) {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(transport)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // The capabilities are attached to the network that is already active, so a later call
        // replaces the transport rather than adding a second network.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    @Test
    fun connectionModel_rankingKindsLabelsProtocolAndProfile() {
        // sortedByDescending is stable, so the expected order pins ranks only up to ties: NR ahead
        // of the NRNSA name, WCDMA ahead of TD_SCDMA and GSM ahead of CDMA may be equal ranks kept
        // in input order, while the unknown Foo sorts last.
        val ranked = listOf("GSM", "NR", "Foo", "WCDMA", "LTE", "CTRadioAccessTechnologyNRNSA", "TD_SCDMA", "CDMA")
            .sortedByDescending { ConnectionModel.generationRank(it) }
        assertEquals(listOf("NR", "CTRadioAccessTechnologyNRNSA", "LTE", "WCDMA", "TD_SCDMA", "GSM", "CDMA", "Foo"), ranked)
        // An empty technology string has no generation at all, not a lowest one.
        assertNull(ConnectionModel.generation(""))
        // kind() checks cellular first, iconToken() Wi-Fi first.
        assertEquals(ConnectionKind.CELLULAR, ConnectionModel.kind("MOBILE_WIFI"))
        assertEquals("wifi", ConnectionModel.iconToken("MOBILE_WIFI"))
        // Unrecognised and null tokens both fall back to OFFLINE instead of failing.
        assertEquals(ConnectionKind.OFFLINE, ConnectionModel.kind("UNKNOWN"))
        assertEquals(ConnectionKind.OFFLINE, ConnectionModel.kind(null))
        // Every kind's own report token maps back to that kind, so a new kind with a clashing
        // token fails here.
        for (k in ConnectionKind.values()) assertEquals(k, ConnectionModel.kind(k.reportToken))
        assertEquals("cable.connector", ConnectionModel.iconToken("wired"))
        // An unknown kind gets null, not a default icon.
        assertNull(ConnectionModel.iconToken("satellite"))
        // For Wi-Fi and Ethernet the transport alone decides, even with LTE given; mobile needs a
        // known tech (LTE gives 4G, Foo gives null); and a null transport gives null.
        assertEquals(listOf("WiFi", "Ethernet", "4G", null, null),
            listOf(ConnectionModel.shortLabel("wlan", null), ConnectionModel.shortLabel("ETHERNET", "LTE"),
                ConnectionModel.shortLabel("MOBILE", "LTE"), ConnectionModel.shortLabel("MOBILE", "Foo"), ConnectionModel.shortLabel(null, "LTE")))
        // The CTRadioAccessTechnology prefix is dropped and the generation is put in front,
        // unknown names pass through, and null becomes an empty string.
        assertEquals(listOf("4G (LTE)", "Foo", ""), listOf(ConnectionModel.friendlyRadioTech("CTRadioAccessTechnologyLTE"),
            ConnectionModel.friendlyRadioTech("Foo"), ConnectionModel.friendlyRadioTech(null)))
        // ipv6 survives only when the second argument is true; ipv4 stays ipv4 either way.
        assertEquals(listOf("ipv4", "ipv6", "ipv4"), listOf(ConnectionModel.effectiveProtocol("ipv6", false),
            ConnectionModel.effectiveProtocol("ipv6", true), ConnectionModel.effectiveProtocol("ipv4", true)))
        // Only kind and tech vary across the three profile checks; the other fields are held
        // fixed.
        fun info(kind: ConnectionKind, tech: String?) = ConnectionInfo(kind, tech, true, false, null, null, null)
        // Cellular gives a Mobile profile with the generation label (NR to 5G), Wi-Fi gives Wifi,
        // and any other kind, OFFLINE included, falls to FixedLine.
        assertEquals(EvalProfile.Mobile("5G"), ConnectionModel.evalProfile(info(ConnectionKind.CELLULAR, "NR")))
        assertEquals(EvalProfile.Wifi, ConnectionModel.evalProfile(info(ConnectionKind.WIFI, null)))
        assertEquals(EvalProfile.FixedLine, ConnectionModel.evalProfile(info(ConnectionKind.OFFLINE, null)))
    }

    @Test
    fun connectionInfo_labelsAndBestRadioTechTies() {
        // The blank fifth field is left out of the label while SSID and signal are joined with
        // middle dots, and the LTE in the list is ignored for Wi-Fi.
        val wifi = ConnectionModel.resolve(ConnectionSignals(ConnectionKind.WIFI, listOf("LTE"), true, true, " ", "home", -60))
        assertEquals("Wi-Fi · home · -60 dBm", wifi.displayLabel)
        assertNull(wifi.radioTech)
        // For cellular the best listed tech wins (LTE over HSPA), and the Wi-Fi fields are
        // dropped, so the SSID passed in is not kept.
        val mobile = ConnectionModel.resolve(ConnectionSignals(ConnectionKind.CELLULAR, listOf("HSPA", "LTE", "LTE"), true, false, "Wi-Fi 6", "home", -60))
        assertEquals("LTE", mobile.radioTech)
        assertNull(mobile.wifiSSID)
        // The lambda swaps only the kind name; the 4G that follows comes from the LTE tech.
        assertEquals("Mobilnät · 4G", mobile.localizedDisplayLabel { if (it == "Mobile network") "Mobilnät" else it })
        // Ethernet has no tech, SSID or signal to append, so its label is the name alone.
        assertEquals("Ethernet", ConnectionModel.resolve(ConnectionSignals(ConnectionKind.WIRED_ETHERNET, emptyList(), true, false)).displayLabel)
        // On a tie the first wins; an empty list has none.
        assertEquals("UMTS", ConnectionInfo.bestRadioTech(listOf("UMTS", "HSDPA")))
        assertNull(ConnectionInfo.bestRadioTech(emptyList()))
    }

    /**
     * Only id, timestamp and download are set; every other field keeps its default.
     */
    private fun result(id: String?, ts: Long?, down: Float = 1f) = MeasurementResult(downloadMbps = down, measurementId = id, timestamp = ts)

    @Test
    fun historyStore_orderCapReplaceMergeAndUnreadableJson() {
        val store = MeasurementHistoryStore(prefs())
        // On an empty history replaceLatest simply adds the entry.
        store.replaceLatest(result("1", 1000))
        store.save(result("2", 2000))
        // The history is newest first, so 2 comes before 1.
        assertEquals(listOf("2", "1"), store.load().map { it.measurementId })
        // replaceLatest swaps out the newest entry instead of adding one: 2 becomes 3, and the
        // list stays two long.
        store.replaceLatest(result("3", 3000))
        assertEquals(listOf("3", "1"), store.load().map { it.measurementId })
        // Server entries: a known id, a repeat, bad ids and a newer one; ts is in seconds.
        store.mergeFromServer(JSONArray("""[{"id":1,"ts":9},{"id":7,"ts":2,"down":5.5},{"id":7,"ts":2},{"id":-3},{"id":"x"},{"ts":4},
            {"id":8,"ts":4,"isp":""}]"""))
        // Trace: id 1 is already stored and its server copy is ignored; the repeated 7 is added
        // once; -3, "x" and the entry without an id are dropped; and the rest sort by time: 8 (4
        // s, so 4000 ms), 3 (3000), 7 (2000), 1 (1000).
        val merged = store.load()
        assertEquals(listOf("8", "3", "7", "1"), merged.map { it.measurementId })
        // The duplicate 7 keeps the first copy's down of 5.5, and server seconds become
        // milliseconds: ts 2 is stored as 2000.
        assertEquals(5.5f, merged[2].downloadMbps)
        assertEquals(2000L, merged[2].timestamp)
        // An empty isp string from the server is stored as null.
        assertNull(merged[0].isp)
        // Adding 2001 more entries (ts 1 to 2001) goes past the cap; exactly 2000 are kept, and id
        // 2101, with the largest ts, comes first.
        store.mergeFromServer(JSONArray((1..2001).map { JSONObject().put("id", 100 + it).put("ts", it) }))
        assertEquals(2000, store.load().size)
        assertEquals("2101", store.load().first().measurementId)
        // Unparseable JSON under the history key makes load() return an empty list instead of
        // throwing.
        prefs().edit().putString("measurement_history", "[{]").commit()
        assertTrue(store.load().isEmpty())
        store.clearHistory()
        assertNull(store.loadHashkey())
    }

    @Test
    fun validatorAndStartupLogger_typesThrottleAndBuffer() {
        fun type(json: String) = MeasurementValidator.validate(JSONObject(json))
        // Without a timestamp the type is UNKNOWN whatever else is present.
        assertEquals(MeasurementValidator.MeasurementType.UNKNOWN, type("""{"t":1}"""))
        assertEquals(MeasurementValidator.MeasurementType.NO_CONNECTIVITY, type("""{"timestamp":1,"measurement_type":"no_connectivity","lat":1,"lon":2}"""))
        // no_connectivity needs both lat and lon; lat alone gives UNKNOWN.
        assertEquals(MeasurementValidator.MeasurementType.UNKNOWN, type("""{"timestamp":1,"measurement_type":"no_connectivity","lat":1}"""))
        // upload_failed counts as completed; an unrecognised type is UNKNOWN even with t present;
        // with no type at all, timestamp plus t is enough.
        assertEquals(MeasurementValidator.MeasurementType.COMPLETED_MEASUREMENT, type("""{"timestamp":1,"measurement_type":"upload_failed"}"""))
        assertEquals(MeasurementValidator.MeasurementType.UNKNOWN, type("""{"timestamp":1,"measurement_type":"other","t":1}"""))
        assertEquals(MeasurementValidator.MeasurementType.COMPLETED_MEASUREMENT, type("""{"timestamp":1,"t":1}"""))
        // The number 5 and the entry without a timestamp are dropped, leaving one.
        assertEquals(1, MeasurementValidator.filterValid(JSONArray("""[{"timestamp":1,"t":1},5,{"t":1}]""")).size)

        // With no location nothing is logged and the call returns false.
        assertFalse(StartupReportLogger.logNoConnectionReportIfNeeded(app, null))
        val loc = Location("test").apply { latitude = 59.0; longitude = 18.0 }
        // The first report with a location is logged, and an immediate second one is throttled.
        assertTrue(StartupReportLogger.logNoConnectionReportIfNeeded(app, loc))
        assertFalse(StartupReportLogger.logNoConnectionReportIfNeeded(app, loc))
        // Backdating the last log time by five minutes reopens the throttle; this shows five
        // minutes is enough, not where the limit lies.
        prefs("BredbandskollnPrefs").edit().putLong("lastLocationLogTime", System.currentTimeMillis() - 5 * 60 * 1000L).commit()
        assertTrue(StartupReportLogger.logNoConnectionReportIfNeeded(app, loc))
        // A failed measurement without a timestamp is refused; a valid one joins the buffer.
        assertFalse(StartupReportLogger.saveFailedMeasurement(app, JSONObject("""{"t":1}""")))
        assertTrue(StartupReportLogger.saveFailedMeasurement(app, JSONObject("""{"timestamp":1,"t":1}""")))
        // The buffer holds the two location reports and the measurement, oldest first: entry 0 has
        // lat as the string "59.0", and entry 2 was stamped with the schema version.
        val buffered = JSONArray(StartupReportLogger.getBufferedMeasurements(app))
        assertEquals(3, StartupReportLogger.getBufferedCount(app))
        assertEquals("59.0", buffered.getJSONObject(0).getString("lat"))
        assertEquals(MeasurementValidator.SCHEMA_VERSION, buffered.getJSONObject(2).getInt(MeasurementValidator.SCHEMA_KEY))
        StartupReportLogger.clearBuffered(app)
        assertEquals(0, StartupReportLogger.getBufferedCount(app))
    }

    @Test
    fun deviceDataCollector_reportFieldsByKindAndBufferedFiltering() {
        // The permission and the NR data type are set so that cellular reports can carry NR as
        // mobnet.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        val tm = app.getSystemService(TelephonyManager::class.java)!!
        shadowOf(tm).setDataNetworkType(TelephonyManager.NETWORK_TYPE_NR)
        val collector = DeviceDataCollector(NetworkMonitor(app), DeviceInformation(tm))
        network(NetworkCapabilities.TRANSPORT_WIFI)
        // On Wi-Fi with no location and an empty buffer, mobnet, lat, lon and buffered are all
        // absent.
        val wifi = collector.buildSaveReportArgs(null, app)
        assertEquals("WIFI", wifi.getString("network"))
        assertFalse(wifi.has("mobnet") || wifi.has("lat") || wifi.has("buffered"))
        network(NetworkCapabilities.TRANSPORT_CELLULAR)
        val loc = Location("test").apply { latitude = 1.5; longitude = 2.5 }
        // On cellular, mobnet comes from the telephony type (NR), and lat and lon are written as
        // strings.
        val mobile = collector.buildSaveReportArgs(loc, app)
        assertEquals(listOf("MOBILE", "NR", "1.5", "2.5"), listOf("network", "mobnet", "lat", "lon").map { mobile.getString(it) })
        assertEquals("MOBILE", collector.buildNetDataJson().getString("network"))
        // Without DeviceInformation, mobnet is still present, as UNKNOWN.
        assertEquals("UNKNOWN", DeviceDataCollector(NetworkMonitor(app), null).buildSaveReportArgs(null, app).getString("mobnet"))
        // Only entries the validator accepts go out; with none valid the key is left out.
        StartupReportLogger.saveFailedMeasurement(app, JSONObject("""{"timestamp":1,"t":1,"down":3}"""))
        // An entry with no timestamp is slipped straight into the stored buffer so the report has
        // to filter it; only the down-3 entry goes out.
        prefs("BredbandskollnPrefs").edit().putString("bufferedMeasurements",
            JSONArray(StartupReportLogger.getBufferedMeasurements(app)).put(JSONObject("""{"t":2}""")).toString()).commit()
        val sent = JSONArray(collector.buildSaveReportArgs(null, app).getString("buffered"))
        assertEquals(1, sent.length())
        assertEquals(3, sent.getJSONObject(0).getInt("down"))
        // A buffer holding only invalid entries leaves out the buffered key entirely.
        prefs("BredbandskollnPrefs").edit().putString("bufferedMeasurements", """[{"t":2}]""").commit()
        assertFalse(collector.buildSaveReportArgs(null, app).has("buffered"))
    }

    /**
     * Real collaborators on Wi-Fi; the model's history store uses the same default prefs file as
     * each test's own store, so the test sees what the model writes.
     */
    private fun viewModel(): BbkViewModel {
        network(NetworkCapabilities.TRANSPORT_WIFI)
        val tm = app.getSystemService(TelephonyManager::class.java)!!
        val monitor = NetworkMonitor(app)
        val info = DeviceInformation(tm)
        return BbkViewModel(app, Settings(app.resources, app.filesDir.path), monitor, DeviceDataCollector(monitor, info), info,
            AgentWebSocketClient(), MeasurementHistoryStore(prefs()))
    }

    /**
     * Drains the main looper after handling, so anything the model posts there has run before the
     * next assertion.
     */
    private fun BbkViewModel.event(name: String, args: String) {
        handleAgentMessage("""{"event":"$name","args":$args}""")
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The second server has an empty name, which brings out the fallbacks to its URL and ticket
     * prefix.
     */
    private val servers = """[{"url":"https://stho.example","name":"Stockholm","type":"ipv4"},{"url":"https://gbg1.example","name":"","type":"ipv4"}]"""

    @Test
    fun viewModel_configurationKeysAndServerFallback() {
        val vm = viewModel()
        val store = MeasurementHistoryStore(prefs())
        // An empty hashkey is skipped, and userKey is stored ahead of key.
        vm.event("configuration", """{"hashkey":"","userKey":"USERKEY","key":"KEY"}""")
        assertEquals("USERKEY", store.loadHashkey())
        // No servers, no serverUrl and no mserver: there is nothing to measure against.
        vm.startMeasurement()
        assertEquals(AppState.Error("Could not fetch measurement server. Try again."), vm.appState.value)
        // A later configuration with only key replaces the stored id, and mserver alone is enough
        // for startMeasurement to reach Running.
        vm.event("configuration", """{"key":"KEY","mserver":"https://m.example"}""")
        assertEquals("KEY", store.loadHashkey())
        vm.startMeasurement()
        assertTrue(vm.appState.value is AppState.Running)
        // An option takes the server's name, or its URL when the name is empty.
        vm.event("agentReady", """{"servers":$servers}""")
        assertEquals(listOf("Stockholm", "https://gbg1.example"), vm.serverOptions.map { it.name })
    }

    @Test
    fun viewModel_progressResultOnceReportAndTicket() {
        val vm = viewModel()
        val store = MeasurementHistoryStore(prefs())
        vm.event("configuration", """{"hashkey":"K","servers":$servers}""")
        // Progress before startMeasurement is ignored; the state stays at Agreement.
        vm.event("taskProgress", """{"task":"download","progress":0.6,"result":80}""")
        assertEquals(AppState.Agreement, vm.appState.value)
        vm.startMeasurement()
        // Download at 0.6 gives 30 percent, so download is worth 50; upload at 0.4 then gives 70,
        // which is download's full 50 plus 0.4 of 50.
        vm.event("taskProgress", """{"task":"download","progress":0.6,"result":80}""")
        assertEquals(30f, (vm.appState.value as AppState.Running).progress.percentComplete, 0.001f)
        vm.event("taskProgress", """{"task":"upload","progress":0.4,"result":20}""")
        assertEquals(70f, (vm.appState.value as AppState.Running).progress.percentComplete, 0.001f)
        // Latency progress leaves the figure at 70, so latency adds nothing to the percentage.
        vm.event("taskProgress", """{"task":"latency","progress":1}""")
        assertEquals(70f, (vm.appState.value as AppState.Running).progress.percentComplete, 0.001f)
        vm.event("setInfo", """{"ticket":"gbg1-9","totBytesSent":1000,"totBytesReceived":2345678}""")
        // Each completion records its result; after global the state is Result with latency 12,
        // download 90 and upload 40.
        vm.event("taskComplete", """{"task":"latency","result":12}""")
        vm.event("taskComplete", """{"task":"download","result":90}""")
        vm.event("taskComplete", """{"task":"upload","result":40}""")
        vm.event("taskComplete", """{"task":"global"}""")
        // After four completions the history holds exactly one entry.
        assertEquals(1, store.load().size)
        val r = (vm.appState.value as AppState.Result).data
        assertEquals(listOf(12f, 90f, 40f), listOf(r.latencyMs, r.downloadMbps, r.uploadMbps))
        // The ticket's prefix names the first server whose URL holds it; that one has no name.
        assertEquals("gbg1", r.server)
        // The report enriches the saved entry: an address containing colons is marked IPv6,
        // network, mobnet and the subscription message are copied, and the string "59.5" becomes
        // the number 59.5.
        vm.event("report", """{"ip":"2001:db8::1","network":"MOBILE","mobnet":"LTE","lat":"59.5",
            "subscription":{"status":1,"ispInfoMessage":"info"}}""")
        val enriched = store.load().single()
        assertEquals(listOf("IPv6", "MOBILE", "LTE", "info"), listOf(enriched.iptype, enriched.networkType, enriched.mobnet, enriched.operatorInfoMessage))
        assertEquals(59.5, enriched.lat!!, 0.0)
        // After a reset, completing latency, download and upload without global still saves a new
        // newest entry, and ticket stho-1 resolves to the named server Stockholm.
        vm.resetToReady()
        vm.event("setInfo", """{"ticket":"stho-1"}""")
        vm.event("taskComplete", """{"task":"latency"}""")
        vm.event("taskComplete", """{"task":"download"}""")
        vm.event("taskComplete", """{"task":"upload"}""")
        assertEquals("Stockholm", store.load().first().server)
    }

    @Test
    fun viewModel_taskErrorMessageOrder() {
        val vm = viewModel()
        // errMsg wins over error; with neither, the message names the task.
        vm.event("taskError", """{"task":"upload","errMsg":"E1","error":"E2"}""")
        assertEquals(AppState.Error("E1"), vm.appState.value)
        vm.event("taskError", """{"task":"upload","error":"E2"}""")
        assertEquals(AppState.Error("E2"), vm.appState.value)
        vm.event("taskError", """{"task":"upload"}""")
        assertEquals(AppState.Error("The measurement failed (task: upload)"), vm.appState.value)
        // Sent directly because this message has no args, which the helper always adds; the task
        // then reads unknown.
        vm.handleAgentMessage("""{"event":"taskError"}""")
        assertEquals(AppState.Error("The measurement failed (task: unknown)"), vm.appState.value)
    }

    @Test
    fun viewModel_evaluationDefaultsForMobileFiberAndWifi() {
        // The path is relative, so this read depends on the directory the tests run from.
        val subscriptions = java.io.File("stubs/web/seed.json").readText().let { JSONObject(it).getJSONArray("subscription_info") }
        val store = MeasurementHistoryStore(prefs())
        // A fresh view model per report; the function returns the evaluation type, speed tier and
        // Wi-Fi option it stored as defaults.
        fun defaults(network: String, mobnet: String): List<String> {
            viewModel().event("report", """{"network":"$network","mobnet":"$mobnet","subscription_info":$subscriptions}""")
            return listOf(store.getEvalTypeId(), store.getEvalSpeedId(), store.getEvalWifiId())
        }
        // Mobile picks type 1 and a tier by tech (13 for NR, 11 for HSPA) with Wi-Fi option wired;
        // Wi-Fi picks type 2, tier 4 and option 71; Ethernet picks the same type and tier but
        // wired.
        assertEquals(listOf("1", "13", "wired"), defaults("MOBILE", "NR"))
        assertEquals(listOf("1", "11", "wired"), defaults("MOBILE", "HSPA"))
        assertEquals(listOf("2", "4", "71"), defaults("WIFI", ""))
        assertEquals(listOf("2", "4", "wired"), defaults("ETHERNET", ""))
        // Changing the type resets the speed to the type's first tier.
        viewModel().apply {
            event("report", """{"network":"WIFI","subscription_info":$subscriptions}""")
            // Switching from Wi-Fi's default type 2 to type 1 moves the speed from 4 to 11.
            setEvalTypeId("1")
        }
        assertEquals("11", store.getEvalSpeedId())
    }

    @Test
    fun ratingAndGauge_thresholdsAndClamps() {
        // The thresholds are kbit/s strings: 600000 for acceptable and 900000 for good, so 900
        // Mbit/s rates GOOD, 899.9 and 600 ACCEPTABLE, and 599 POOR.
        val tier = SubscriptionSpeed("4", "1000 Mbit/s", "1000", "600000", "900000", "1000000")
        assertEquals(listOf(EvalRating.GOOD, EvalRating.ACCEPTABLE, EvalRating.ACCEPTABLE, EvalRating.POOR),
            listOf(900f, 899.9f, 600f, 599f).map { evalRating(it, tier) })
        // When the thresholds cannot be parsed, even 0 Mbit/s rates GOOD.
        assertEquals(EvalRating.GOOD, evalRating(0f, SubscriptionSpeed("x", "", "", "", "n/a", "")))
        // The angle is 0 for negative, zero and 0.05 Mbit/s, 133 at 10 Mbit/s (half of the
        // maximum) and clamped at 266 for 5000.
        assertEquals(listOf(0f, 0f, 0f, 266f), listOf(-1f, 0f, 0.05f, 5000f).map { speedToAngle(it) })
        assertEquals(133f, speedToAngle(10f), 0.01f)
    }

    @Test
    fun agentPortReceiver_onlyAnOkWithAPortIsDelivered() {
        val ports = ArrayList<String>()
        val receiver = AgentPortReceiver { ports.add(it) }
        // Only an OK code with a port string reaches the callback: the failure code, the empty
        // bundle and the null bundle are all dropped.
        receiver.send(AgentPortReceiver.RESULT_CODE_FAILED, Bundle().apply { putString("port", "1") })
        receiver.send(AgentPortReceiver.RESULT_CODE_OK, Bundle())
        receiver.send(AgentPortReceiver.RESULT_CODE_OK, null)
        receiver.send(AgentPortReceiver.RESULT_CODE_OK, Bundle().apply { putString("port", "4711") })
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("4711"), ports)
    }

    @Test
    fun permissionHelper_checksAndRequestCallbacks() {
        val outcomes = ArrayList<String>()
        // The helper is created on an activity that has not started yet; then the activity is
        // started, location is requested, and the given result comes back through the deprecated
        // callback.
        fun answer(result: Int): PermissionHelper {
            val controller = Robolectric.buildActivity(ComponentActivity::class.java)
            val activity = controller.get()
            val helper = PermissionHelper(activity)
            controller.setup()
            helper.requestLocation(onGranted = { outcomes.add("granted") }, onDenied = { outcomes.add("denied") })
            val request = shadowOf(activity).lastRequestedPermission
            // The request is for the single LOCATION permission and nothing else.
            assertEquals(PermissionHelper.LOCATION, request.requestedPermissions.single())
            @Suppress("DEPRECATION")
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
            return helper
        }
        answer(PackageManager.PERMISSION_DENIED)
        val helper = answer(PackageManager.PERMISSION_GRANTED)
        // The denied answer and then the granted one fire the matching callbacks, in that order.
        assertEquals(listOf("denied", "granted"), outcomes)
        // The checks read the application's actual grants, not the answered request, so both stay
        // false until they are granted on the application.
        assertFalse(helper.isLocationGranted() || helper.isPhoneStateGranted())
        shadowOf(app).grantPermissions(PermissionHelper.LOCATION, PermissionHelper.PHONE_STATE)
        assertTrue(helper.isLocationGranted() && helper.isPhoneStateGranted())
    }

    @Test
    fun l10n_fallbackAndFormat() {
        // L10n.language is global state, so the finally block restores English for the other
        // tests.
        try {
            L10n.language = "sv"
            assertEquals("Avbryt", L10n.tr("Cancel"))
            // A key missing from the Swedish table comes back unchanged.
            assertEquals("Not in the table", L10n.tr("Not in the table"))
            // The arguments are filled in after translation, in order.
            assertEquals("Godkänt: 1 · Bra: 2 · Max: 3 Mbit/s", L10n.tr("Approved: %s · Good: %s · Max: %s Mbit/s", "1", "2", "3"))
            L10n.language = "en"
            assertEquals("Cancel", L10n.tr("Cancel"))
            assertEquals("The measurement failed (task: x)", L10n.tr("The measurement failed (task: %s)", "x"))
        } finally {
            L10n.language = "en"
        }
    }
}
