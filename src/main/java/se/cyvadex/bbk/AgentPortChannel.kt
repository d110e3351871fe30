package se.cyvadex.bbk

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Singleton channel used to forward the agent's assigned port to observers
 * through a [StateFlow]. The value is null until a port has been delivered.
 */
object AgentPortChannel {
    private val _port = MutableStateFlow<String?>(null)
    val port: StateFlow<String?> = _port

    /**
     * StateFlow skips a value equal to the current one, so redelivering the same port notifies no
     * collector.
     */
    fun deliver(port: String) {
        _port.value = port
    }
}
