/*
 * Passes each non-null port string to the view model's onAgentPortReceived and ignores null
 * emissions.
 */
package se.cyvadex.bbk

import kotlinx.coroutines.flow.FlowCollector

internal class PortCollector(private val viewModel: BbkViewModel) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        if (value != null) viewModel.onAgentPortReceived(value)
    }
}
