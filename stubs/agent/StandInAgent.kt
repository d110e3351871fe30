/*
 * Stand-in for the native measurement agent (stubs/native/native-lib.c hands runAgent over to
 * it). It listens for the app on the settings' listen address and port with a WebSocket server,
 * answers the app's methods with the agent's events, keeps its options in its config file, and
 * measures latency, download and upload for real against the measurement server it is given.
 */
package se.cyvadex.bbk.stubs

import java.io.File
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.java_websocket.WebSocket
import org.java_websocket.framing.CloseFrame
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.json.JSONArray
import org.json.JSONObject
import se.cyvadex.bbk.ForcedFamilyDns

object StandInAgent {
    private val running = java.util.Collections.synchronizedList(ArrayList<WebSocketServer>())

    /** Runs the agent for [service] until it is stopped; reports the port through the service. */
    @JvmStatic
    fun run(service: Any, settings: HashMap<String, String>) {
        val server = Agent(service, settings).server
        running.add(server)
        server.run()
    }

    /** Stops every running agent, as when the app's process ends. */
    fun stopAll() {
        synchronized(running) { running.toList().also { running.clear() } }.forEach { it.stop(1000) }
    }
}

private class Agent(private val service: Any, settings: Map<String, String>) {
    private val options = HashMap(settings)
    private val configFile = File(settings.getValue("config_file"))
    private val saved = if (configFile.exists()) JSONObject(configFile.readText()) else JSONObject()
    private var servers = JSONArray()
    private var ispname = ""
    private var lastResult: JSONObject? = null
    @Volatile private var aborted = false

    init {
        saved.keys().forEach { options[it] = saved.getString(it) }
    }

    val server = object : WebSocketServer(InetSocketAddress(options["listen_addr"], options.getValue("listen").toInt())) {
        override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
            if (handshake.resourceDescriptor != "/" + options["listen_pw"]) {
                conn.close(CloseFrame.POLICY_VALIDATION, "wrong listen password")
            }
        }

        override fun onMessage(conn: WebSocket, message: String) {
            val json = JSONObject(message)
            handle(conn, json.optString("method"), json.optJSONObject("args") ?: JSONObject())
        }

        override fun onStart() {
            service.javaClass.getDeclaredMethod("setPortCallback", String::class.java)
                .apply { isAccessible = true }.invoke(service, port.toString())
        }

