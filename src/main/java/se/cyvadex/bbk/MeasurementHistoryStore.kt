/*
 * Keeps the measurement history as one JSON array string in SharedPreferences, alongside
 * individual app settings stored under their own keys. save, replaceLatest and mergeFromServer
 * each load the full list, change it in memory and hand it to persist, which rewrites the whole
 * array. The list is newest first and capped at MAX_ENTRIES. Server data is mapped from its own
 * field names, with seconds converted to milliseconds, before it joins the local entries. The
 * setting getters fall back to fixed defaults while their key is absent.
 */
package se.cyvadex.bbk

import android.content.SharedPreferences
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * All reads and writes use the one SharedPreferences instance passed in; writes go through
 * apply(), so a later read from the same instance sees them at once.
 */
class MeasurementHistoryStore(private val prefs: SharedPreferences) {

    fun save(result: BbkViewModel.MeasurementResult) {
        val existing = load().toMutableList()
        // Inserting at index 0 keeps the newest entry first, so take() drops the oldest; at 2000
        // stored entries, saving one more discards the previous last.
        existing.add(0, result)
        persist(existing.take(MAX_ENTRIES))
    }

    /**
     * Replace the most recent history entry with `result`, or add it
     * when the history is empty.
     */
    fun replaceLatest(result: BbkViewModel.MeasurementResult) {
        val existing = load().toMutableList()
        // Overwrites index 0 without changing the list size; only an empty history grows, to one
        // entry.
        if (existing.isNotEmpty()) existing[0] = result else existing.add(result)
        persist(existing.take(MAX_ENTRIES))
    }

