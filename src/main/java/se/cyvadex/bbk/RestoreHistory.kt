/*
 * Checks a hashkey against the measurements API, asking for at most one result, and maps the
 * outcome to a RestoreResult. A failed HTTP status, a missing body or any thrown exception gives
 * NetworkError. An absent or empty measurements array gives NotFound. Only when a measurement
 * exists is the key saved to the agent's configuration, followed by a getConfiguration request.
 */
package se.cyvadex.bbk

import java.net.URLEncoder

import okhttp3.Request
import org.json.JSONObject

internal fun restoreHistory(
    model: BbkViewModel,
    trimmed: String,
): BbkViewModel.RestoreResult =
    try {
        // The key is URL-encoded so characters such as '&' or spaces cannot break the query
        // string.
        val url = "https://frontend.measure.example/api/measurements?key=${URLEncoder.encode(trimmed, "UTF-8")}&max=1"
        val req = Request.Builder().url(url).build()
        model.probeClient.newCall(req).execute().use { response ->
            if (!response.isSuccessful) return@restoreHistory BbkViewModel.RestoreResult.NetworkError
            val json = response.body?.string() ?: return@restoreHistory BbkViewModel.RestoreResult.NetworkError
            val arr = JSONObject(json).optJSONArray("measurements")
            if (arr == null || arr.length() == 0) return@restoreHistory BbkViewModel.RestoreResult.NotFound

            // Store the hashkey in the agent's configuration, then ask the
            // agent for its configuration so the saved values are picked up.
            model.agentClient.send(
                JSONFactory.makeTrafficJSON(
                    "method",
                    "saveConfigurationOption",
                    JSONObject().apply { put("Client.hashkey", trimmed) },
                ),
            )
            model.agentClient.send(JSONFactory.makeTrafficJSON("method", "getConfiguration"))
            BbkViewModel.RestoreResult.Success
        }
    } catch (_: Exception) {
        // This also covers a malformed body, because the JSONObject parse throws.
        BbkViewModel.RestoreResult.NetworkError
    }