        override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) {}

        override fun onError(conn: WebSocket?, ex: Exception) {}
    }

    private fun handle(conn: WebSocket, method: String, args: JSONObject) {
        when (method) {
            "clientReady" -> send(conn, "agentReady", configuration())
            "getConfiguration" -> send(conn, "configuration", configuration())
            "setConfigurationOption" -> args.keys().forEach { options[it] = args.get(it).toString() }
            "saveConfigurationOption" -> {
                args.keys().forEach {
                    options[it] = args.get(it).toString()
                    saved.put(it, options[it])
                }
                configFile.writeText(saved.toString())
            }
            "resetTest" -> send(conn, "agentReady", JSONObject())
            "abortTest" -> aborted = true
            "startTest" -> {
                aborted = false
                Thread({ measure(conn, args) }, "stand-in-agent-test").apply { isDaemon = true; start() }
            }
            "saveReport" -> Thread({ saveReport(conn, args) }, "stand-in-agent-report").apply { isDaemon = true; start() }
        }
    }

    /** The meter ID (a new one when none is stored), the measurement servers and the ISP name. */
    private fun configuration(): JSONObject {
        if (options["Client.hashkey"].isNullOrEmpty()) {
            val key = ByteArray(10).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02X".format(it) }
            options["Client.hashkey"] = key
            saved.put("Client.hashkey", key)
            configFile.writeText(saved.toString())
        }
        val hashkey = options.getValue("Client.hashkey")
        val config = JSONObject().put("hashkey", hashkey)
        try {
            val body = get(http(4), "https://${webHost()}/api/servers?user_key=$hashkey")
            val json = JSONObject(body)
            servers = json.getJSONArray("servers")
            ispname = json.optString("ispname")
            config.put("servers", servers).put("ispname", ispname)
        } catch (_: Exception) {
        }
        return config
    }

    private fun webHost() = options["Client.host"] ?: options.getValue("Measure.Webserver")

    private fun measure(conn: WebSocket, args: JSONObject) {
        val serverUrl = args.getString("serverUrl")
        val client = http(args.optInt("ipType", 4))
        var task = "latency"
        try {
            val ticket = JSONObject(get(client, "$serverUrl/ticket")).getString("ticket")
            send(conn, "taskStart", JSONObject().put("task", task))
            val rtts = (1..10).map {
                val t0 = System.nanoTime()
                get(client, "$serverUrl/latency")
                if (aborted) return
                send(conn, "taskProgress", JSONObject().put("task", task).put("progress", it / 10.0))
                (System.nanoTime() - t0) / 1e6
            }
            val latency = rtts.sorted()[rtts.size / 2]
            send(conn, "taskComplete", JSONObject().put("task", task).put("result", latency))

            task = "download"
            val received = transfer(conn, task) {
                client.newCall(Request.Builder().url("$serverUrl/download?bytes=$CHUNK").build()).execute()
                    .use { it.body!!.bytes().size.toLong() }
            } ?: return
            task = "upload"
            val sent = transfer(conn, task) {
                val body = ByteArray(CHUNK).toRequestBody("application/octet-stream".toMediaType())
                client.newCall(Request.Builder().url("$serverUrl/upload").post(body).build()).execute().use { }
                CHUNK.toLong()
            } ?: return
            send(conn, "setInfo", JSONObject().put("ticket", ticket)
                .put("totBytesSent", sent.second).put("totBytesReceived", received.second))
            lastResult = JSONObject()
                .put("key", args.getString("userKey"))
                .put("down", received.first).put("up", sent.first).put("latency", latency)
                .put("server", serverName(serverUrl))
            send(conn, "taskComplete", JSONObject().put("task", "upload").put("result", sent.first))
            send(conn, "taskComplete", JSONObject().put("task", "global"))
        } catch (e: Exception) {
            if (!aborted) send(conn, "taskError", JSONObject().put("task", task))
        }
    }

    /**
     * Repeats [step] (one request; bytes moved) for [SECONDS]; reports progress in Mbit/s and
     * completes the task unless it is upload (completed after setInfo). Null when aborted.
     */
    private fun transfer(conn: WebSocket, task: String, step: () -> Long): Pair<Double, Long>? {
        send(conn, "taskStart", JSONObject().put("task", task))
        val t0 = System.nanoTime()
        var bytes = 0L
        var elapsed = 0.0
        while (elapsed < SECONDS) {
            bytes += step()
            if (aborted) return null
            elapsed = (System.nanoTime() - t0) / 1e9
            send(conn, "taskProgress", JSONObject().put("task", task)
                .put("progress", minOf(1.0, elapsed / SECONDS)).put("result", mbps(bytes, elapsed)))
        }
        val result = mbps(bytes, elapsed)
        if (task != "upload") send(conn, "taskComplete", JSONObject().put("task", task).put("result", result))
        return result to bytes
    }

    private fun mbps(bytes: Long, seconds: Double) = bytes * 8 / 1e6 / seconds

    private fun serverName(url: String): String {
        for (i in 0 until servers.length()) {
            val s = servers.getJSONObject(i)
            if (s.optString("url") == url) return s.optString("name")
        }
        return url
    }

    /** Uploads the last result with the report fields; on failure hands the result back to the app. */
    private fun saveReport(conn: WebSocket, args: JSONObject) {
        val result = lastResult ?: return
        val report = JSONObject(result.toString())
        args.keys().forEach { report.put(it, args.get(it)) }
        try {
            val body = report.toString().toRequestBody("application/json".toMediaType())
            val answer = http(4).newCall(Request.Builder().url("https://${webHost()}/api/report").post(body).build())
                .execute().use { if (it.isSuccessful) JSONObject(it.body!!.string()) else error("HTTP ${it.code}") }
            send(conn, "measurementInfo", JSONObject()
                .put("MeasurementID", answer.getString("MeasurementID")).put("rating", answer.getString("rating")))
            send(conn, "report", JSONObject().put("ip", answer.optString("ip"))
                .put("network", args.optString("network")).put("mobnet", args.optString("mobnet"))
                .put("lat", args.opt("lat") ?: JSONObject.NULL).put("lon", args.opt("lon") ?: JSONObject.NULL)
                .put("subscription", answer.optJSONObject("subscription"))
                .put("subscription_info", answer.optJSONArray("subscription_info")))
            if (args.has("buffered")) send(conn, "event", JSONObject().put("event", "clearPendingReports"))
        } catch (e: Exception) {
            val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            val measurement = JSONObject(report.toString()).put("timestamp", iso.format(Date()))
                .put("t", System.currentTimeMillis() / 1000)
            measurement.remove("buffered")
            send(conn, "event", JSONObject().put("event", "reportUploadFailed").put("args",
                JSONObject().put("measurement", measurement).put("reason", "upload_failed")))
        }
    }

    /** A client that connects over one IP family: 6 for IPv6, else IPv4. */
    private fun http(ipType: Int) = OkHttpClient.Builder()
        .dns(ForcedFamilyDns(ipType == 6))
        .connectTimeout(3, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS)
        .build()

    private fun get(client: OkHttpClient, url: String): String =
        client.newCall(Request.Builder().url(url).build()).execute().use {
            if (!it.isSuccessful) error("HTTP ${it.code}")
            it.body!!.string()
        }

    private fun send(conn: WebSocket, event: String, args: JSONObject) {
        if (conn.isOpen) conn.send(JSONObject().put("event", event).put("args", args).toString())
    }

    companion object {
        const val CHUNK = 1 shl 20
        const val SECONDS = 1.5
    }
}
