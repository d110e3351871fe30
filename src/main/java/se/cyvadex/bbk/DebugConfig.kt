package se.cyvadex.bbk

/**
 * Debug/test flags.
 */
object DebugConfig {
    /** Forces the "no internet connection" state at startup. */
    var noConnectionAtStartup = false

    /** Makes report uploads fail. */
    var failReportUpload = false
}
