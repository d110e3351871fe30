/*
 * Stand-in for the web services that the app and its measurement agent call (this host has no
 * network): HTTPS on port 443 of this machine for the API and probe hosts, and on port 8443 for the
 * measurement servers, under the names in stubs/web/hosts, with a certificate made by
 * tools/android-prepare.sh. Measurements live in memory, seeded from stubs/web/seed.json.
 */
package se.cyvadex.bbk.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs two HTTPS servers on this machine from one PKCS12 keystore: one on port 443 answers the API
 * routes and one on MEASUREMENT_PORT answers ticket, latency, download and upload requests, each
 * served on a daemon thread pool, with any thrown exception turned into a 500 JSON reply and the
 * exchange closed in every case. Results live only in the in-memory map keyed by meter key, filled
 * at load from the seed file and by uploaded reports, whose ids count up from 10000; paging,
 * storing and the id counter are synchronized on the object. The download route streams zero bytes
 * of the requested length, the upload route only counts the bytes it receives, and a report's
 * rating comes from fixed download thresholds of 10 and 100. start must run before any request is
 * answered, and stopApi drops only the API server, which a later start brings back.
 */
object StandInWeb {
    const val MEASUREMENT_PORT = 8443
    private val seed = JSONObject(File("stubs/web/seed.json").readText())
    private val stored = HashMap<String, MutableList<JSONObject>>()
    private var nextId = 10_000
    private var api: HttpsServer? = null
    private var measurement: HttpsServer? = null

    init {
        val byKey = seed.getJSONObject("measurements")
        for (key in byKey.keys()) {
            val arr = byKey.getJSONArray(key)
            stored[key] = (0 until arr.length()).map { arr.getJSONObject(it) }.toMutableList()
        }
    }

    /** Starts both servers (each only if it is not running). */
    @Synchronized
    fun start() {
        if (api == null) api = serve(443) { ex, path -> apiRoute(ex, path) }
        if (measurement == null) measurement = serve(MEASUREMENT_PORT) { ex, path -> measurementRoute(ex, path) }
    }

    /** Stops the API host only, as when the web service is out of reach. */
    @Synchronized
    fun stopApi() {
        api?.stop(0)
        api = null
    }

