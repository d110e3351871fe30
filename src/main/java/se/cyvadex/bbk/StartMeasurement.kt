package se.cyvadex.bbk

import android.util.Log

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay

internal suspend fun startMeasurement(
    model: BbkViewModel,
    ipDeferred: CompletableDeferred<String>,
) {
    // Hand the detected IP type to whoever awaits ipDeferred, then give the
    // agent a second to report agentReady before starting anyway.
    ipDeferred.complete(model.probeIpType())
    delay(1_000)
    // If a start is still pending after the wait, it is dispatched now rather than waiting longer
    // for agentReady.
    if (model.pendingMeasurementStart) {
        Log.d("BbkViewModel", "No agentReady received; assuming IDLE, dispatching start")
        model.dispatchPendingStart()
    }
}
