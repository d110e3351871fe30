package se.cyvadex.bbk

import org.json.JSONArray
import org.json.JSONObject

/**
 * Measurement validator for pre-upload validation.
 *
 * Validates measurements before syncing to the server:
 * - Timestamp validation
 * - Measurement type detection (no_connectivity vs completed measurement)
 */
object MeasurementValidator {

    // Key under which the schema version is stored in a measurement.
    const val SCHEMA_KEY = "_bbk_schema"
    /**
     * Value written under SCHEMA_KEY by addSchema.
     */
    const val SCHEMA_VERSION = 1

    enum class MeasurementType {
        NO_CONNECTIVITY,
        COMPLETED_MEASUREMENT,
        UNKNOWN
    }

    /**
     * Validate a measurement object before upload.
     * Returns the measurement type if valid, or UNKNOWN if invalid.
     */
    fun validate(measurement: JSONObject): MeasurementType {
        // Any exception while reading fields is reported as UNKNOWN rather than thrown.
        return try {
            // Check timestamp exists
            if (!measurement.has("timestamp")) {
                // Every accepted type needs a timestamp.
                return MeasurementType.UNKNOWN
            }

            // Check for an explicit measurement type
            if (measurement.has("measurement_type")) {
                val type = measurement.getString("measurement_type")
                // An explicit type decides alone: an unrecognised type is UNKNOWN even when "t" is
                // present.
                return when (type) {
                    "no_connectivity" -> {
                        // Verify required no_connectivity fields
                        if (measurement.has("lat") && measurement.has("lon")) {
                            MeasurementType.NO_CONNECTIVITY
                        } else {
                            MeasurementType.UNKNOWN
                        }
                    }
                    // A failed upload still counts as a completed measurement.
                    "upload_failed" -> MeasurementType.COMPLETED_MEASUREMENT
                    else -> MeasurementType.UNKNOWN
                }
            }

            // Check for completed measurement
            if (measurement.has("t")) {
                return MeasurementType.COMPLETED_MEASUREMENT
            }

            MeasurementType.UNKNOWN

        } catch (e: Exception) {
            MeasurementType.UNKNOWN
        }
    }

    /**
     * Filter array of measurements, keeping only valid ones.
     * Invalid measurements are left out of the result.
     */
    fun filterValid(measurements: JSONArray): List<JSONObject> {
        val valid = mutableListOf<JSONObject>()

        for (i in 0 until measurements.length()) {
            try {
                // Elements that are not JSON objects throw here and are skipped.
                val m = measurements.getJSONObject(i)
                val type = validate(m)
                if (type != MeasurementType.UNKNOWN) {
                    valid.add(m)
                }
            } catch (e: Exception) {
                // Skip invalid JSON objects
            }
        }

        return valid
    }

    /**
     * Set the schema version on the measurement.
     */
    fun addSchema(measurement: JSONObject) {
        // Mutates the object in place and overwrites any existing schema value.
        measurement.put(SCHEMA_KEY, SCHEMA_VERSION)
    }
}
