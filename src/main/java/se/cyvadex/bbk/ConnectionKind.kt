package se.cyvadex.bbk

/**
 * The kind of network connection the device is currently on.
 *
 * [displayLabel] / [labelKey] return the English label.
 */
enum class ConnectionKind {
    WIFI,
    CELLULAR,
    WIRED_ETHERNET,
    OFFLINE;

    /** Human-readable English label for the connection kind. */
    val labelKey: String
        get() = when (this) {
            WIFI -> "Wi-Fi"
            CELLULAR -> "Mobile network"
            WIRED_ETHERNET -> "Ethernet"
            OFFLINE -> "No connection"
        }

    /** Human-readable English label for the connection kind. */
    val displayLabel: String get() = labelKey

    /** Network token sent in reports. */
    val reportToken: String
        get() = when (this) {
            // Each token maps back to this kind through ConnectionModel.kind. "UNKNOWN" matches no
            // rule there and falls back to OFFLINE, so the round trip holds for every kind.
            WIFI -> "WIFI"
            CELLULAR -> "MOBILE"
            WIRED_ETHERNET -> "ETHERNET"
            OFFLINE -> "UNKNOWN"
        }

    /**
     * Normalized kind token: "WiFi" | "Cellular" | "Wired" | "Connected".
     * Offline maps to "Connected".
     */
    val legacyToken: String
        get() = when (this) {
            // Only OFFLINE shares a token with no other kind's label, so "Connected" alone can't
            // tell offline apart.
            WIFI -> "WiFi"
            CELLULAR -> "Cellular"
            WIRED_ETHERNET -> "Wired"
            OFFLINE -> "Connected"
        }

    /** True for a cellular connection. */
    fun isMobile(): Boolean = this == CELLULAR
}
