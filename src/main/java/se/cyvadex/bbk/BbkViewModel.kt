/*
 * Holds the app's screen state and drives speed measurements through a local agent that it talks
 * to over a WebSocket. On startup it waits for the terms agreement, checks the network and moves
 * from Splash to Ready. When the agent's port arrives it connects, asks for configuration and then
 * receives event frames, which handleAgentMessage routes to one handler per event. A measurement
 * resets the agent and sets pendingMeasurementStart; an agentReady frame without config then calls
 * dispatchPendingStart, which sends startTest. Task completions fill the run accumulators until
 * latency, download and upload are done; the result is then saved, shown, and later enriched by
 * report and measurementInfo frames. Network callbacks keep connection, Wi-Fi and IPv6 details
 * live and debounce a lost network into NoConnection.
 */
package se.cyvadex.bbk

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import se.cyvadex.bbk.location.LocationService
import java.net.InetAddress
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject

/**
 * Central state manager.
 * Manages agent lifecycle, network monitoring, history, app state, and measurement.
 */
class BbkViewModel @Inject constructor(
    application: Application,
    private val settings: Settings,
    private val networkMonitor: NetworkMonitor,
    private val deviceDataCollector: DeviceDataCollector,
    private val deviceInformation: DeviceInformation,
    val agentClient: AgentWebSocketClient,
    internal val historyStore: MeasurementHistoryStore,
) : AndroidViewModel(application) {

    companion object {
        private const val TAG = "BbkViewModel"
    }

    /**
     * Every screen is one of these values, held in _appState. Ready and Running carry the
     * connection-type label shown to the user, and Result and HistoryDetail carry a finished
     * measurement.
     */
    sealed class AppState {
        object Agreement : AppState()
        object Splash : AppState()
        object NoConnection : AppState()
        data class Ready(val connectionType: String) : AppState()
        data class Running(val progress: MeasurementProgress, val connectionType: String? = null) : AppState()
        data class Result(val data: MeasurementResult) : AppState()
        data class HistoryDetail(val data: MeasurementResult) : AppState()
        object AllMeasurements : AppState()
        object Map : AppState()
        data class Profile(val hashkey: String?) : AppState()
        data class Error(val message: String) : AppState()
    }

    /**
     * Outcomes of restoreHistory. InvalidKey and SameKey are decided locally before any I/O is
     * done; the other three come from the restore call.
     */
    sealed class RestoreResult {
        object InvalidKey : RestoreResult()
        object NetworkError : RestoreResult()
        object NotFound : RestoreResult()
        object SameKey : RestoreResult()
        object Success : RestoreResult()
    }

    /**
     * Live progress for the Running screen. percentComplete is the overall percentage, with
     * download mapped to 0–50 and upload to 50–100. completedDownloadMbps carries the final
     * download result while upload runs.
     */
    data class MeasurementProgress(
        val phase: String = "",
        val percentComplete: Float = 0f,
        val speedMbps: Float = 0f,
        val completedDownloadMbps: Float = 0f,
        val latencyMs: Float = 0f,
    )

    /**
     * Built from the run accumulators in buildAndShowResult. Later frames fill fields such as
     * measurementId and rating through copy and replaceLatest.
     */
    data class MeasurementResult(
        val downloadMbps: Float = 0f,
        val uploadMbps: Float = 0f,
        val latencyMs: Float = 0f,
        val isp: String? = null,
        val server: String? = null,
        val networkType: String? = null,
        val mobnet: String? = null,
        val iptype: String? = null,
        val dataUsed: String? = null,
        val timestamp: Long? = null,
        val lat: Double? = null,
        val lon: Double? = null,
        val precise: Boolean? = null,
        val operatorInfoMessage: String? = null,
        val operatorBadInfoMessage: String? = null,
        val measurementId: String? = null,
        val rating: String? = null,
    )

    /**
     * time is the number of seconds since measurementStartTime; one sample is appended for each
     * taskProgress frame of a download or upload task.
     */
    data class SpeedSample(val time: Double, val mbps: Double)

    /**
     * Built from one entry of cachedServers. An empty type matches every protocol in
     * filteredServers.
     */
    data class ServerOption(
        val url: String,
        val name: String,
        val type: String,
    )

    /**
     * One entry of the report's subscription_info array. A type whose name is "wifi" in any case
     * holds the Wi-Fi tiers and is left out whenever a subscription type is chosen.
     */
    data class SubscriptionType(
        val id: String,
        val name: String,
        val displayName: String,
        val categories: List<SubscriptionSpeed>,
    )

    /**
     * All values are kept as the raw strings the agent sent; only acceptable and good are parsed,
     * and only when read.
     */
    data class SubscriptionSpeed(
        val speedId: String,
        val description: String,
        val value: String,
        val acceptable: String,
        val good: String,
        val max: String,
    ) {
        /**
         * Empty or non-numeric text gives 0.0, so "25000" reads as 25000.0 and "" reads as 0.0.
         */
        val acceptableKbps: Double get() = acceptable.toDoubleOrNull() ?: 0.0
        val goodKbps: Double get() = good.toDoubleOrNull() ?: 0.0
    }

    // === State ===

    internal val _appState = MutableStateFlow<AppState>(AppState.Splash)
    /**
     * Read-only view of the current screen; every transition in this class writes _appState.
     */
    val appState: StateFlow<AppState> = _appState

    private val _agentPort = MutableStateFlow<String?>(null)
    val agentPort: StateFlow<String?> = _agentPort

    private val _drawerOpen = MutableStateFlow(false)
    val drawerOpen: StateFlow<Boolean> = _drawerOpen

    internal val _measurementHistory = MutableStateFlow<List<MeasurementResult>>(emptyList())
    val measurementHistory: StateFlow<List<MeasurementResult>> = _measurementHistory

    /**
     * Restored from historyStore at construction. Each setter below writes the store first and
     * then the flow, so the persisted value and the live value agree.
     */
    private val _warnOnCellular = MutableStateFlow(historyStore.getWarnOnCellular())
    val warnOnCellular: StateFlow<Boolean> = _warnOnCellular

    private val _advancedMode = MutableStateFlow(historyStore.getAdvancedMode())
    val advancedMode: StateFlow<Boolean> = _advancedMode

    /**
     * Compared against "ipv6" and against server types. enforceProtocolForCurrentNetwork may
     * rewrite it when the network lacks IPv6.
     */
    internal val _selectedProtocol = MutableStateFlow(historyStore.getSelectedProtocol())
    val selectedProtocol: StateFlow<String> = _selectedProtocol

    /**
     * Null until a server is chosen. It is used for a start only while advanced mode is on;
     * otherwise the configured default server is used.
     */
    private val _selectedServerUrl = MutableStateFlow(historyStore.getSelectedServerUrl())
    val selectedServerUrl: StateFlow<String?> = _selectedServerUrl

    /**
     * Both sample lists are emptied at every startMeasurement, so each chart shows a single run.
     */
    private val _downloadSamples = MutableStateFlow<List<SpeedSample>>(emptyList())
    val downloadSamples: StateFlow<List<SpeedSample>> = _downloadSamples

    private val _uploadSamples = MutableStateFlow<List<SpeedSample>>(emptyList())
    val uploadSamples: StateFlow<List<SpeedSample>> = _uploadSamples

    // === Appearance ===

    private val _appearanceMode = MutableStateFlow(historyStore.getAppearanceMode())
    val appearanceMode: StateFlow<String> = _appearanceMode

    // === Connection info ===

    internal val _publicIP = MutableStateFlow<String?>(null)
    /**
     * Set from the ip field of a report, and cleared when the network is lost or changes type.
     */
    val publicIP: StateFlow<String?> = _publicIP

    internal val _isRefreshingIP = MutableStateFlow(false)
    val isRefreshingIP: StateFlow<Boolean> = _isRefreshingIP

    internal val _ipError = MutableStateFlow<String?>(null)
    val ipError: StateFlow<String?> = _ipError

    internal val _ispName = MutableStateFlow<String?>(null)
    val ispName: StateFlow<String?> = _ispName

    private val _connectionInfo = MutableStateFlow<ConnectionInfo?>(null)
    val connectionInfo: StateFlow<ConnectionInfo?> = _connectionInfo

    private val _dnssecValidating = MutableStateFlow<Boolean?>(null)
    /**
     * Null until the first fetchConnectionInfo has run the resolver check.
     */
    val dnssecValidating: StateFlow<Boolean?> = _dnssecValidating

    internal val _supportsIpv6 = MutableStateFlow(false)
    /**
     * False until refreshIpv6Support has probed. It feeds publishConnection and decides whether
     * IPv6 may stay selected.
     */
    val supportsIpv6: StateFlow<Boolean> = _supportsIpv6

    /**
     * The mobile radio technology ("LTE"/"5G"/…) reported by the agent.
     * Null when the agent hasn't reported one (e.g. on Wi-Fi).
     */
    internal val _liveMobnet = MutableStateFlow<String?>(null)
    val liveMobnet: StateFlow<String?> = _liveMobnet

    /** Mobile signal strength in dBm; null when no cellular signal is read. */
    internal val _mobileSignalDbm = MutableStateFlow<Int?>(null)
    val mobileSignalDbm: StateFlow<Int?> = _mobileSignalDbm

    // Live Wi-Fi info; null on cellular. Folded into the ConnectionModel.
    private val _wifiRssi = MutableStateFlow<Int?>(null)
    val wifiRssi: StateFlow<Int?> = _wifiRssi
    private val _wifiStandard = MutableStateFlow<String?>(null)
    val wifiStandard: StateFlow<String?> = _wifiStandard
    // SSID (Android may withhold it and report null).
    private val _wifiSsid = MutableStateFlow<String?>(null)
    val wifiSsid: StateFlow<String?> = _wifiSsid

    private val _subscriptionInfo = MutableStateFlow<List<SubscriptionType>>(emptyList())
    /**
     * Replaced only when a report carries a non-empty subscription_info array.
     */
    val subscriptionInfo: StateFlow<List<SubscriptionType>> = _subscriptionInfo

    // Selected subscription tier (evaluation), persisted in MeasurementHistoryStore
    // and restored on launch.
    private val _evalTypeId = MutableStateFlow(historyStore.getEvalTypeId())
    val evalTypeId: StateFlow<String> = _evalTypeId
    private val _evalSpeedId = MutableStateFlow(historyStore.getEvalSpeedId())
    val evalSpeedId: StateFlow<String> = _evalSpeedId

    // Wi-Fi speed tier.
    private val _evalWifiId = MutableStateFlow(historyStore.getEvalWifiId())
    val evalWifiId: StateFlow<String> = _evalWifiId

    /**
     * Label of the last seen network type. "Connected" stands for a connection whose type is
     * unknown. It labels the Ready and Running states and is the fallback network type of a
     * result.
     */
    private var cachedConnectionType: String = "Connected"
    // Short-timeout client used only for reachability probes so they can't
    // hang and delay the measurement.
    internal val probeClient = OkHttpClient.Builder()
        .connectTimeout(2, TimeUnit.SECONDS)
        .readTimeout(2, TimeUnit.SECONDS)
        .build()

    // === Configuration from agent ===

    private var measurementServerUrl: String? = null
    /**
     * Comes from a config's key fields or from the saved hashkey, is replaced by a successful
     * restoreHistory and is cleared by deleteHistory. A measurement cannot start while it is null.
     */
    private var measurementUserKey: String? = null
    /**
     * Raw servers array of the latest config. optJSONArray gives null when the field is missing,
     * so a config without servers clears it.
     */
    private var cachedServers: JSONArray? = null

    // === Measurement accumulators ===

    private var accLatency: Float = 0f
    /**
     * Final per-task results from taskComplete frames. They are zeroed by clearRunAccumulators at
     * each start, cancel or error.
     */
    private var accDownload: Float = 0f
    private var accUpload: Float = 0f
    /**
     * A set, so repeated completions of one task count once. A result is built once it holds
     * latency, download and upload.
     */
    private val completedTasks = mutableSetOf<String>()

    // Saved from setInfo / config
    private var savedServer: String? = null
    /**
     * ISP name from the latest config. It is not cleared between runs and is used only when no
     * live ISP name is known.
     */
    private var savedIsp: String? = null
    private var accNetwork: String? = null
    internal var accMobnet: String? = null
    /**
     * Running byte totals from setInfo. Their sum becomes the result's dataUsed text.
     */
    private var accTotBytesSent: Long = 0
    private var accTotBytesReceived: Long = 0
    private var accLat: Double? = null
    private var accLon: Double? = null
    private var accIpType: String? = null
    private var accOperatorInfo: String? = null
    private var accOperatorBadInfo: String? = null
    private var accMeasurementId: String? = null
    private var accRating: String? = null
    private var accIspSpeedName: String? = null

    /**
     * Zero until the first start. Progress samples are recorded only when it is positive.
     */
    private var measurementStartTime: Long = 0
    /**
     * Cleared each time saveReport is sent and set by a reportUploadFailed event. A later report
     * clears the buffered reports only while it is false.
     */
    private var reportUploadFailed = false
    /**
     * True from startMeasurement until dispatchPendingStart, resetToReady or a lost network. While
     * it is set, a global completion sends resetTest instead of showing a result.
     */
    internal var pendingMeasurementStart = false
    /**
     * Deferred handed to the start coroutine of each run; dispatchPendingStart awaits it when
     * advanced mode is off.
     */
    private var pendingIpType: CompletableDeferred<String>? = null

    internal val _historyRemaining = MutableStateFlow(0)
    val historyRemaining: StateFlow<Int> = _historyRemaining
    // Pending cellular warning before a measurement on mobile data.
    private val _showCellularDialog = MutableStateFlow(false)
    /**
     * Raised by requestStartMeasurement instead of starting; confirm starts the measurement and
     * dismiss only lowers it.
     */
    val showCellularDialog: StateFlow<Boolean> = _showCellularDialog

    /**
     * Application context, used for the report logger and the location-permission check.
     */
    private val appContext: Context = application

    // Network callback to detect connectivity loss during measurement
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Resolved lazily on first use, so the system service is looked up only when a callback is
     * registered or removed.
     */
    private val connectivityManager: ConnectivityManager by lazy {
        getApplication<Application>().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    // Live connection/ISP refresh on connection-type change.
    private var connectionInfoCallback: ConnectivityManager.NetworkCallback? = null
    // Debounce for brief connectivity drops.
    private var noConnectionJob: Job? = null
    /**
     * Set by the first fetchConnectionInfo that has a key. handleConfig triggers a fetch only
     * while it is false; later refreshes come from network changes, protocol changes and advanced
     * mode.
     */
    private var didFetchConnectionInfo = false

    /**
     * Order matters: the language and history are restored synchronously before any screen is
     * chosen, the launched coroutines then pick Agreement or Splash and start listening for the
     * agent's port, and network monitoring is registered last.
     */
    init {
        // Re-resolve the connection whenever the cellular info changes.
        viewModelScope.launch {
            // Each non-null cellular info value is handed to MobnetCollector.
            deviceInformation.cellularInfo.filterNotNull().collect(MobnetCollector(this@BbkViewModel))
        }

        // Restore persisted language and history.
        L10n.language = historyStore.getAppLanguage()
        // History is loaded synchronously, so the first frame shown already has the saved list.
        _measurementHistory.value = historyStore.load()

        // First-launch agreement gate. Splash shows only once terms are agreed;
        // otherwise the agreement screen is presented instead.
        viewModelScope.launch {
            // Without a stored agreement the network check is skipped entirely; acceptTerms runs
            // it later.
            if (!historyStore.getAgreedToTerms()) {
                _appState.value = AppState.Agreement
            } else {
                _appState.value = AppState.Splash
                checkNetworkAndStartAgent()
            }
        }

        viewModelScope.launch {
            // Every port published on AgentPortChannel is handed to PortCollector.
            AgentPortChannel.port.collect(PortCollector(this@BbkViewModel))
        }

        // Keep connection info live while a network is present.
        startConnectionInfoMonitoring()
    }

    // === Public API ===

    fun setWarnOnCellular(warn: Boolean) {
        // Persist first, then publish, like the other setters.
        historyStore.setWarnOnCellular(warn)
        _warnOnCellular.value = warn
    }

    /**
     * Rebuilt from cachedServers on every read. Entries that are not objects or have an empty url
     * are dropped, and an empty name falls back to the url, so {"url":"u1"} becomes
     * ServerOption("u1", "u1", "").
     */
    val serverOptions: List<ServerOption>
        get() {
            val servers = cachedServers ?: return emptyList()
            return (0 until servers.length()).mapNotNull { i ->
                val obj = servers.optJSONObject(i) ?: return@mapNotNull null
                val url = obj.optString("url")
                if (url.isEmpty()) return@mapNotNull null
                ServerOption(
                    url = url,
                    name = localizeServerName(obj.optString("name").ifEmpty { url }),
                    type = obj.optString("type")
                )
            }
        }

    /** Translates the agent's placeholder name for the closest server; other names are shown as sent. */
    private fun localizeServerName(name: String): String {
        // Only an exact match is translated; any other name is returned unchanged.
        return when (name) {
            "Närmaste mätserver" -> L10n.tr("Closest measurement server")
            else -> name
        }
    }

    /** Servers shown in the picker — filtered by the selected IP protocol. */
    val filteredServers: List<ServerOption>
        get() {
            // With protocol "ipv6" and server types "ipv4", "" and "ipv6", the last two remain. If
            // nothing matches, the full list is returned so the picker is never empty while
            // servers exist.
            val all = serverOptions
            val filtered = all.filter { it.type.isEmpty() || it.type == _selectedProtocol.value }
            return if (filtered.isEmpty()) all else filtered
        }

    /**
     * Turning advanced mode on refreshes the connection info; fetchConnectionInfo does nothing
     * while no user key is known.
     */
    fun setAdvancedMode(on: Boolean) {
        historyStore.setAdvancedMode(on)
        _advancedMode.value = on
        if (on) fetchConnectionInfo()
    }

    fun setAppearanceMode(mode: String) {
        historyStore.setAppearanceMode(mode)
        _appearanceMode.value = mode
    }

    fun setAppLanguage(lang: String) {
        // Only the global L10n language and the store change; there is no flow here, so readers of
        // L10n pick up the change themselves.
        L10n.language = lang
        historyStore.setAppLanguage(lang)
    }

    /**
     * The type's first tier is also selected through setEvalSpeedId, so the new speed is persisted
     * too. If the id is unknown or the type has no tiers, the old speed id stays.
     */
    fun setEvalTypeId(id: String) {
        historyStore.setEvalTypeId(id)
        _evalTypeId.value = id
        // Reset speed to the new type's first tier.
        val cats = _subscriptionInfo.value
            .filterNot { it.name.equals("wifi", ignoreCase = true) }
            .firstOrNull { it.id == id }?.categories.orEmpty()
        cats.firstOrNull()?.let { setEvalSpeedId(it.speedId) }
    }
    fun setEvalSpeedId(id: String) {
        historyStore.setEvalSpeedId(id)
        _evalSpeedId.value = id
    }
    fun setEvalWifiId(id: String) {
        historyStore.setEvalWifiId(id)
        _evalWifiId.value = id
    }

    // Changing the protocol moves the selection to the first server of the new
    // filtered family and re-fetches the connection info.
    fun setSelectedProtocol(proto: String) {
        // filteredServers reads _selectedProtocol, so the protocol must be set before the first
        // server is picked from it.
        historyStore.setSelectedProtocol(proto)
        _selectedProtocol.value = proto
        filteredServers.firstOrNull()?.let { setSelectedServerUrl(it.url) }
        fetchConnectionInfo()
    }
    fun setSelectedServerUrl(url: String?) {
        historyStore.setSelectedServerUrl(url)
        _selectedServerUrl.value = url
    }

    fun openDrawer() { _drawerOpen.value = true }
    fun closeDrawer() { _drawerOpen.value = false }

    // === First-launch agreement ===

    /** Persist agreement, leave the agreement screen and proceed to splash. */
    fun acceptTerms() {
        // Agreement is stored before the state change, so a restart after this call goes straight
        // to Splash.
        historyStore.setAgreedToTerms()
        viewModelScope.launch {
            _appState.value = AppState.Splash
            checkNetworkAndStartAgent()
        }
    }

    // === Lifecycle ===

    private suspend fun checkNetworkAndStartAgent() {
        // A debug flag can force the disconnected path regardless of the real network.
        val status = if (DebugConfig.noConnectionAtStartup) NetworkMonitor.Status.Disconnected else networkMonitor.check()
        if (status is NetworkMonitor.Status.Disconnected) {
            // Show the splash a while first when there's really no connection.
            viewModelScope.launch {
                // After 3000 ms the network is checked again, and the state switches only if it is
                // still Splash, so a callback or retry that already moved on is not overridden.
                delay(3000)
                if (_appState.value is AppState.Splash &&
                    (DebugConfig.noConnectionAtStartup || networkMonitor.check() is NetworkMonitor.Status.Disconnected)) {
                    _appState.value = AppState.NoConnection
                    StartupReportLogger.logNoConnectionReportIfNeeded(
                        appContext,
                        LocationService.lastKnownLocation,
                    )
                }
            }
            return
        }

        // A connection with no reported type is labelled "Connected".
        val connType = (status as? NetworkMonitor.Status.ConnectedType)?.type ?: "Connected"
        cachedConnectionType = connType
        publishConnection()

        _appState.value = AppState.Ready(connType)
        // The IPv6 probe runs in the background, so Ready is shown before IPv6 support is known.
        refreshIpv6Support()
    }

    /**
     * The port is published even when no "listen_pw" setting exists; in that case nothing
     * connects. Otherwise the order is connect, start collecting, announce clientReady, request
     * configuration, then push the client options.
     */
    fun onAgentPortReceived(port: String) {
        Log.d(TAG, "Agent port received: $port")
        _agentPort.value = port

        // Connect to agent WebSocket
        val pwd = settings["listen_pw"] ?: return
        agentClient.connect(port, pwd)

        // Observe agent messages
        observeAgentMessages()

        // Send clientReady
        agentClient.send(JSONFactory.makeTrafficJSON("method", "clientReady"))

        // Request config (the result arrives asynchronously as an
        // agentReady/configuration event)
        agentClient.send(JSONFactory.makeTrafficJSON("method", "getConfiguration"))

        // Configure agent
        configureAgent()
    }

    /**
     * Each call launches another collector on agentClient.messages, and every message goes to
     * AgentMessageCollector.
     */
    private fun observeAgentMessages() {
        viewModelScope.launch {
            agentClient.messages.collect(AgentMessageCollector(this@BbkViewModel))
        }
    }

    /**
     * Parse agent messages — all agent events use the `event` + `args` format.
     */
    internal fun handleAgentMessage(jsonStr: String) {
        // Any exception from parsing or from a handler is logged and swallowed, so one bad frame
        // cannot end the collector. Events that match no branch are ignored.
        try {
            val json = JSONObject(jsonStr)
            // optString gives "" for a missing field, and "" matches no branch.
            val event = json.optString("event")

            when (event) {
                "agentReady" -> {
                    Log.d(TAG, "Agent ready")
                    val args = json.optJSONObject("args")
                    // Only config-carrying frames process here — a frame without
                    // config must not suppress a pending measurement start.
                    val hasConfig = args != null && (
                        args.has("servers") || args.has("serverUrl") || args.has("mserver") ||
                            args.has("hashkey") || args.has("userKey") || args.has("key"))
                    // A frame with args {"servers":[…]} is treated as config; a frame with no
                    // args, or args without any of these keys, may release a pending start
                    // instead.
                    if (hasConfig) {
                        handleConfig(args!!)
                    } else if (pendingMeasurementStart) {
                        dispatchPendingStart()
                    }
                }

                // Wrapped events
                "event" -> {
                    handleWrappedEvent(json.optJSONObject("args"))
                }

                "setInfo" -> {
                    val args = json.optJSONObject("args")
                    // C01 = no connectivity on the agent side.
                    if (args?.optString("errno") == "C01") {
                        StartupReportLogger.logNoConnectionReport(
                            appContext,
                            LocationService.lastKnownLocation,
                        )
                    }
                    // Handled whether or not the errno matched, so the transfer totals and mobnet
                    // still update.
                    handleSetInfo(json)
                }

                "measurementInfo" -> handleMeasurementInfo(json)

                "connectionInfo" -> handleConnectionInfo(json)

                "taskProgress" -> handleTaskProgress(json)

                "taskComplete" -> handleTaskComplete(json)

                "taskStart" -> { /* phase label only */ }

                "taskError" -> handleTaskError(json)

                "log" -> {
                    val args = json.optJSONObject("args")
                    // Verbose log only; agent log lines change no state.
                    Log.v(TAG, "Agent: ${args?.optString("logText")}")
                }

                "report" -> handleReport(json)

                "configuration" -> {
                    // Result of getConfiguration — same handling as agentReady config.
                    json.optJSONObject("args")?.let { handleConfig(it) }
                }

            }
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing agent message", e)
        }
    }

    /**
     * The key is taken from hashkey first, then userKey, then key. Args
     * {"userKey":"abc","key":"xyz"} give "abc".
     */
    private fun handleConfig(args: JSONObject) {
        val hashkey = args.optString("hashkey").ifEmpty { null }
            ?: args.optString("userKey").ifEmpty { null }
            ?: args.optString("key").ifEmpty { null }
        // Persist an assigned hashkey; without one, fall back to the saved key.
        if (!hashkey.isNullOrEmpty()) {
            measurementUserKey = hashkey
            historyStore.saveHashkey(hashkey)
        } else {
            // With no key in the config the saved hashkey is used; if none is saved either, the
            // previous measurementUserKey stays.
            historyStore.loadHashkey()?.let { measurementUserKey = it }
        }

        // Store servers and set default server URL
        cachedServers = args.optJSONArray("servers")
        // The first server's url becomes the default. The default is never cleared here, so the
        // serverUrl and mserver fallback below runs only while no default has been set yet.
        cachedServers?.let { servers ->
            if (servers.length() > 0) {
                measurementServerUrl = servers.optJSONObject(0)?.optString("url")
            }
        }
        // Fallback for configs that don't carry a servers array
        if (measurementServerUrl == null) {
            measurementServerUrl = args.optString("serverUrl").ifEmpty { null }
                ?: args.optString("mserver").ifEmpty { null }
        }

        // Keep the restored server if it's still in the list; first server otherwise.
        _selectedServerUrl.value?.let { current ->
            if (filteredServers.none { it.url == current }) {
                // A restored selection that is missing from the filtered list moves to the first
                // filtered server; with no filtered servers the selection is left as it is.
                filteredServers.firstOrNull()?.let { _selectedServerUrl.value = it.url }
            }
        } ?: filteredServers.firstOrNull()?.let { _selectedServerUrl.value = it.url }

        // Store ISP name for result
        savedIsp = args.optString("ispname").ifEmpty { null }

        // Only the first 8 characters of the key are logged.
        Log.d(TAG, "Config: server=$measurementServerUrl key=${measurementUserKey?.take(8)}…")

        // Fetch measurement history from server.
        measurementUserKey?.let { fetchServerHistory(it) }

        // Fetched at most once from config.
        if (!didFetchConnectionInfo) fetchConnectionInfo()
    }

    // === Connection info ===

    /** Publish the resolved connection state (ConnectionModel). */
    internal fun publishConnection() {
        // A connection with no reported type maps to WIFI, and a disconnected one to OFFLINE,
        // before ConnectionModel resolves the rest.
        val status = networkMonitor.check()
        val kind = when (status) {
            is NetworkMonitor.Status.ConnectedType -> ConnectionModel.kind(status.type)
            is NetworkMonitor.Status.Connected -> ConnectionKind.WIFI
            is NetworkMonitor.Status.Disconnected -> ConnectionKind.OFFLINE
        }
        // On cellular, the device's network type, the agent's mobnet and a test-mode roll are
        // listed in that order, with "UNKNOWN", "NONE" and "IWLAN" removed; for example "LTE",
        // "NONE" gives just "LTE". Other kinds get no radio techs.
        val signals = ConnectionSignals(
            kind = kind,
            radioTechs = if (kind == ConnectionKind.CELLULAR)
                listOfNotNull(
                    deviceInformation.cellularInfo.value?.networkType,
                    _liveMobnet.value,
                    if (TestMode.enabled) TestMode.rollMobnet() else null,
                )
                    .filterNot { it == "UNKNOWN" || it == "NONE" || it == "IWLAN" }
            else emptyList(),
            supportsIPv4 = true,
            supportsIPv6 = _supportsIpv6.value,
            wifiStandard = _wifiStandard.value,
            wifiSSID = _wifiSsid.value,
            wifiSignalDbm = _wifiRssi.value,
        )
        // IPv4 support is always assumed; IPv6 comes from the last probe.
        _connectionInfo.value = ConnectionModel.resolve(signals)
    }

    /**
     * Does nothing, and leaves didFetchConnectionInfo unset, while no user key is known. The ISP
     * and DNSSEC lookups run on IO coroutines, while the Wi-Fi fields are read and published at
     * once using the current IPv6 flag.
     */
    private fun fetchConnectionInfo() {
        val key = measurementUserKey ?: return
        didFetchConnectionInfo = true
        _isRefreshingIP.value = true
        _ipError.value = null

        viewModelScope.launch(Dispatchers.IO) {
            ConnectionInfoFetch(key, this@BbkViewModel).run()
        }

        viewModelScope.launch(Dispatchers.IO) {
            // This blocks an IO thread for at most about one second.
            _dnssecValidating.value = dnssecValidatingResolver()
        }
        _wifiRssi.value = networkMonitor.wifiRssiDbm()
        _wifiStandard.value = networkMonitor.wifiStandard()
        _wifiSsid.value = networkMonitor.wifiSsid()
        publishConnection()
    }

    // === Connection info monitoring ===

    private fun startConnectionInfoMonitoring() {
        // Registering only once keeps a single default-network callback for the life of the view
        // model.
        if (connectionInfoCallback != null) return
        val cb = object : ConnectivityManager.NetworkCallback() {
            // Availability, loss and capability changes are all handled alike by onNetworkChanged.
            override fun onAvailable(network: Network) = onNetworkChanged()
            override fun onLost(network: Network) = onNetworkChanged()
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) =
                onNetworkChanged()
        }
        connectionInfoCallback = cb
        try {
            // The default network callback follows whichever network the system currently routes
            // through. Its calls arrive on the main thread, where the debounce coroutine also runs.
            connectivityManager.registerDefaultNetworkCallback(cb, Handler(Looper.getMainLooper()))
        } catch (e: Exception) {
            Log.e(TAG, "registerDefaultNetworkCallback failed: ${e.message}")
        }
    }

    /**
     * Runs on the main thread. The Wi-Fi fields are refreshed before anything else so that any
     * publishConnection in this pass uses them.
     */
    private fun onNetworkChanged() {
        // Keep the live Wi-Fi fields up to date first.
        _wifiRssi.value = networkMonitor.wifiRssiDbm()
        _wifiStandard.value = networkMonitor.wifiStandard()
        _wifiSsid.value = networkMonitor.wifiSsid()

        val status = networkMonitor.check()
        // Losing the network clears the ISP, IP and error fields straight away, but the state
        // change itself is left to the debounce.
        val newType = when (status) {
            is NetworkMonitor.Status.ConnectedType -> status.type
            is NetworkMonitor.Status.Connected -> "Connected"
            is NetworkMonitor.Status.Disconnected -> {
                // Debounce brief drops so the "no connection" screen doesn't
                // flash on re-association.
                _ispName.value = null
                _publicIP.value = null
                _ipError.value = null
                // During a run no NoConnection is scheduled; the measurement's own loss callback
                // handles that case.
                if (_appState.value !is AppState.Running) scheduleNoConnection()
                return
            }
        }
        // Connectivity (re)gained: cancel any pending NoConnection.
        val wasPending = noConnectionJob != null
        noConnectionJob?.cancel()
        noConnectionJob = null

        // For example, a capabilities update on the same Wi-Fi network while Ready returns here
        // and changes nothing. Leaving NoConnection or Splash always goes on.
        if (newType == cachedConnectionType && !wasPending &&
            _appState.value !is AppState.NoConnection && _appState.value !is AppState.Splash
        ) return
        cachedConnectionType = newType
        _ispName.value = null
        _publicIP.value = null
        _ipError.value = null
        publishConnection()

        // Only Ready, Running, NoConnection and Splash follow the new type; Result, Error and the
        // other screens keep their state.
        _appState.value = when (val s = _appState.value) {
            is AppState.Ready -> AppState.Ready(newType)
            is AppState.Running -> AppState.Running(s.progress, newType)
            is AppState.NoConnection -> AppState.Ready(newType)
            is AppState.Splash -> AppState.Ready(newType)
            else -> s
        }

        if (measurementUserKey != null) fetchConnectionInfo()
        // Enforcement uses the IPv6 flag of the previous network; refreshIpv6Support probes again
        // and enforces once more when it finishes.
        enforceProtocolForCurrentNetwork()
        refreshIpv6Support()
    }

    /** Debounced "no connection": only flip to NoConnection if still offline after 2.5s. */
    private fun scheduleNoConnection() {
        // Cancelling the earlier timer keeps only one debounce running.
        noConnectionJob?.cancel()
        noConnectionJob = viewModelScope.launch {
            // A drop shorter than 2500 ms never reaches NoConnection.
            delay(2500)
            if (networkMonitor.check() is NetworkMonitor.Status.Disconnected) {
                // The job is cleared before publishing, so a later callback does not see a pending
                // drop.
                noConnectionJob = null
                cachedConnectionType = "Connected"
                publishConnection()
                _appState.value = AppState.NoConnection
                StartupReportLogger.logNoConnectionReportIfNeeded(
                    appContext,
                    LocationService.lastKnownLocation,
                )
            } else {
                // noConnectionJob is still set here, so onNetworkChanged sees a pending drop and
                // skips its early return.
                onNetworkChanged()
            }
        }
    }

    /** Force IPv4 when the new network lacks IPv6, and persist it. */
    private fun enforceProtocolForCurrentNetwork() {
        // Asks ConnectionModel for the protocol allowed with the current IPv6 support and switches
        // only when it differs from the selection.
        val effective = ConnectionModel.effectiveProtocol(_selectedProtocol.value, _supportsIpv6.value)
        if (effective != _selectedProtocol.value) setSelectedProtocol(effective)
    }

    /**
     * A validating resolver refuses to resolve a name with a broken DNSSEC chain,
     * so a lookup that doesn't succeed within a second counts as validating.
     */
    private fun dnssecValidatingResolver(): Boolean {
        // The lookup runs on a daemon thread joined for at most 1000 ms. A lookup that throws
        // counts the same as one that times out, and both give true.
        val resolved = AtomicBoolean(false)
        val t = Thread {
            try {
                InetAddress.getByName("ds-but-not-signed.bredbandskollen.se")
                resolved.set(true)
            } catch (_: Exception) {
            }
        }
        t.isDaemon = true
        t.start()
        t.join(1000)
        return !resolved.get()
    }

    /**
     * Entries that are not objects are skipped, missing fields become "", and a type without a
     * categories array gets an empty tier list.
     */
    private fun parseSubscriptionInfo(arr: JSONArray): List<SubscriptionType> {
        val list = mutableListOf<SubscriptionType>()
        for (i in 0 until arr.length()) {
            val type = arr.optJSONObject(i) ?: continue
            val categories = mutableListOf<SubscriptionSpeed>()
            val catArr = type.optJSONArray("categories")
            if (catArr != null) {
                for (j in 0 until catArr.length()) {
                    val cat = catArr.optJSONObject(j) ?: continue
                    categories.add(SubscriptionSpeed(
                        speedId = cat.optString("speedId"),
                        description = cat.optString("description"),
                        value = cat.optString("value"),
                        acceptable = cat.optString("acceptable"),
                        good = cat.optString("good"),
                        max = cat.optString("max")
                    ))
                }
            }
            list.add(SubscriptionType(
                id = type.optString("id"),
                name = type.optString("name"),
                displayName = type.optString("displayName"),
                categories = categories
            ))
        }
        return list
    }

    /** Make sure the selected type and speed exist in the current subscription info. */
    private fun ensureEvaluationSelection() {
        // If the stored type id is empty or unknown, a mobile-looking type is chosen on cellular
        // and a fiber-looking type otherwise, with the first type as fallback in both cases. The
        // speed id is then checked against that type's tiers.
        val types = _subscriptionInfo.value.filterNot { it.name.equals("wifi", ignoreCase = true) }
        if (_evalTypeId.value.isEmpty() || types.none { it.id == _evalTypeId.value }) {
            val status = networkMonitor.check()
            val isMobile = status is NetworkMonitor.Status.ConnectedType &&
                status.type.equals("Cellular", ignoreCase = true)
            val preferred = if (isMobile) {
                types.firstOrNull { isMobileType(it) } ?: types.firstOrNull()
            } else {
                types.firstOrNull { isFiberType(it) } ?: types.firstOrNull()
            }
            preferred?.let { _evalTypeId.value = it.id }
        }
        val tiers = types.firstOrNull { it.id == _evalTypeId.value }?.categories.orEmpty()
        // The tier choice here is written straight to the flow and is not persisted, unlike
        // setEvalSpeedId.
        if (_evalSpeedId.value.isEmpty() || tiers.none { it.speedId == _evalSpeedId.value }) {
            tiers.firstOrNull()?.let { _evalSpeedId.value = it.speedId }
        }
    }

    // Mobile types are mobile-named or carry cellular tech labels in their categories.
    private fun isMobileType(t: SubscriptionType): Boolean {
        // A type named "Mobile" matches by name; a type with a tier described as "5G 100 Mbit/s"
        // matches through the upper-cased description.
        val n = t.name.lowercase()
        if (n.contains("mobil") || n.contains("mobile")) return true
        val cats = t.categories.map { it.description.uppercase() }
        return cats.any { it.contains("3G") || it.contains("4G") || it.contains("5G") }
    }

    /**
     * Both the name and the display name are checked, in both spellings and in any case.
     */
    private fun isFiberType(t: SubscriptionType): Boolean {
        val n = t.name.lowercase()
        val d = t.displayName.lowercase()
        return n.contains("fiber") || n.contains("fibre") ||
            d.contains("fiber") || d.contains("fibre")
    }

    /**
     * Pick the evaluation type, speed and Wi-Fi tier from the measured network:
     * mobile → a mobile type with the tier of the radio generation, otherwise
     * fiber at 1000 Mbit/s, plus the Wi-Fi tier matching the Wi-Fi standard.
     */
    private fun applyNetworkEvalDefault(networkType: String?, mobnet: String?) {
        // Called when a report brings subscription info. It overwrites the current type, speed and
        // Wi-Fi choices, and returns without changes while no non-Wi-Fi types exist.
        val types = _subscriptionInfo.value.filterNot { it.name.equals("wifi", ignoreCase = true) }
        if (types.isEmpty()) return
        val kind = ConnectionModel.kind(networkType)
        val reportedType = networkType?.uppercase(Locale.ROOT)
        val liveIsMobile = cachedConnectionType.equals("Cellular", ignoreCase = true)
        // "Mobile data" and "CELLULAR" both count as mobile; a null or empty reported type falls
        // back to whether the live connection is cellular.
        val isMobile = reportedType?.contains("MOBILE") == true ||
            reportedType?.contains("CELLULAR") == true ||
            (reportedType.isNullOrEmpty() && liveIsMobile)
        // The agent's mobnet for this run wins over the live value; "" makes the generation lookup
        // below find nothing.
        val genTech = mobnet ?: _liveMobnet.value ?: ""

        if (isMobile) {
            val mobileType = types.firstOrNull { isMobileType(it) } ?: types.firstOrNull() ?: return
            _evalTypeId.value = mobileType.id
            historyStore.setEvalTypeId(mobileType.id)
            // A non-null generation from ConnectionModel is matched as a substring of each
            // upper-cased tier description; with no match the type's first tier is used.
            val target = ConnectionModel.generation(genTech)
            val cat = target?.let { gen ->
                mobileType.categories.firstOrNull { it.description.uppercase(Locale.ROOT).contains(gen) }
            }
            (cat ?: mobileType.categories.firstOrNull())?.let { setEvalSpeedId(it.speedId) }
            // A mobile network always gets the wired Wi-Fi tier.
            setEvalWifiId("wired")
            return
        }

        val fiberType = types.firstOrNull { isFiberType(it) } ?: types.firstOrNull()
        if (fiberType != null) {
            _evalTypeId.value = fiberType.id
            historyStore.setEvalTypeId(fiberType.id)
            // The match is case-sensitive, so "1000 mbit/s" would fall back to the first tier.
            val cat = fiberType.categories.firstOrNull { it.description.contains("1000 Mbit/s") }
                ?: fiberType.categories.firstOrNull()
            cat?.let { setEvalSpeedId(it.speedId) }
        }
        // Wired unless either the reported kind or the live connection type says Wi-Fi.
        if (kind != ConnectionKind.WIFI && !cachedConnectionType.equals("WiFi", ignoreCase = true)) {
            setEvalWifiId("wired")
        } else {
            val std = _wifiStandard.value
            val wifiType = _subscriptionInfo.value.firstOrNull { it.name.equals("wifi", ignoreCase = true) }
            val match = wifiType?.categories?.firstOrNull {
                // The Wi-Fi standard must equal a tier description ignoring case; with no standard
                // known, nothing matches.
                std != null && it.description.equals(std, ignoreCase = true)
            }
            if (match != null) {
                setEvalWifiId(match.speedId)
            } else {
                // With no exact match the generic Wi-Fi tier is used.
                setEvalWifiId(wifiGenericSpeedId(wifiType))
            }
        }
    }

    /** The generic "Wi-Fi" tier, else the first Wi-Fi tier, else "71". */
    private fun wifiGenericSpeedId(wifiType: SubscriptionType?): String {
        // A tier described as " Wi-Fi " matches after trimming. With no Wi-Fi type, or no tiers in
        // it, the fixed id "71" is returned.
        wifiType?.categories?.firstOrNull {
            val d = it.description.trim().lowercase(Locale.ROOT)
            d == "wi-fi" || d == "wifi"
        }?.let { return it.speedId }
        return wifiType?.categories?.firstOrNull()?.speedId ?: "71"
    }

    /**
     * The IP type starts as ipv4 and is set again for each run in dispatchPendingStart. Auto-save
     * is turned off because the app sends saveReport itself once upload completes.
     */
    private fun configureAgent() {
        val args = JSONObject().apply {
            put("Measure.IpType", "ipv4")
            put("Client.host", "frontend.bredbandskollen.se")
            put("Client.name", "Android")
            put("Client.version", BuildConfig.VERSION_NAME)
            put("Client.protocol", "2")
            put("Measure.AutoSaveReport", "false")
        }
        agentClient.send(JSONFactory.makeTrafficJSON("method", "setConfigurationOption", args))
    }

    /**
     * Each field changes only when its key is present, and an empty value sets it back to null.
     */
    private fun handleSetInfo(json: JSONObject) {
        val args = json.optJSONObject("args") ?: return
        if (args.has("network")) {
            accNetwork = args.optString("network").ifEmpty { null }
        }
        if (args.has("mobnet")) {
            val mobnet = args.optString("mobnet").ifEmpty { null }
            _liveMobnet.value = mobnet
            accMobnet = mobnet
        }
        if (args.has("totBytesSent")) {
            accTotBytesSent = args.optLong("totBytesSent")
        }
        if (args.has("totBytesReceived")) {
            accTotBytesReceived = args.optLong("totBytesReceived")
        }
        // The ticket prefix identifies the measurement server.
        args.optString("ticket").ifEmpty { null }?.let { ticket ->
            val prefix = ticket.take(4)
            // The first four characters of the ticket are looked up among the cached server URLs;
            // with no match, the raw prefix is stored as the server name.
            savedServer = resolveServerNameFromPrefix(prefix) ?: prefix
        }
        // An errno is only logged here; a taskError frame is what moves the state to Error.
        args.optString("errno").ifEmpty { null }?.let {
            Log.w(TAG, "Agent errno: $it")
        }
    }

    /**
     * Each frame appends a sample and rebuilds the Running state, keeping the latency reported
     * earlier in the run.
     */
    private fun handleTaskProgress(json: JSONObject) {
        // Progress still in flight after a cancel or an abort must not bring the run back.
        if (_appState.value !is AppState.Running) return
        val args = json.optJSONObject("args") ?: return
        val task = args.optString("task", "")
        val progress = args.optDouble("progress", 0.0).toFloat()
        val speedMbps = args.optDouble("result", 0.0).toFloat()

        if (measurementStartTime > 0) {
            // The elapsed time is in seconds, so 3500 ms after the start gives t = 3.5.
            val t = (System.currentTimeMillis() - measurementStartTime) / 1000.0
            val sample = SpeedSample(t, speedMbps.toDouble())
            if (task == "download") {
                _downloadSamples.value = _downloadSamples.value + sample
            } else if (task == "upload") {
                _uploadSamples.value = _uploadSamples.value + sample
            }
        }

        // Download covers the first half of the overall progress, upload the second.
        val overallPct = when (task) {
            "download" -> 50f * progress
            "upload" -> 50f + progress * 50f
            else -> (_appState.value as? AppState.Running)?.progress?.percentComplete ?: 0f
        }
        val currentLatency = (_appState.value as? AppState.Running)?.progress?.latencyMs ?: 0f
        // A download progress of 0.4 gives 20% and an upload progress of 0.4 gives 70%; other
        // tasks keep the previous percentage.
        _appState.value = AppState.Running(
            MeasurementProgress(task, overallPct, speedMbps, accDownload, currentLatency),
            cachedConnectionType,
        )
    }

    /**
     * The pseudo-task "global" ends a run. The other tasks store their result, and the run's
     * result is built as soon as latency, download and upload are all done.
     */
    private fun handleTaskComplete(json: JSONObject) {
        val args = json.optJSONObject("args") ?: return
        val task = args.optString("task", "")
        if (task == "global") {
            // A global completion that arrives while a new start is pending is not shown as a
            // result; resetTest is sent again instead.
            if (pendingMeasurementStart) {
                agentClient.send(JSONFactory.makeTrafficJSON("method", "resetTest"))
            } else {
                buildAndShowResult()
            }
            return
        }
        // A missing result reads as 0.0.
        val result = args.optDouble("result", 0.0).toFloat()
        when (task) {
            "upload" -> {
                accUpload = result
                // The upload result is the last measured value, so the report is asked for here,
                // before the result screen exists.
                sendSaveReportToAgent()
            }
            "latency" -> {
                // The latency is shown at once on the Running screen if it is still displayed.
                accLatency = result
                (_appState.value as? AppState.Running)?.let { running ->
                    _appState.value = AppState.Running(
                        running.progress.copy(latencyMs = result),
                        running.connectionType,
                    )
                }
            }
            "download" -> accDownload = result
        }
        completedTasks.add(task)
        Log.d(TAG, "Task $task complete: $result (completed: $completedTasks)")
        // buildAndShowResult returns early when a Result is already shown, so a global completion
        // after this cannot duplicate the entry.
        if (completedTasks.containsAll(setOf("latency", "download", "upload"))) {
            buildAndShowResult()
        }
    }

    /**
     * The failure flag is reset before each send, so only a failure after this report can keep the
     * buffered reports. An error while building the arguments is logged and no report is sent.
     */
    private fun sendSaveReportToAgent() {
        reportUploadFailed = false
        try {
            val args = deviceDataCollector.buildSaveReportArgs(LocationService.lastKnownLocation, appContext)
            agentClient.send(JSONFactory.makeTrafficJSON("method", "saveReport", args))
        } catch (e: Exception) {
            Log.e(TAG, "Failed to send saveReport: ${e.message}")
        }
    }

    /**
     * Wrapped events carry their name inside args; names other than these two are ignored.
     */
    private fun handleWrappedEvent(args: JSONObject?) {
        if (args == null) return
        when (args.optString("event")) {
            "reportUploadFailed" -> handleReportUploadFailed(args)
            "clearPendingReports" -> {
                StartupReportLogger.clearBuffered(appContext)
                Log.d(TAG, "Cleared buffered measurements")
            }
        }
    }

    /**
     * The flag is set even when the payload is malformed and gets no further. Only a completed
     * measurement is buffered, marked as upload_failed, with any reason reduced to one of two
     * texts, for example "measurement_interrupted_x" becomes "Upload interrupted".
     */
    private fun handleReportUploadFailed(nested: JSONObject) {
        reportUploadFailed = true
        val inner = nested.optJSONObject("args") ?: return
        val measurement = inner.optJSONObject("measurement") ?: return
        if (MeasurementValidator.validate(measurement) !=
            MeasurementValidator.MeasurementType.COMPLETED_MEASUREMENT
        ) {
            Log.w(TAG, "Ignoring invalid failed measurement")
            return
        }
        measurement.put("measurement_type", "upload_failed")
        val reason = inner.optString("reason")
        if (reason.isNotEmpty()) {
            measurement.put(
                "reason",
                if (reason.startsWith("measurement_interrupted_")) "Upload interrupted" else "Upload failed",
            )
        }
        // The location fields are stored as strings.
        LocationService.lastKnownLocation?.let { loc ->
            measurement.put("lat", loc.latitude.toString())
            measurement.put("lon", loc.longitude.toString())
            measurement.put("accuracy", loc.accuracy.toString())
        }
        StartupReportLogger.saveFailedMeasurement(appContext, measurement)
        Log.d(TAG, "Buffered failed measurement (${reason.ifEmpty { "unknown" }})")
    }

    /**
     * Builds a result only once per run. Loss monitoring is stopped first, and the device's last
     * known location replaces any coordinates collected so far.
     */
    private fun buildAndShowResult() {
        if (_appState.value is AppState.Result) return
        stopNetworkMonitoring()
        LocationService.lastKnownLocation?.let {
            accLat = it.latitude
            accLon = it.longitude
        }
        // Sent plus received bytes; dataUsed stays null when both are zero.
        val totalBytes = accTotBytesSent + accTotBytesReceived
        // Precise is true only outside test mode and when fine location permission is granted.
        val precise = !TestMode.enabled &&
            appContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        val result = MeasurementResult(
            downloadMbps = accDownload,
            uploadMbps = accUpload,
            latencyMs = accLatency,
            isp = _ispName.value ?: savedIsp,
            server = savedServer,
            networkType = accNetwork ?: cachedConnectionType,
            mobnet = accMobnet,
            iptype = accIpType,
            dataUsed = if (totalBytes > 0) formatBytes(totalBytes) else null,
            timestamp = System.currentTimeMillis(),
            lat = accLat,
            lon = accLon,
            precise = precise,
            operatorInfoMessage = accOperatorInfo,
            operatorBadInfoMessage = accOperatorBadInfo,
            measurementId = accMeasurementId,
            rating = accRating,
        )
        // The result is saved and the list reloaded from the store, so the list shown is the
        // store's list.
        historyStore.save(result)
        _measurementHistory.value = historyStore.load()
        _appState.value = AppState.Result(result)
    }

    /**
     * A report after a successful upload clears the buffered reports. Its fields fill gaps in the
     * run and, if a Result is already on screen, are merged into it and into the latest history
     * entry.
     */
    private fun handleReport(json: JSONObject) {
        val args = json.optJSONObject("args") ?: return
        if (!reportUploadFailed) {
            StartupReportLogger.clearBuffered(appContext)
        }
        // A present but non-numeric value leaves NaN, which is stored as null.
        if (!args.isNull("lat")) {
            val d = args.optDouble("lat")
            accLat = if (d.isNaN()) null else d
        }
        if (!args.isNull("lon")) {
            val d = args.optDouble("lon")
            accLon = if (d.isNaN()) null else d
        }
        args.optString("ip").ifEmpty { null }?.let { ip ->
            accIpType = if (ip.contains(':')) "IPv6" else "IPv4"
            _publicIP.value = ip
        }
        // Values from setInfo take precedence; the report only fills in what is still missing.
        if (accNetwork == null) {
            accNetwork = args.optString("network").ifEmpty { null }
        }
        if (accMobnet == null) {
            val mobnet = args.optString("mobnet").ifEmpty { null }
            _liveMobnet.value = mobnet
            accMobnet = mobnet
        }
        val sub = args.optJSONObject("subscription")
        // Operator messages are taken only from a subscription whose status is 1.
        if (sub != null && sub.optInt("status") == 1) {
            sub.optString("ispInfoMessage").ifEmpty { null }?.let { accOperatorInfo = it }
            sub.optString("ispBadInfoMessage").ifEmpty { null }?.let { accOperatorBadInfo = it }
            sub.optString("ispSpeedName").ifEmpty { null }?.let { accIspSpeedName = it }
        }
        args.optJSONArray("subscription_info")?.let { arr ->
            val list = parseSubscriptionInfo(arr)
            // An empty parsed list leaves the previous subscription info and the evaluation
            // choices untouched.
            if (list.isNotEmpty()) {
                _subscriptionInfo.value = list
                ensureEvaluationSelection()
                // Runs after ensureEvaluationSelection and overwrites its choice with one derived
                // from the measured network.
                applyNetworkEvalDefault(accNetwork ?: cachedConnectionType, accMobnet)
            }
        }
        // Enrich the shown result with the report's details.
        val current = _appState.value
        // The operator messages replace the stored ones outright, while the other fields keep
        // their earlier values when the report has none. replaceLatest rewrites the newest history
        // entry, which is the one buildAndShowResult saved.
        if (current is AppState.Result) {
            val enriched = current.data.copy(
                networkType = accNetwork ?: current.data.networkType,
                mobnet = accMobnet ?: current.data.mobnet,
                iptype = accIpType ?: current.data.iptype,
                lat = accLat ?: current.data.lat,
                lon = accLon ?: current.data.lon,
                operatorInfoMessage = accOperatorInfo,
                operatorBadInfoMessage = accOperatorBadInfo,
            )
            historyStore.replaceLatest(enriched)
            _measurementHistory.value = historyStore.load()
            _appState.value = AppState.Result(enriched)
        }
    }

    /**
     * Only fills the operator accumulators; nothing on screen changes until the result is built or
     * enriched.
     */
    private fun handleConnectionInfo(json: JSONObject) {
        val sub = json.optJSONObject("args")?.optJSONObject("subscription") ?: return
        if (sub.optInt("status") != 1) return
        sub.optString("ispInfoMessage").ifEmpty { null }?.let { accOperatorInfo = it }
        sub.optString("ispBadInfoMessage").ifEmpty { null }?.let { accOperatorBadInfo = it }
        sub.optString("ispSpeedName").ifEmpty { null }?.let { accIspSpeedName = it }
    }

    /**
     * Values that are present overwrite the run's id and rating, which are merged into a Result on
     * screen. The server history is then fetched again so it includes this measurement.
     */
    private fun handleMeasurementInfo(json: JSONObject) {
        val args = json.optJSONObject("args") ?: return
        args.optString("MeasurementID").ifEmpty { null }?.let { accMeasurementId = it }
        args.optString("rating").ifEmpty { null }?.let { accRating = it }
        val current = _appState.value
        if (current is AppState.Result) {
            val updated = current.data.copy(
                measurementId = accMeasurementId ?: current.data.measurementId,
                rating = accRating ?: current.data.rating,
            )
            historyStore.replaceLatest(updated)
            _measurementHistory.value = historyStore.load()
            _appState.value = AppState.Result(updated)
        }
        measurementUserKey?.let { fetchServerHistory(it) }
    }

    /**
     * Runs on IO; FetchServerHistory receives the key and this view model.
     */
    private fun fetchServerHistory(hashkey: String) {
        viewModelScope.launch(Dispatchers.IO) {
            FetchServerHistory(hashkey, this@BbkViewModel).run()
        }
    }

    /**
     * Pages from the measurementId of the last loaded entry; it does nothing without a key or when
     * the last entry has no id.
     */
    fun fetchMoreServerHistory() {
        val hashkey = measurementUserKey ?: return
        val lastId = _measurementHistory.value.lastOrNull()?.measurementId ?: return
        viewModelScope.launch(Dispatchers.IO) {
            FetchMoreServerHistory(hashkey, lastId, this@BbkViewModel).run()
        }
    }

    /**
     * Args fall back to the whole frame. The message is taken from errMsg, then error, then a
     * localized text naming the task, so {"task":"upload"} with no message reads as a failure of
     * task upload.
     */
    private fun handleTaskError(json: JSONObject) {
        val args = json.optJSONObject("args") ?: json
        val task = args.optString("task").ifEmpty { L10n.tr("unknown") }
        val errMsg = args.optString("errMsg").ifEmpty { null }
            ?: args.optString("error").ifEmpty { null }
            ?: L10n.tr("The measurement failed (task: %s)", task)
        Log.e(TAG, "taskError task=$task msg=$errMsg")
        // Loss monitoring and the run's accumulators are cleared before the Error screen is shown.
        stopNetworkMonitoring()
        clearRunAccumulators()
        _appState.value = AppState.Error(errMsg)
    }

    /**
     * In test mode IPv6 is assumed without a probe. Otherwise a HEAD probe decides support; the
     * info is fetched again only when support changed while IPv6 is selected.
     */
    private fun refreshIpv6Support() {
        if (TestMode.enabled) {
            _supportsIpv6.value = true
            publishConnection()
            enforceProtocolForCurrentNetwork()
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            val supported = try {
                // The current time is appended so that each probe URL is different.
                probeUrl("https://ipv6.bredbandskollen.se/1x1pixel.jpg?t=" + System.currentTimeMillis())
            } catch (_: Exception) {
                false
            }
            val changed = _supportsIpv6.value != supported
            _supportsIpv6.value = supported
            publishConnection()
            enforceProtocolForCurrentNetwork()
            if (changed && _selectedProtocol.value == "ipv6") {
                fetchConnectionInfo()
            }
        }
    }

    /** Probe both families in parallel; IPv6 only when IPv4 is unreachable. */
    internal suspend fun probeIpType(): String = withContext(Dispatchers.IO) {
        val bust = System.currentTimeMillis()
        val v4 = async { probeIpv4(this@BbkViewModel, bust) }
        val v6 = async { probeIpv6(this@BbkViewModel, bust) }
        val hasV4 = v4.await()
        val hasV6 = v6.await()
        val ipType = if (hasV6 && !hasV4) "ipv6" else "ipv4"
        Log.d(TAG, "IP probe: v4=$hasV4 v6=$hasV6 → $ipType")
        ipType
    }

    /**
     * Sends a HEAD request with the 2-second timeouts; a non-success status or any exception gives
     * false. The response is closed by use.
     */
    internal fun probeUrl(url: String): Boolean {
        return try {
            val req = Request.Builder().url(url).head().build()
            probeClient.newCall(req).execute().use { it.isSuccessful }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Watches every network while a run is active. A loss is acted on only while the state is
     * Running; the pending start is cleared before onNetworkLost is called.
     */
    private fun startNetworkMonitoring() {
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onLost(network: Network) {
                if (_appState.value is AppState.Running) {
                    Log.w(TAG, "Network lost during measurement — aborting")
                    viewModelScope.launch {
                        pendingMeasurementStart = false
                        onNetworkLost(this@BbkViewModel)
                    }
                }
            }
        }
        networkCallback = cb
        try {
            connectivityManager.registerNetworkCallback(NetworkRequest.Builder().build(), cb)
        } catch (e: Exception) {
            Log.w(TAG, "Could not register network callback: ${e.message}")
        }
    }

    /**
     * Safe to call twice: the callback is unregistered at most once and then dropped.
     */
    internal fun stopNetworkMonitoring() {
        networkCallback?.let {
            try {
                connectivityManager.unregisterNetworkCallback(it)
            } catch (_: Exception) {
            }
            networkCallback = null
        }
    }

    // === Measurement ===

    fun requestStartMeasurement() {
        // Only a connection reported as "Cellular" triggers the warning, and only while the
        // warning is enabled.
        val status = networkMonitor.check()
        val cellular = status is NetworkMonitor.Status.ConnectedType &&
            status.type.equals("Cellular", ignoreCase = true)
        if (cellular && _warnOnCellular.value) {
            _showCellularDialog.value = true
        } else {
            startMeasurement()
        }
    }

    fun confirmCellularMeasurement() {
        _showCellularDialog.value = false
        startMeasurement()
    }

    fun dismissCellularDialog() {
        _showCellularDialog.value = false
    }

    /**
     * In advanced mode the chosen server is used, falling back to the configured default. State
     * turns Running before the loss callback is registered, so an early loss is caught. The abort
     * and reset are sent last; the real start waits for the agent's next config-less agentReady.
     */
    fun startMeasurement() {
        val serverUrl = (if (_advancedMode.value) _selectedServerUrl.value else null) ?: measurementServerUrl
        val userKey = measurementUserKey
        // A missing server or key shows an Error instead of starting.
        if (serverUrl == null || userKey == null) {
            _appState.value = AppState.Error(L10n.tr("Could not fetch measurement server. Try again."))
            return
        }
        val netStatus = networkMonitor.check()
        if (netStatus is NetworkMonitor.Status.ConnectedType) {
            cachedConnectionType = netStatus.type
        }
        clearRunAccumulators()
        if (TestMode.enabled) {
            // In test mode a simulated mobnet is rolled for cellular runs.
            _liveMobnet.value = if (cachedConnectionType == "Cellular") TestMode.rollMobnet() else null
        }
        // The actual start is dispatched once the agent is reset and ready.
        pendingMeasurementStart = true
        _downloadSamples.value = emptyList()
        _uploadSamples.value = emptyList()
        measurementStartTime = System.currentTimeMillis()
        _appState.value = AppState.Running(MeasurementProgress(), cachedConnectionType)
        startNetworkMonitoring()
        val ipDeferred = CompletableDeferred<String>()
        pendingIpType = ipDeferred
        viewModelScope.launch {
            // The IP-type deferred is handed to the top-level startMeasurement function together
            // with this view model.
            se.cyvadex.bbk.startMeasurement(this@BbkViewModel, ipDeferred)
        }
        agentClient.send(JSONFactory.makeTrafficJSON("method", "abortTest"))
        agentClient.send(JSONFactory.makeTrafficJSON("method", "resetTest"))
    }

    /**
     * The flag is cleared before the server and key are checked; without either, nothing is sent
     * and the state is left as it is.
     */
    internal fun dispatchPendingStart() {
        if (!pendingMeasurementStart) return
        pendingMeasurementStart = false
        val serverUrl = (if (_advancedMode.value) _selectedServerUrl.value else null) ?: measurementServerUrl
        val userKey = measurementUserKey ?: return
        if (serverUrl == null) return
        viewModelScope.launch {
            // Advanced mode uses the chosen protocol; otherwise the probe result.
            val ipType = if (_advancedMode.value) {
                // In advanced mode any protocol other than "ipv6" is sent as ipv4.
                if (_selectedProtocol.value == "ipv6") "ipv6" else "ipv4"
            } else {
                try {
                    // Without a deferred, ipv4 is used. If the await throws, for example on
                    // cancellation, neither message is sent.
                    pendingIpType?.await() ?: "ipv4"
                } catch (e: Exception) {
                    return@launch
                }
            }
            // The IP type option is sent before startTest so the test runs on the chosen family.
            agentClient.send(
                JSONFactory.makeTrafficJSON(
                    "method",
                    "setConfigurationOption",
                    JSONObject().apply { put("Measure.IpType", ipType) },
                )
            )
            agentClient.send(
                JSONFactory.makeTrafficJSON(
                    "method",
                    "startTest",
                    JSONObject().apply {
                        put("serverUrl", serverUrl)
                        put("userKey", userKey)
                        // The protocol family goes to startTest as the number 6 or 4.
                        put("ipType", if (ipType == "ipv6") 6 else 4)
                    },
                )
            )
            Log.d(TAG, "Dispatched startTest to agent")
        }
    }

    // === Navigation ===

    fun showHistoryDetail(result: MeasurementResult) {
        _appState.value = AppState.HistoryDetail(result)
    }

    fun showAllMeasurements() {
        // The server history is fetched again each time the list is opened.
        measurementUserKey?.let { fetchServerHistory(it) }
        _appState.value = AppState.AllMeasurements
    }

    fun showMap() {
        _appState.value = AppState.Map
    }

    fun showProfile() {
        // Captures the key as it is at this moment; a later key change does not update the open
        // Profile screen.
        _appState.value = AppState.Profile(measurementUserKey)
    }

    // === History ===

    suspend fun restoreHistory(key: String): RestoreResult {
        // The key is trimmed and must have at least 15 characters. Entering the current key
        // returns SameKey without any network call.
        val trimmed = key.trim()
        if (trimmed.length < 15) return RestoreResult.InvalidKey
        if (trimmed == measurementUserKey) return RestoreResult.SameKey
        return withContext(Dispatchers.IO) {
            val result = se.cyvadex.bbk.restoreHistory(this@BbkViewModel, trimmed)
            // Only on success is the key saved, made current and used to fetch history; other
            // results change nothing.
            if (result == RestoreResult.Success) {
                historyStore.saveHashkey(trimmed)
                measurementUserKey = trimmed
                fetchServerHistory(trimmed)
            }
            result
        }
    }

    /**
     * Local history and the key are cleared, the agent's hashkey is set to empty and a new
     * configuration is requested; its answer is handled by handleConfig as a configuration event.
     */
    fun deleteHistory() {
        historyStore.clearHistory()
        _measurementHistory.value = emptyList()
        measurementUserKey = null
        measurementServerUrl = null
        agentClient.send(
            JSONFactory.makeTrafficJSON(
                "method",
                "saveConfigurationOption",
                JSONObject().apply { put("Client.hashkey", "") },
            )
        )
        agentClient.send(JSONFactory.makeTrafficJSON("method", "getConfiguration"))
        _appState.value = AppState.Ready(cachedConnectionType)
    }

    /**
     * Clearing the pending flag stops a late agentReady from starting the run that was abandoned.
     */
    fun resetToReady() {
        stopNetworkMonitoring()
        pendingMeasurementStart = false
        agentClient.send(JSONFactory.makeTrafficJSON("method", "resetTest"))
        clearRunAccumulators()
        _appState.value = AppState.Ready(cachedConnectionType)
    }

    /**
     * Abort is sent before the reset; stopping monitoring twice does no harm.
     */
    fun cancelMeasurement() {
        agentClient.send(JSONFactory.makeTrafficJSON("method", "abortTest"))
        stopNetworkMonitoring()
        resetToReady()
    }

    /**
     * The agent is disconnected before the network check; reaching Ready again does not itself
     * reconnect the agent.
     */
    fun retryConnection() {
        viewModelScope.launch {
            _appState.value = AppState.Splash
            agentClient.disconnect()
            checkNetworkAndStartAgent()
        }
    }

    /**
     * Clears every per-run value and the live mobnet. savedIsp, the speed samples,
     * measurementStartTime and reportUploadFailed are not cleared here.
     */
    internal fun clearRunAccumulators() {
        accLatency = 0f
        accDownload = 0f
        accUpload = 0f
        completedTasks.clear()
        savedServer = null
        accNetwork = null
        accMobnet = null
        _liveMobnet.value = null
        accTotBytesSent = 0
        accTotBytesReceived = 0
        accLat = null
        accLon = null
        accIpType = null
        accOperatorInfo = null
        accOperatorBadInfo = null
        accMeasurementId = null
        accRating = null
        accIspSpeedName = null
    }

    /**
     * Decimal units: 2_500_000 gives "2.5 MB", 4_200 gives "4 kB" and 999 gives "999 B".
     * String.format uses the default locale, so the decimal separator may be a comma.
     */
    private fun formatBytes(bytes: Long): String {
        return when {
            bytes >= 1_000_000 -> String.format("%.1f MB", bytes / 1e6)
            bytes >= 1000 -> String.format("%.0f kB", bytes / 1000.0)
            else -> "$bytes B"
        }
    }

    /** Name of the cached server whose URL contains [prefix]. */
    private fun resolveServerNameFromPrefix(prefix: String): String? {
        // Returns the first server whose url contains the prefix; an empty name gives null, so the
        // caller falls back to the raw prefix.
        val servers = cachedServers ?: return null
        for (i in 0 until servers.length()) {
            val s = servers.optJSONObject(i) ?: continue
            if (s.optString("url").contains(prefix)) {
                return s.optString("name").ifEmpty { null }
            }
        }
        return null
    }

    /**
     * Both network callbacks are unregistered and the agent connection is closed when the view
     * model is cleared.
     */
    override fun onCleared() {
        super.onCleared()
        connectionInfoCallback?.let {
            try {
                connectivityManager.unregisterNetworkCallback(it)
            } catch (_: Exception) {
            }
        }
        stopNetworkMonitoring()
        agentClient.disconnect()
    }
}
