/*
 * Asks the measurement frontend's servers endpoint for the caller's public IP and ISP name, then
 * writes them into the view model's state. The request goes through a one-off OkHttp client whose
 * DNS is built from the view model's protocol choice. The finally block clears the refreshing flag
 * on every path, whether the call succeeds, fails or times out.
 */
package se.cyvadex.bbk

import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

internal class ConnectionInfoFetch(private val key: String, private val viewModel: BbkViewModel) {

    suspend fun run() {
        try {
            val t = System.currentTimeMillis()
            // The timestamp parameter keeps the response from being served from a cache
            val url = "https://frontend.bredbandskollen.se/api/servers?user_key=$key&_t=$t"
            val req = Request.Builder().url(url).build()
            // This is true only when effectiveProtocol returns "ipv6"; any other result passes
            // false to ForcedFamilyDns.
            val forceIpv6 = ConnectionModel.effectiveProtocol(
                viewModel._selectedProtocol.value,
                viewModel._supportsIpv6.value
            ) == "ipv6"
            val client = OkHttpClient.Builder()
                .dns(ForcedFamilyDns(forceIpv6))
                .connectTimeout(8, TimeUnit.SECONDS)
                .readTimeout(8, TimeUnit.SECONDS)
                .build()
            // A non-2xx status and a missing body both yield null, which is reported as "error"
            // below without clearing the previously shown IP.
            val body = client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@use null
                resp.body?.string()
            }
            if (body == null) {
                viewModel._ipError.value = "error"
                return
            }
            val json = JSONObject(body)
            // Empty or absent fields keep the earlier values, and only a fully parsed response
            // clears the error.
            val ip = json.optString("ip").takeIf { it.isNotEmpty() }
            if (ip != null) viewModel._publicIP.value = ip
            val isp = json.optString("ispname").takeIf { it.isNotEmpty() }
            if (isp != null) viewModel._ispName.value = isp
            viewModel._ipError.value = null
        } catch (e: SocketTimeoutException) {
            viewModel._publicIP.value = null
            viewModel._ipError.value = "timeout"
        } catch (e: Exception) {
            viewModel._publicIP.value = null
            viewModel._ipError.value = "error"
        } finally {
            viewModel._isRefreshingIP.value = false
        }
    }
}
