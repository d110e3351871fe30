/*
 * Reads and removes a unique ID stored in the given SharedPreferences. uniqueID is null when
 * absent, and removal is applied asynchronously.
 */
package se.cyvadex.bbk

import android.content.SharedPreferences

class PreferencesUtil(private val prefs: SharedPreferences) {
    val uniqueID: String? get() = prefs.getString(PREF_UNIQUE_ID, null)
    fun removeUniqueID() = prefs.edit().remove(PREF_UNIQUE_ID).apply()
    fun contains(key: String) = prefs.contains(key)

    companion object {
        private const val PREF_UNIQUE_ID = "PREF_UNIQUE_ID"
    }
}
