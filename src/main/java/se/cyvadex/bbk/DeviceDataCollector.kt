package se.cyvadex.bbk

import android.content.Context
import android.location.Location
import android.util.Log

import org.json.JSONArray
import org.json.JSONObject

/**
 * Data collection for reporting: gathers the network / mobnet / location /
 * buffered-measurement fields of a submission from the network monitor,
 * device information and the startup log buffer.
 */
class DeviceDataCollector(
    private val networkMonitor: NetworkMonitor,
    private val deviceInfo: DeviceInformation?
) {

    companion object {
        private const val TAG = "DDC"
    }

    /**
     * Builds the report request for the measurement save:
     *  - network: report network token;
     *  - mobnet: mobile network type, present ONLY for cellular;
     *  - lon / lat / accuracy: coordinate and horizontal accuracy, each
     *    present ONLY when a location was available;
     *  - buffered: startup-buffered measurements, ONLY when available.
     */
    fun buildSaveReportArgs(location: Location?, context: Context): JSONObject {
        val args = JSONObject()

        val kind = networkKind()
        args.put("network", kind.reportToken)
        if (kind == ConnectionKind.CELLULAR) {
            // For cellular, mobnet is always sent. Test mode replaces the value, and missing
            // device info sends "UNKNOWN" rather than omitting the key.
            args.put("mobnet", if (TestMode.enabled) TestMode.rollMobnet()
            else (deviceInfo?.cellularInfo?.value?.networkType ?: "UNKNOWN"))
        }

        // In test mode the passed location is ignored even when non-null.
        val loc = if (TestMode.enabled) TestMode.rollLocation() else location
        if (loc != null) {
            args.put("lon", loc.longitude.toString())
            args.put("lat", loc.latitude.toString())
            args.put("accuracy", loc.accuracy.toString())
        }

        val bufferCount = StartupReportLogger.getBufferedCount(context)
        if (bufferCount > 0) {
            // Any failure while reading, parsing or casting the buffer drops only the "buffered"
            // field. The rest of the report is still returned, and the buffer is not cleared here.
            try {
                val arr = JSONArray(StartupReportLogger.getBufferedMeasurements(context))
                val valid = MeasurementValidator.filterValid(arr)
                // If every buffered entry fails validation, the key is omitted.
                if (valid.isNotEmpty()) {
                    val filtered = JSONArray().apply { valid.forEach { put(it) } }
                    args.put("buffered", filtered.toString())
                    Log.d(TAG, "Sending ${valid.size} buffered measurements")
                }
            } catch (_: Exception) {
            }
        }
        return args
    }

    /**
     * Builds the minimal {network} payload.
     */
    fun buildNetDataJson(): JSONObject {
        val json = JSONObject()
        json.put("network", networkKind().reportToken)
        return json
    }

    /**
     * The connection kind from the network monitor status; a connection
     * without a type counts as Wi-Fi, no connection as offline.
     */
    private fun networkKind(): ConnectionKind {
        // A typed connection goes through ConnectionModel.kind, so a connected but unrecognised
        // type reports as OFFLINE.
        return when (val s = networkMonitor.check()) {
            is NetworkMonitor.Status.ConnectedType -> ConnectionModel.kind(s.type)
            is NetworkMonitor.Status.Connected -> ConnectionKind.WIFI
            is NetworkMonitor.Status.Disconnected -> ConnectionKind.OFFLINE
        }
    }
}
