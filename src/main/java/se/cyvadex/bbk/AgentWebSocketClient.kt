package se.cyvadex.bbk

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * The app's link to the measurement agent: a WebSocket to the agent's port on the loopback
 * address, opened with the agent's listen password. Text sent before the socket is open waits in
 * a queue; every text frame from the agent comes out of [messages].
 */
class AgentWebSocketClient {
    private val client = OkHttpClient()
    private val incoming = Channel<String>(Channel.UNLIMITED)
    val messages: Flow<String> = incoming.receiveAsFlow()

    private var socket: WebSocket? = null
    private var open = false
    private var url: String? = null
    private val queue = ArrayList<String>()

    @Synchronized
    fun connect(port: String, pwd: String) {
        socket?.cancel()
        url = "ws://127.0.0.1:$port/$pwd"
        openSocket()
    }

    /** Sends [text] at once when the socket is open; otherwise queues it and (re)opens the socket. */
    @Synchronized
    fun send(text: String) {
        if (open) {
            socket?.send(text)
            return
        }
        queue.add(text)
        if (socket == null) openSocket()
    }

    @Synchronized
    fun disconnect() {
        socket?.close(1000, null)
        socket = null
        open = false
    }

    private fun openSocket() {
        val target = url ?: return
        open = false
        socket = client.newWebSocket(Request.Builder().url(target).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(this@AgentWebSocketClient) {
                if (socket !== webSocket) return
                open = true
                queue.forEach { webSocket.send(it) }
                queue.clear()
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                incoming.trySend(text)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = dropped(webSocket)

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = dropped(webSocket)
        })
    }

    private fun dropped(webSocket: WebSocket) = synchronized(this) {
        if (socket === webSocket) {
            socket = null
            open = false
        }
    }
}
