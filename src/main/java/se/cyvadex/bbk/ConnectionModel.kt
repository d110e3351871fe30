package se.cyvadex.bbk

/**
 * Platform-independent connection logic: generation parsing (2G..5G),
 * Radio Access Technology (RAT) ranking, display / report mapping, and
 * evaluation profile selection.
 */
object ConnectionModel {

    /**
     * Higher = newer generation. Unknown values rank 0.
     */
    fun generationRank(radioTech: String): Int {
        val t = radioTech.uppercase()
        return when {
            // Checks run newest first on substrings of the uppercased value. The
            // "CTRadioAccessTechnology" prefix contains none of these names, so
            // "CTRadioAccessTechnologyNRNSA" and "NRNSA" both rank 5.
            t.contains("NR") -> 5                                  // 5G
            t.contains("LTE") -> 4                                  // 4G
            // "WCDMA" and "TDSCDMA" contain "CDMA", so this 3G branch must come before the 2G one
            // or they would rank 2.
            t.contains("WCDMA") || t.contains("HSPA") || t.contains("HSDPA") || t.contains("HSUPA")
                    || t.contains("EHRPD") || t.contains("EHPRD") || t.contains("EVDO")
                    || t.contains("UMTS") || t.contains("TDSCDMA") || t.contains("TD_SCDMA") -> 3 // 3G
            t.contains("GSM") || t.contains("EDGE") || t.contains("GPRS")
                    || t.contains("CDMA") || t.contains("1XRTT") || t.contains("IDEN") -> 2      // 2G
            else -> 0                                              // unknown
        }
    }

    /** "5G" | "4G" | "3G" | "2G", or null for unknown / null input. */
    fun generation(radioTech: String?): String? {
        if (radioTech.isNullOrEmpty()) return null
        return when (generationRank(radioTech)) {
            5 -> "5G"
            4 -> "4G"
            3 -> "3G"
            2 -> "2G"
            else -> null
        }
    }

    /**
     * Strips the "CTRadioAccessTechnology" prefix: "CTRadioAccessTechnologyNRNSA" → "NRNSA".
     */
    fun shortRadioTech(radioTech: String?): String? {
        if (radioTech.isNullOrEmpty()) return null
        val prefix = "CTRadioAccessTechnology"
        return if (radioTech.startsWith(prefix)) radioTech.removePrefix(prefix) else radioTech
    }

    /**
     * Normalizes the available metadata for a connection into a single view.
     */
    fun resolve(signals: ConnectionSignals): ConnectionInfo {
        // Radio tech is kept only for CELLULAR and Wi-Fi detail only for WIFI. For other kinds
        // these fields are null whatever the signals carry.
        return ConnectionInfo(
            signals.kind,
            if (signals.kind == ConnectionKind.CELLULAR)
                ConnectionInfo.bestRadioTech(signals.radioTechs) else null,
            signals.supportsIPv4,
            signals.supportsIPv6,
            if (signals.kind == ConnectionKind.WIFI) signals.wifiStandard else null,
            if (signals.kind == ConnectionKind.WIFI) signals.wifiSSID else null,
            if (signals.kind == ConnectionKind.WIFI) signals.wifiSignalDbm else null
        )
    }

    /**
     * Maps a reported network token to its connection kind.
     */
    fun kind(fromToken: String?): ConnectionKind {
        // Null means OFFLINE. The first match wins, so a token containing both "MOBILE" and "WIFI"
        // gives CELLULAR. Unrecognised tokens also give OFFLINE.
        val n = fromToken?.uppercase() ?: return ConnectionKind.OFFLINE
        return when {
            n.contains("MOBILE") || n.contains("CELLULAR") -> ConnectionKind.CELLULAR
            n.contains("WIFI") || n.contains("WLAN") -> ConnectionKind.WIFI
            n.contains("ETHERNET") || n.contains("WIRED") -> ConnectionKind.WIRED_ETHERNET
            else -> ConnectionKind.OFFLINE
        }
    }

    /** Icon token for a reported connection type. */
    fun iconToken(token: String?): String? {
        // Wi-Fi is checked before cellular here, the reverse of kind(), so a token holding both
        // words gets "wifi".
        val n = token?.uppercase() ?: return null
        return when {
            n.contains("WIFI") || n.contains("WLAN") -> "wifi"
            n.contains("CELLULAR") || n.contains("MOBILE") -> "cellularbars"
            n.contains("ETHERNET") || n.contains("WIRED") -> "cable.connector"
            else -> null
        }
    }

    /**
     * Friendlier label for a raw RAT string: "LTE" → "4G (LTE)"; unknown
     * technologies pass through as-is (short).
     */
    fun friendlyRadioTech(radioTech: String?): String {
        if (radioTech.isNullOrEmpty()) return ""
        val gen = generation(radioTech).orEmpty()
        // Examples: "CTRadioAccessTechnologyLTE" gives "4G (LTE)", and an unranked "Foo" gives
        // "Foo".
        val short = shortRadioTech(radioTech) ?: radioTech
        return if (gen.isEmpty()) short else "$gen ($short)"
    }

    /**
     * Compact connection badge label: "WiFi", "Ethernet" or the RAT
     * generation.
     */
    fun shortLabel(networkToken: String?, radioTech: String?): String? {
        val net = networkToken?.uppercase() ?: return null
        return when {
            net.contains("WIFI") || net.contains("WLAN") -> "WiFi"
            net.contains("ETHERNET") || net.contains("WIRED") -> "Ethernet"
            // A cellular token with a null or unranked RAT gives null, the same as an unrecognised
            // network token.
            net.contains("CELLULAR") || net.contains("MOBILE") -> generation(radioTech)
            else -> null
        }
    }

    // -- Evaluation profile ------------------------------------------------

    /**
     * Which evaluation criteria apply to a connection. Cellular carries the
     * mobile generation; Ethernet (wired) and "no connection" share the
     * fixed-line profile.
     */
    sealed class EvalProfile {
        data class Mobile(val generation: String?) : EvalProfile()
        object Wifi : EvalProfile()
        object FixedLine : EvalProfile()
    }

    /** The evaluation profile selected by a connection's kind (and generation). */
    fun evalProfile(info: ConnectionInfo): EvalProfile = when (info.kind) {
        ConnectionKind.CELLULAR -> EvalProfile.Mobile(info.mobileGeneration)
        ConnectionKind.WIFI -> EvalProfile.Wifi
        ConnectionKind.WIRED_ETHERNET, ConnectionKind.OFFLINE -> EvalProfile.FixedLine
    }

    /**
     * 'selected' falls back to IPv4 when IPv6 is not supported.
     */
    fun effectiveProtocol(selected: String, supportsIPv6: Boolean): String =
        if (!supportsIPv6 && selected == "ipv6") "ipv4" else selected
}
