package se.cyvadex.bbk

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver

/**
 * A [ResultReceiver] whose only job is to signal the caller when the agent has grabbed its port.
 *
 * On [RESULT_CODE_OK] the port is read from the "port" entry of the result bundle and handed
 * to [onPortReceived] if it is non-empty; [RESULT_CODE_FAILED] and other codes are ignored.
 */
class AgentPortReceiver(private val onPortReceived: (String) -> Unit) :
    ResultReceiver(Handler(Looper.getMainLooper())) {

    /**
     * Called through the main-looper Handler, so onPortReceived runs on the main thread.
     */
    override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
        when (resultCode) {
            RESULT_CODE_OK -> {
                // A null bundle or absent "port" entry becomes an empty string, which the check
                // below drops.
                val port = resultData?.getString("port").orEmpty()
                if (port.isNotEmpty()) onPortReceived(port)
            }
            RESULT_CODE_FAILED -> Unit
        }
    }

    companion object {
        const val RESULT_CODE_OK = 0
        const val RESULT_CODE_FAILED = 1
    }
}
