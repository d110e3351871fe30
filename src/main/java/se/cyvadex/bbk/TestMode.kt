package se.cyvadex.bbk

import android.location.Location
import android.os.Build

/**
 * Shared testing knobs.
 */
object TestMode {
    /** When true, connection type and location are mocked. */
    @Volatile var enabled: Boolean = false

    /** True on Android emulators. */
    val isEmulator: Boolean
        get() = (Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.contains("emulator")
                || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu")
                || Build.MODEL.contains("sdk")
                || Build.MODEL.contains("emulator"))

    /** Random connection-type string to use when [enabled] is true. */
    fun rollConnectionType(): String =
        listOf("WiFi", "Cellular", "Ethernet", "Cellular").random()

    /** Random LTE/NR/HSDPA roll for the cellular branch. */
    fun rollMobnet(): String = listOf("NR", "LTE", "HSDPA").random()

    /** Mock coordinates dropped on top of one of the major Swedish cities so
     *  the report has plausible location data in test mode. */
    fun rollLocation(): Location {
        // Each pair is (latitude, longitude) in decimal degrees.
        val cities = listOf(
            59.3293 to 18.0686,  // Stockholm
            57.7089 to 11.9746,  // Gothenburg
            55.6050 to 13.0038,  // Malmo
            59.8586 to 17.6389,  // Uppsala
            63.1792 to 14.6357,  // Ostersund
            65.5848 to 22.1567   // Lulea
        )
        // One city is chosen uniformly. No offset is added, so repeated rolls give exactly the
        // same coordinates.
        val (lat, lon) = cities.random()
        // Accuracy is never set here, so it reads 0.0 and is logged as "0.0".
        return Location("test-mode").apply {
            latitude = lat
            longitude = lon
        }
    }
}
