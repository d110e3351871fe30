/*
 * Runs a native measurement agent for each intent the service handles and reports a port back
 * through a ResultReceiver taken from that intent. onHandleIntent first copies the receiver and
 * the settings map out of the extras, then calls runAgent, which does not return until the native
 * code finishes. The receiver and port fields are shared state, so setPortCallback only works once
 * extractExtras has stored a receiver.
 */
package se.cyvadex.bbk.agent

import android.content.Intent
import android.os.Bundle
import android.os.ResultReceiver
import android.util.Log
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class MeasurementAgentService : Hilt_MeasurementAgentService("MeasurementAgentService") {

    companion object {
        const val RESULT_CODE_OK = 0
        const val RESULT_CODE_FAILED = 1
        private const val TAG = "MAG-Service"

        /**
         * The native library is loaded once, when the companion object is first initialized, so it
         * is in place before runAgent is called.
         */
        init {
            System.loadLibrary("native-lib")
        }
    }

    private lateinit var resultReceiver: ResultReceiver
    private lateinit var settings: HashMap<String, String>
    private var port: String = ""

    private external fun runAgent(settings: HashMap<String, String>)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "Starting")
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "Destroying")
    }

    override fun onHandleIntent(intent: Intent?) {

        Log.d(TAG, "Received Intent to start agent")
        intent?.let {
            extractExtras(intent)
        }

        // settings is lateinit and is only assigned in extractExtras, so a null intent leaves it
        // unset when it is read here.
        Log.d(TAG, "Settings sent to agent: $settings")
        runAgent(settings)
        Log.d(TAG, "Handle Intent finished!")
    }

    private fun extractExtras(intent: Intent) {
        // Get resultReceiver and agent settings
        resultReceiver = intent.getParcelableExtra("receiver")!!
        settings = intent.getSerializableExtra("Settings") as HashMap<String, String>
    }

    private fun setPortCallback(port: String) {
        this.port = port
        sendPortInfoToReceiver()
    }

    /**
     * With port "8080", the bundle carries port=8080 and the code is RESULT_CODE_OK; with an empty
     * port, an empty bundle goes out with RESULT_CODE_FAILED.
     */
    private fun sendPortInfoToReceiver() {
        Log.d(TAG, "Sending port=$port to ResultReceiver")
        val bundle = Bundle()
        var resultCode = RESULT_CODE_FAILED
        if (port.isNotEmpty()) {
            bundle.putString("port", port)
            resultCode = RESULT_CODE_OK
        }
        resultReceiver.send(resultCode, bundle)
    }
}
