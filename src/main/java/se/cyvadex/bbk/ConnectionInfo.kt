package se.cyvadex.bbk

/** Connection kind and traits of a network. */
data class ConnectionInfo(
    val kind: ConnectionKind,
    // radioTech is the source of both reportRadioTech and mobileGeneration.
    val radioTech: String?,
    val supportsIPv4: Boolean,
    val supportsIPv6: Boolean,
    // Wi-Fi only (null off Wi-Fi or when unknown): the standard and the SSID.
    val wifiStandard: String?,
    val wifiSSID: String?,
    // Wi-Fi signal level in dBm.
    val wifiSignalDbm: Int?,
) {
    /** The radio technology to report: mobile links only, shortened via
        [ConnectionModel.shortRadioTech]. */
    val reportRadioTech: String?
        get() = if (kind.isMobile()) ConnectionModel.shortRadioTech(radioTech) else null

    /** Mobile-only generation hint; see [ConnectionModel.generation]. */
    val mobileGeneration: String?
        get() = if (kind.isMobile()) ConnectionModel.generation(radioTech) else null

    /** Display label, with Wi-Fi standard/SSID/signal or mobile generation
        appended where known. */
    val displayLabel: String get() = composeLabel(kind.labelKey)

    /** Display label built on the translated kind label. */
    fun localizedDisplayLabel(tr: (String) -> String): String = composeLabel(tr(kind.labelKey))

    val isMobile: Boolean get() = kind.isMobile()

    /**
     * Example: WIFI with standard "Wi-Fi 6", SSID "home" and -60 dBm gives "base · Wi-Fi 6 · home
     * · -60 dBm".
     */
    private fun composeLabel(base: String): String {
        var label = base
        when (kind) {
            ConnectionKind.WIFI -> {
                if (!wifiStandard.isNullOrBlank()) label += " · $wifiStandard"
                // Only empty SSIDs are skipped, so a whitespace-only SSID is still appended,
                // unlike a blank standard.
                if (!wifiSSID.isNullOrEmpty()) label += " · $wifiSSID"
                if (wifiSignalDbm != null) label += " · $wifiSignalDbm dBm"
            }
            // Only CELLULAR appends the generation, even though mobileGeneration is set for every
            // kind where isMobile is true.
            ConnectionKind.CELLULAR -> {
                val gen = mobileGeneration
                if (gen != null) label += " · $gen"
            }
            else -> {}
        }
        return label
    }

    companion object {
        /** Highest-ranked radio technology by [ConnectionModel.generationRank];
            the first one wins on ties, null for an empty list. */
        fun bestRadioTech(techs: List<String>): String? =
            techs.reduceOrNull { a, b ->
                val ra = ConnectionModel.generationRank(a)
                val rb = ConnectionModel.generationRank(b)
                // Using >= keeps the earlier item when ranks are equal; using > would make the
                // last tied item win instead.
                if (ra >= rb) a else b
            }
    }
}
