package se.cyvadex.bbk

import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import android.os.Build
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * Utility class for logging measurement reports when there's no internet connection.
 */
object StartupReportLogger {
    private const val BUFFERED_MEASUREMENTS_KEY = "bufferedMeasurements"
    private const val PREFS_NAME = "BredbandskollnPrefs"

    /**
     * Log a no-connectivity report with the specified location.
     * This is useful when the app starts without internet connection.
     * 
     * @param context Application context
     * @param location Current device location, or null if not available
     * @return true if report was logged, false otherwise
     */
    fun logNoConnectionReport(context: Context, location: Location?): Boolean {
        // Nothing is logged without a location
        if (location == null) return false
        // Any exception, including one from reading a corrupt buffer, yields false. The log time
        // is then not updated.
        return try {
            // The zone is UTC so the literal 'Z' is accurate; Locale.US keeps the digits ASCII.
            val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
            
            val json = JSONObject().apply {
                put("timestamp", dateFormat.format(Date()))
                put("measurement_type", "no_connectivity")
                put("reason", "No network connection at startup")
                
                // Coordinates and accuracy are stored as strings, not JSON numbers.
                put("lat", location.latitude.toString())
                put("lon", location.longitude.toString())
                put("accuracy", location.accuracy.toString())
                
                // Add connectivity state (all false for no connection)
                put("ipv4-client-connectivity", "false")
                put("ipv6-client-connectivity", "false")
                put("ipv6-resolver-connectivity", "false")
                put("validating-resolver", "false")
                
                // Add basic device info
                put("appname", "Android")
                put("appver", Build.VERSION.RELEASE)
                put("system", "Android ${Build.VERSION.RELEASE}")
                put("machine", "${Build.MANUFACTURER} ${Build.MODEL}")
            }
            
            // Add schema to the JSON object
            MeasurementValidator.addSchema(json)
            
            // Save to local buffer
            saveToBuffer(context, json)
            
            // Update last log time
            updateLastLogTime(context)
            
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Save a failed measurement to the buffer.
     * Validates the measurement before saving to ensure quality data.
     * 
     * @param context Application context
     * @param measurement JSONObject containing measurement data
     * @return true if measurement was valid and saved, false otherwise
     */
    fun saveFailedMeasurement(context: Context, measurement: JSONObject): Boolean {
        // Validate the measurement before saving
        val validationResult = MeasurementValidator.validate(measurement)
        
        // Only save completed measurements
        if (validationResult != MeasurementValidator.MeasurementType.COMPLETED_MEASUREMENT) {
            return false
        }
        
        // Add schema to the JSON object before saving
        MeasurementValidator.addSchema(measurement)
        
        // There is no try here: a corrupt stored buffer makes JSONArray throw to the caller. This
        // path also leaves lastLocationLogTime unchanged.
        saveToBuffer(context, measurement)
        return true
    }

    /**
     * Logs a no-connectivity report unless one was logged within the last 5 minutes.
     */
    fun logNoConnectionReportIfNeeded(context: Context, location: Location?): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The default of 0 means the first call is never throttled.
        val lastLogTime = prefs.getLong("lastLocationLogTime", 0)
        val fiveMinutesMillis = 5 * 60 * 1000L
        val now = System.currentTimeMillis()
        // 5 * 60 * 1000 = 300000 ms. If the clock moves backwards, the difference is negative and
        // logging stays blocked until the clock passes the stored time.
        if ((now - lastLogTime) >= fiveMinutesMillis) {
            // Returns false for a null location without updating the log time, so the next call
            // tries again.
            return logNoConnectionReport(context, location)
        }
        return false
    }

    /**
     * Get buffered measurements as JSON string
     */
    fun getBufferedMeasurements(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // "[]" when nothing is buffered, so JSONArray always gets a parseable default.
        return prefs.getString(BUFFERED_MEASUREMENTS_KEY, "[]") ?: "[]"
    }

    /**
     * Clear all buffered measurements
     */
    fun clearBuffered(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().remove(BUFFERED_MEASUREMENTS_KEY).apply()
    }

    /**
     * Get count of buffered measurements
     */
    fun getBufferedCount(context: Context): Int {
        return try {
            val bufferedJson = getBufferedMeasurements(context)
            // Unparseable stored data counts as zero entries.
            JSONArray(bufferedJson).length()
        } catch (e: Exception) {
            0
        }
    }

    /**
     * Entries accumulate until clearBuffered removes them all.
     */
    private fun saveToBuffer(context: Context, report: JSONObject) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val current = getBufferedMeasurements(context)
        
        // Append to array
        val array = JSONArray(current)
        array.put(report)
        
        // apply() updates the in-memory preferences at once, so the next read sees the appended
        // entry even before the disk write finishes.
        prefs.edit().putString(BUFFERED_MEASUREMENTS_KEY, array.toString()).apply()
    }

    private fun updateLastLogTime(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putLong("lastLocationLogTime", System.currentTimeMillis()).apply()
    }
}