    private fun serve(port: Int, route: (HttpExchange, String) -> Unit): HttpsServer {
        val keys = KeyStore.getInstance("PKCS12")
        FileInputStream("target/stub-tls/keystore.p12").use { keys.load(it, "changeit".toCharArray()) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keys, "changeit".toCharArray())
        val tls = SSLContext.getInstance("TLS", "SunJSSE").apply { init(kmf.keyManagers, null, null) }
        return HttpsServer.create(InetSocketAddress(port), 64).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-web-$port").apply { isDaemon = true } }
            createContext("/") { ex ->
                try {
                    route(ex, ex.requestURI.path)
                } catch (e: Exception) {
                    reply(ex, 500, JSONObject().put("error", e.toString()))
                } finally {
                    ex.close()
                }
            }
            start()
        }
    }

    private fun apiRoute(ex: HttpExchange, path: String) {
        val q = query(ex)
        when (path) {
            "/1x1pixel.jpg" -> reply(ex, 200, PIXEL, "image/gif")
            "/api/servers" -> reply(ex, 200, JSONObject()
                .put("ip", ex.remoteAddress.address.hostAddress)
                .put("ispname", seed.getString("ispname"))
                .put("servers", servers()))
            "/api/measurements" -> reply(ex, 200, page(q["key"].orEmpty(), q["max"]?.toIntOrNull() ?: 50, q["from"]))
            "/api/report" -> reply(ex, 200, saveReport(ex, JSONObject(ex.requestBody.readBytes().decodeToString())))
            else -> reply(ex, 404, JSONObject().put("error", "not found"))
        }
    }

    private fun servers() = JSONArray()
        .put(server("https://stho.measure.example", "Stockholm", "ipv4"))
        .put(server("https://gbg1.measure.example", "Gothenburg", "ipv4"))
        .put(server("https://v6st.measure.example", "Stockholm IPv6", "ipv6"))
        .put(server("https://stho.measure.example", "Närmaste mätserver", ""))

    private fun server(host: String, name: String, type: String) =
        JSONObject().put("url", "$host:$MEASUREMENT_PORT").put("name", name).put("type", type)

    /** Newest first; with [from], the page starts after the measurement of that id. */
    @Synchronized
    private fun page(key: String, max: Int, from: String?): JSONObject {
        val all = stored[key].orEmpty().sortedWith(compareByDescending<JSONObject> { it.getLong("ts") }.thenByDescending { it.getInt("id") })
        val start = from?.let { id -> all.indexOfFirst { it.optString("id") == id } + 1 } ?: 0
        val rest = all.drop(start)
        return JSONObject()
            .put("measurements", JSONArray(rest.take(max)))
            .put("remaining", maxOf(0, rest.size - max))
    }

    /** Stores an uploaded result (and any buffered ones) under its meter ID; answers its ID and rating. */
    @Synchronized
    private fun saveReport(ex: HttpExchange, report: JSONObject): JSONObject {
        val key = report.getString("key")
        val id = nextId++
        val down = report.getDouble("down")
        stored.getOrPut(key) { mutableListOf() }.add(JSONObject()
            .put("id", id).put("down", down).put("up", report.getDouble("up"))
            .put("latency", report.getDouble("latency")).put("isp", seed.getString("ispname"))
            .put("server", report.optString("server")).put("ts", System.currentTimeMillis() / 1000))
        // Results whose upload failed before come back buffered with the next report.
        val buffered = JSONArray(report.optString("buffered").ifEmpty { "[]" })
        for (i in 0 until buffered.length()) {
            val m = buffered.getJSONObject(i)
            if (m.has("down")) stored.getOrPut(m.optString("key", key)) { mutableListOf() }.add(JSONObject()
                .put("id", nextId++).put("down", m.getDouble("down")).put("up", m.getDouble("up"))
                .put("latency", m.getDouble("latency")).put("isp", seed.getString("ispname"))
                .put("server", m.optString("server")).put("ts", m.getLong("t")))
        }
        val rating = when {
            down >= 100 -> "good"
            down >= 10 -> "acceptable"
            else -> "poor"
        }
        return JSONObject()
            .put("MeasurementID", id.toString())
            .put("rating", rating)
            .put("ip", ex.remoteAddress.address.hostAddress)
            .put("subscription", seed.getJSONObject("subscription"))
            .put("subscription_info", seed.getJSONArray("subscription_info"))
    }

    private fun measurementRoute(ex: HttpExchange, path: String) {
        when (path) {
            // The ticket's first four characters name the server: the first label of its host.
            "/ticket" -> reply(ex, 200, JSONObject()
                .put("ticket", ex.requestHeaders.getFirst("Host").take(4) + "-" + System.nanoTime()))
            "/latency" -> reply(ex, 200, "pong".toByteArray(), "text/plain")
            "/download" -> {
                val bytes = query(ex)["bytes"]?.toLongOrNull() ?: 0L
                ex.sendResponseHeaders(200, bytes)
                val chunk = ByteArray(64 * 1024)
                ex.responseBody.use { out ->
                    var left = bytes
                    while (left > 0) {
                        val n = minOf(left, chunk.size.toLong()).toInt()
                        out.write(chunk, 0, n)
                        left -= n
                    }
                }
            }
            "/upload" -> {
                val received = ex.requestBody.use { it.copyTo(java.io.OutputStream.nullOutputStream()) }
                reply(ex, 200, JSONObject().put("received", received))
            }
            else -> reply(ex, 404, JSONObject().put("error", "not found"))
        }
    }

    private fun query(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            val (k, v) = it.split('=', limit = 2)
            k to URLDecoder.decode(v, "UTF-8")
        }

    private fun reply(ex: HttpExchange, code: Int, json: JSONObject) =
        reply(ex, code, json.toString().toByteArray(), "application/json")

    private fun reply(ex: HttpExchange, code: Int, body: ByteArray, type: String) {
        ex.responseHeaders.add("Content-Type", type)
        if (ex.requestMethod == "HEAD") {
            ex.sendResponseHeaders(code, -1)
            return
        }
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    /** A 1x1 transparent GIF. */
    private val PIXEL = byteArrayOf(
        71, 73, 70, 56, 57, 97, 1, 0, 1, 0, -128, 0, 0, 0, 0, 0, -1, -1, -1, 33, -7, 4, 1, 0, 0, 0, 0,
        44, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 68, 1, 0, 59,
    )
}
