package se.cyvadex.bbk

/**
 * Platform-neutral inputs for connection metadata.
 */
data class ConnectionSignals(
    val kind: ConnectionKind,
    /** The RAT list for cellular; empty for fixed lines. */
    val radioTechs: List<String>,
    val supportsIPv4: Boolean,
    val supportsIPv6: Boolean,
    /** WiFi signal detail — null when unavailable. */
    val wifiStandard: String? = null,
    val wifiSSID: String? = null,
    val wifiSignalDbm: Int? = null
)
