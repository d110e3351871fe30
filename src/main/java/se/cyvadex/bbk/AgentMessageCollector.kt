package se.cyvadex.bbk

import kotlinx.coroutines.flow.FlowCollector

// Thin collector that forwards agent messages to viewModel.handleAgentMessage().
internal class AgentMessageCollector(
    private val viewModel: BbkViewModel,
) : FlowCollector<String> {
    /**
     * Each message is handled before the flow delivers the next one.
     */
    override suspend fun emit(value: String) {
        viewModel.handleAgentMessage(value)
    }
}
