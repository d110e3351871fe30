/*
 * Fetches the first page of up to 50 measurements for hashkey and merges it into the history
 * store. On the main thread it then replaces the displayed history with the store's full contents
 * and sets the remaining count.
 */
package se.cyvadex.bbk

import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

import org.json.JSONObject

internal class FetchServerHistory(private val hashkey: String, private val viewModel: BbkViewModel) {

    suspend fun run() {
        try {
            val url = "https://frontend.bredbandskollen.se/api/measurements?key=$hashkey&max=50"
            val req = Request.Builder().url(url).build()
            val body = viewModel.probeClient.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return
                resp.body?.string()
            } ?: return
            val json         = JSONObject(body)
            val measurements = json.optJSONArray("measurements") ?: return
            // A response without "remaining" sets the count to 0.
            val remaining    = json.optInt("remaining", 0)
            // The merge runs on the caller's dispatcher, and only the two state writes switch to
            // Main.
            viewModel.historyStore.mergeFromServer(measurements)
            withContext(Dispatchers.Main) {
                viewModel._measurementHistory.value = viewModel.historyStore.load()
                viewModel._historyRemaining.value = remaining
            }
        } catch (e: Exception) {
            Log.w("BbkViewModel", "fetchServerHistory failed: ${e.message}")
        }
    }
}
