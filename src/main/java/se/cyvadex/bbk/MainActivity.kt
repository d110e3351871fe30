/*
 * Hosts the app's single Compose screen and starts its two background services. On every creation
 * it starts the measurement agent service, handing it the settings map and a receiver whose
 * callback forwards the agent's port to AgentPortChannel. Location permission is requested only
 * after the user has agreed to the terms, and LocationService is started once permission is held.
 * The theme follows the view model's appearance mode, and the view model's measurement history can
 * be shared as CSV or JSON through the system chooser.
 */
package se.cyvadex.bbk

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.core.content.ContextCompat
import androidx.hilt.navigation.compose.hiltViewModel
import dagger.hilt.android.AndroidEntryPoint
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import org.json.JSONArray
import org.json.JSONObject
import se.cyvadex.bbk.agent.MeasurementAgentService
import se.cyvadex.bbk.location.LocationService
import se.cyvadex.bbk.ui.screens.MainActivityContent
import se.cyvadex.bbk.ui.theme.BBKTheme

@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {

    @Inject lateinit var settings: Settings
    @Inject lateinit var historyStore: MeasurementHistoryStore

    /**
     * Result launchers must be registered before the activity reaches STARTED, which is why this
     * is a property initializer. A denial is only logged, so nothing starts.
     */
    private val locationPermissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        Log.d(TAG, "Location permission granted: $granted")
        if (granted) startLocationService()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        Log.d(TAG, "MainActivity created")

        // The agent is started before the terms check, so it runs even before the user has agreed.
        startMeasurementAgent()

        // Before agreement nothing is requested here. The internal request method below can be
        // called again later from within the module.
        if (historyStore.getAgreedToTerms()) {
            requestLocationPermissionIfNeeded()
        }

        setContent {
            val viewModel: BbkViewModel = hiltViewModel()
            val appearanceMode by viewModel.appearanceMode.collectAsState()
            // Any other mode leaves the theme to follow the system setting
            val darkTheme = when (appearanceMode) {
                "light" -> false
                "dark" -> true
                else -> null
            }
            BBKTheme(darkTheme) {
                MainActivityContent(
                    viewModel = viewModel,
                    activity = this@MainActivity,
                    appearanceMode = appearanceMode
                )
            }
        }
    }

    /**
     * If permission is already held, the service starts at once. Otherwise the system dialog
     * appears and the launcher callback decides.
     */
    internal fun requestLocationPermissionIfNeeded() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
            locationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        } else {
            startLocationService()
        }
    }

    private fun startLocationService() {
        // A failed start is logged and not rethrown, so the screen still comes up without location
        // updates.
        try {
            startService(Intent(this, LocationService::class.java))
            Log.d(TAG, "Location service started")
        } catch (e: Exception) {
            Log.w(TAG, "Could not start location service: ${e.message}")
        }
    }

    private fun startMeasurementAgent() {
        val intent = Intent(this, MeasurementAgentService::class.java)
        // The callback runs when the agent reports its port, and AgentPortChannel passes the value
        // on to whoever waits for it.
        val agentReceiver = AgentPortReceiver { port ->
            Log.d(TAG, "Agent port received: $port")
            AgentPortChannel.deliver(port)
        }
        // These extra keys must match the ones the service reads, including their case.
        intent.putExtra("receiver", agentReceiver)
        intent.putExtra("Settings", settings.toHashMap())
        startService(intent)
        Log.d(TAG, "Measurement agent started")
    }

    internal fun exportHistory(format: String, history: List<BbkViewModel.MeasurementResult>) {
        // Any format other than "csv" produces JSON. The format string also becomes the file
        // extension in the subject.
        val data = if (format == "csv") buildHistoryCsv(history) else buildHistoryJson(history)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = if (format == "csv") "text/csv" else "application/json"
            putExtra(Intent.EXTRA_SUBJECT, "bredbandskollen-history.$format")
            putExtra(Intent.EXTRA_TEXT, data)
        }
        startActivity(Intent.createChooser(intent, "Bredbandskollen"))
    }

    private fun buildHistoryCsv(history: List<BbkViewModel.MeasurementResult>): String {
        // Formats timestamps in the device's default time zone. Locale.US keeps the digits ASCII.
        val df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        val sb = StringBuilder("ID;Date;Download (Mbit/s);Upload (Mbit/s);Latency (ms);Server;ISP\n")
        for (r in history) {
            // A null timestamp leaves an empty date cell, so every row keeps seven
            // semicolon-separated fields.
            val date = r.timestamp?.let { df.format(Date(it)) } ?: ""
            sb.append(r.measurementId ?: "").append(';')
            sb.append(date).append(';')
            // Two decimals with a dot separator, e.g. 93.456 becomes "93.46", so the number cannot
            // be confused with the semicolon delimiter.
            sb.append(String.format(Locale.US, "%.2f", r.downloadMbps)).append(';')
            sb.append(String.format(Locale.US, "%.2f", r.uploadMbps)).append(';')
            sb.append(String.format(Locale.US, "%.2f", r.latencyMs)).append(';')
            sb.append(r.server ?: "").append(';')
            sb.append(r.isp ?: "").append('\n')
        }
        return sb.toString()
    }

    private fun buildHistoryJson(history: List<BbkViewModel.MeasurementResult>): String {
        val arr = JSONArray()
        for (r in history) {
            val o = JSONObject()
            // A null or non-numeric id becomes 0.
            o.put("id", r.measurementId?.toLongOrNull() ?: 0L)
            o.put("down", r.downloadMbps.toDouble())
            o.put("up", r.uploadMbps.toDouble())
            o.put("latency", r.latencyMs.toDouble())
            o.put("server", r.server ?: "")
            o.put("isp", r.isp ?: "")
            // Milliseconds are converted to whole seconds by integer division, e.g. 12345 becomes
            // 12. A null timestamp becomes 0.
            o.put("ts", (r.timestamp ?: 0L) / 1000)
            arr.put(o)
        }
        // Pretty-printed with two-space indentation.
        return arr.toString(2)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    companion object {
        private const val TAG = "MainActivity"
    }
}
