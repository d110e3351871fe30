package se.cyvadex.bbk

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager

/**
 * Reports the active network's state. When TestMode is enabled, check() returns a random type
 * instead of querying the system.
 */
class NetworkMonitor(private val context: Context) {
    sealed class Status {
        object Disconnected : Status()
        data class ConnectedType(val type: String) : Status()   // "WiFi", "Cellular", ...
        object Connected : Status()                             // generic fallback
    }

    fun check(): Status {
        // In test mode Disconnected is never returned, so hasConnectivity() is always true.
        // Cellular is listed twice in the roll, so it comes up half the time.
        if (TestMode.enabled) return Status.ConnectedType(TestMode.rollConnectionType())
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return Status.Disconnected
        val net = cm.activeNetwork ?: return Status.Disconnected
        val caps = cm.getNetworkCapabilities(net) ?: return Status.Disconnected
        // An active network without INTERNET capability still counts as Disconnected.
        if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return Status.Disconnected
        return when {
            // The order matters: a network carrying several transports is labelled by the first
            // match, WiFi before Cellular before Ethernet.
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> Status.ConnectedType("WiFi")
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> Status.ConnectedType("Cellular")
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> Status.ConnectedType("Ethernet")
            else -> Status.Connected
        }
    }

    /**
     * Both Connected and ConnectedType count as having connectivity.
     */
    fun hasConnectivity(): Boolean = check() !is Status.Disconnected

    fun wifiRssiDbm(): Int? = try {
        val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        // 0 and -127 are treated as "no valid reading"
        wm?.connectionInfo?.rssi?.takeIf { it != 0 && it != -127 }
    } catch (_: Exception) {
        null
    }

    /** Decode the Wi-Fi generation from WifiInfo.wifiStandard. Returns null
     *  when the standard is unknown or unavailable. */
    fun wifiStandard(): String? = try {
        val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        val standard = wm?.connectionInfo?.wifiStandard
        // A null or unrecognised standard constant falls through to null.
        when (standard) {
            ScanResult.WIFI_STANDARD_LEGACY -> "Wi-Fi 1/3"   // 802.11a/b/g
            ScanResult.WIFI_STANDARD_11N    -> "Wi-Fi 4"
            ScanResult.WIFI_STANDARD_11AC   -> "Wi-Fi 5"
            ScanResult.WIFI_STANDARD_11AX   -> "Wi-Fi 6"
            ScanResult.WIFI_STANDARD_11BE   -> "Wi-Fi 7"
            else                          -> null
        }
    } catch (_: Exception) {
        null
    }

    /** The Wi-Fi network's SSID, or null if not connected / not accessible. */
    fun wifiSsid(): String? = try {
        val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        val raw = wm?.connectionInfo?.ssid
        // Android wraps SSIDs in quotes ("MyNetwork"); an unavailable SSID
        // comes back as "<unknown ssid>" or blank.
        // Quotes are removed only when present at both ends; an unquoted name is returned
        // unchanged.
        raw?.takeIf { it.isNotBlank() && it != "<unknown ssid>" }
            ?.removeSurrounding("\"")
    } catch (_: Exception) {
        null
    }
}