    fun load(): List<BbkViewModel.MeasurementResult> {
        val json = prefs.getString(KEY_HISTORY, null) ?: return emptyList()
        // Parsing is all-or-nothing: malformed JSON or any non-object element yields an empty list
        // rather than the readable part.
        return try {
            val arr = JSONArray(json)
            (0 until arr.length()).map { fromJson(arr.getJSONObject(it)) }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Merge measurements received from the server into local history.
     * Deduplicates by measurementId, using the positive integer "id"
     * field of each server object; "ts" is in seconds.
     */
    fun mergeFromServer(serverMeasurements: JSONArray) {
        val local = load().toMutableList()
        // Local entries with a null measurementId are absent from this set, so they never block a
        // server entry.
        val existingIds = local.mapNotNull { it.measurementId }.toHashSet()
        var added = 0

        for (i in 0 until serverMeasurements.length()) {
            val m = serverMeasurements.optJSONObject(i) ?: continue
            // A missing or non-positive id (optInt returns -1 when absent) skips the object. The
            // id is turned into a string to match locally stored ids, e.g. 42 becomes "42".
            val id = m.optInt("id", -1).takeIf { it > 0 }?.toString() ?: continue
            if (id in existingIds) continue

            // Fields the server object lacks, such as networkType, lat and lon, stay null. "ts" is
            // multiplied by 1000, e.g. 5 becomes 5000, and zero or missing gives null.
            val result = BbkViewModel.MeasurementResult(
                downloadMbps = m.optDouble("down", 0.0).toFloat(),
                uploadMbps = m.optDouble("up", 0.0).toFloat(),
                latencyMs = m.optDouble("latency", 0.0).toFloat(),
                isp = m.optString("isp").takeIf { it.isNotEmpty() },
                server = m.optString("server").takeIf { it.isNotEmpty() },
                timestamp = m.optLong("ts").takeIf { it > 0 }?.let { it * 1000 },
                measurementId = id
            )
            local.add(result)
            // Recording the id here also skips a repeat of the same id later in this server array.
            existingIds.add(id)
            added++
        }

        // Storage is rewritten only when something new arrived. The stable sort treats a null
        // timestamp as 0, so those entries sink to the end and are the first to be cut by the cap.
        if (added > 0) {
            // Sort by timestamp descending, keep newest
            val sorted = local.sortedByDescending { it.timestamp ?: 0L }
            persist(sorted.take(MAX_ENTRIES))
        }
    }

    fun clearHistory() {
        // The hashkey is removed in the same edit as the history; the terms, language and other
        // settings stay.
        prefs.edit().remove(KEY_HISTORY).remove(KEY_HASHKEY).apply()
    }

    /** First-run gate. */
    fun getAgreedToTerms(): Boolean = prefs.getBoolean("agreed_to_terms", false)
    fun setAgreedToTerms() { prefs.edit().putBoolean("agreed_to_terms", true).apply() }

    /** Whether to warn when on a cellular connection. Default on. */
    fun getWarnOnCellular(): Boolean = prefs.getBoolean(KEY_WARN_CELLULAR, true)
    fun setWarnOnCellular(warn: Boolean) {
        prefs.edit().putBoolean(KEY_WARN_CELLULAR, warn).apply()
    }

    /** Persisted hashkey. */
    fun saveHashkey(key: String) { prefs.edit().putString(KEY_HASHKEY, key).apply() }
    /**
     * Null until saveHashkey is called and again after clearHistory.
     */
    fun loadHashkey(): String? = prefs.getString(KEY_HASHKEY, null)

    /* Advanced-mode settings: mode flag, protocol and selected server. */
    fun getAdvancedMode(): Boolean          = prefs.getBoolean(KEY_ADVANCED_MODE, false)
    fun setAdvancedMode(on: Boolean)        { prefs.edit().putBoolean(KEY_ADVANCED_MODE, on).apply() }
    fun getSelectedProtocol(): String       = prefs.getString(KEY_PROTOCOL, "ipv4") ?: "ipv4"
    fun setSelectedProtocol(proto: String)  { prefs.edit().putString(KEY_PROTOCOL, proto).apply() }
    fun getSelectedServerUrl(): String?     = prefs.getString(KEY_SERVER_URL, null)
    fun setSelectedServerUrl(url: String?)  {
        // The inner apply is Kotlin's scope function on the editor; the outer one commits. A null
        // url removes the key, so the getter returns null again.
        prefs.edit().apply { if (url == null) remove(KEY_SERVER_URL) else putString(KEY_SERVER_URL, url) }.apply()
    }

    /* Appearance mode, defaulting to 'auto'. */
    fun getAppearanceMode(): String = prefs.getString(KEY_APPEARANCE, "auto") ?: "auto"
    fun setAppearanceMode(mode: String) {
        prefs.edit().putString(KEY_APPEARANCE, mode).apply()
    }

    /* Evaluation survey answers, stored as option-id strings.
     * Defaults: type "2", speed "2", wifi "71". */
    fun getEvalTypeId(): String       = prefs.getString(KEY_EVAL_TYPE, "2") ?: "2"
    /**
     * Stored ids are not checked; each default applies only while its key is absent.
     */
    fun setEvalTypeId(id: String)     { prefs.edit().putString(KEY_EVAL_TYPE, id).apply() }
    fun getEvalSpeedId(): String      = prefs.getString(KEY_EVAL_SPEED, "2") ?: "2"
    fun setEvalSpeedId(id: String)    { prefs.edit().putString(KEY_EVAL_SPEED, id).apply() }
    fun getEvalWifiId(): String       = prefs.getString(KEY_EVAL_WIFI, "71") ?: "71"
    fun setEvalWifiId(id: String)     { prefs.edit().putString(KEY_EVAL_WIFI, id).apply() }

    /* App language — 'sv'/'en'. */
    fun getAppLanguage(): String {
        // Default follows the device locale: a Swedish locale gets Swedish,
        // everything else English. A stored choice (setAppLanguage) takes
        // precedence.
        return prefs.getString(L10n.KEY, null)
            ?: if (Locale.getDefault().language.startsWith("sv")) "sv" else "en"
    }
    /**
     * Once a value is stored, getAppLanguage no longer looks at the device locale.
     */
    fun setAppLanguage(lang: String) {
        prefs.edit().putString(L10n.KEY, lang).apply()
    }

    private fun persist(list: List<BbkViewModel.MeasurementResult>) {
        val arr = JSONArray()
        list.forEach { arr.put(toJson(it)) }
        prefs.edit().putString(KEY_HISTORY, arr.toString()).apply()
    }

    /**
     * Null fields are left out instead of written as JSON null, and fromJson reads a missing key
     * back as null. Floats are widened to double for JSONObject.
     */
    private fun toJson(r: BbkViewModel.MeasurementResult) = JSONObject().apply {
        put("downloadMbps", r.downloadMbps.toDouble())
        put("uploadMbps", r.uploadMbps.toDouble())
        put("latencyMs", r.latencyMs.toDouble())
        r.isp?.let { put("isp", it) }
        r.server?.let { put("server", it) }
        r.networkType?.let { put("networkType", it) }
        r.mobnet?.let { put("mobnet", it) }
        r.iptype?.let { put("iptype", it) }
        r.dataUsed?.let { put("dataUsed", it) }
        r.timestamp?.let { put("timestamp", it) }
        r.lat?.let { put("lat", it) }
        r.lon?.let { put("lon", it) }
        r.operatorInfoMessage?.let { put("operatorInfoMessage", it) }
        r.operatorBadInfoMessage?.let { put("operatorBadInfoMessage", it) }
        r.measurementId?.let { put("measurementId", it) }
        r.rating?.let { put("rating", it) }
    }

    /**
     * Missing numbers become 0. optString returns an empty string for an absent key, so empty
     * strings map back to null. lat and lon are nulled when they are not numeric (NaN).
     */
    private fun fromJson(o: JSONObject) = BbkViewModel.MeasurementResult(
        downloadMbps = o.optDouble("downloadMbps", 0.0).toFloat(),
        uploadMbps = o.optDouble("uploadMbps", 0.0).toFloat(),
        latencyMs = o.optDouble("latencyMs", 0.0).toFloat(),
        isp = o.optString("isp").takeIf { it.isNotEmpty() },
        server = o.optString("server").takeIf { it.isNotEmpty() },
        networkType = o.optString("networkType").takeIf { it.isNotEmpty() },
        mobnet = o.optString("mobnet").takeIf { it.isNotEmpty() },
        iptype = o.optString("iptype").takeIf { it.isNotEmpty() },
        dataUsed = o.optString("dataUsed").takeIf { it.isNotEmpty() },
        timestamp = if (o.has("timestamp")) o.getLong("timestamp") else null,
        lat = if (o.has("lat")) o.optDouble("lat").takeIf { !it.isNaN() } else null,
        lon = if (o.has("lon")) o.optDouble("lon").takeIf { !it.isNaN() } else null,
        operatorInfoMessage = o.optString("operatorInfoMessage").takeIf { it.isNotEmpty() },
        operatorBadInfoMessage = o.optString("operatorBadInfoMessage").takeIf { it.isNotEmpty() },
        measurementId = o.optString("measurementId").takeIf { it.isNotEmpty() },
        rating = o.optString("rating").takeIf { it.isNotEmpty() },
    )

    companion object {
        private const val KEY_HISTORY = "measurement_history"
        private const val KEY_HASHKEY = "hashkey"
        private const val KEY_WARN_CELLULAR = "warn_on_cellular"
        private const val KEY_ADVANCED_MODE = "advanced_mode"
        private const val KEY_PROTOCOL = "selected_protocol"
        private const val KEY_SERVER_URL = "selected_server_url"
        private const val KEY_APPEARANCE = "appearance_mode"
        private const val KEY_EVAL_TYPE  = "eval_type_id"
        private const val KEY_EVAL_SPEED = "eval_speed_id"
        private const val KEY_EVAL_WIFI  = "eval_wifi_id"
        // Shared cap for save, replaceLatest and mergeFromServer; the newest 2000 entries are
        // kept.
        private const val MAX_ENTRIES = 2000
    }
}
