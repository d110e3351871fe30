package se.cyvadex.bbk

/**
 * Ends in the Error state, never Idle, with collected data cleared and monitoring stopped.
 */
internal fun onNetworkLost(model: BbkViewModel) {
    // Tell the agent to abort the running test.
    model.agentClient.send(JSONFactory.makeTrafficJSON("method", "abortTest"))
    model.stopNetworkMonitoring()
    // Drop the aborted run's collected data before overwriting _appState.
    model.clearRunAccumulators()
    // Report a specific error rather than Idle, so the cause is shown.
    model._appState.value = BbkViewModel.AppState.Error(L10n.tr("The network connection was lost during the measurement"))
}
