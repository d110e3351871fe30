/*
 * Loads the next page of up to 50 measurements after lastId and merges it into the local history
 * store. It then republishes the whole stored history and the server's remaining count on the main
 * thread. A failed response, a missing body or a missing measurements array ends the call without
 * touching state, and exceptions are only logged.
 */
package se.cyvadex.bbk

import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

import org.json.JSONObject

internal class FetchMoreServerHistory(private val hashkey: String,
                                      private val lastId: String,
                                      private val viewModel: BbkViewModel) {
    suspend fun run() {
        try {
            val url = "https://frontend.bredbandskollen.se/api/measurements?key=$hashkey&max=50&from=$lastId"
            val req = Request.Builder().url(url).build()
            val body = viewModel.probeClient.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return
                resp.body?.string()
            } ?: return
            val json         = JSONObject(body)
            val measurements = json.optJSONArray("measurements") ?: return
            val remaining    = json.optInt("remaining", 0)
            viewModel.historyStore.mergeFromServer(measurements)
            withContext(Dispatchers.Main) {
                viewModel._measurementHistory.value = viewModel.historyStore.load()
                viewModel._historyRemaining.value = remaining
            }
        } catch (e: Exception) {
            Log.w("BbkViewModel", "fetchMoreServerHistory failed: ${e.message}")
        }
    }
}
