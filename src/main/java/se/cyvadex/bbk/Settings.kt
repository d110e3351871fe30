/*
 * Builds a string key-value table once, at construction, from four sources: string resources, file
 * paths under filesDir, device and build details, and a random listen password. get returns null
 * for unknown keys, and toHashMap hands out a copy so callers cannot alter the internal map.
 */
package se.cyvadex.bbk

import android.content.res.Resources
import android.os.Build
import java.security.SecureRandom

class Settings(private val resources: Resources, private val filesDir: String) {

    private val map = HashMap<String, String>()

    init {
        setCustomizable()
        fetchSystemDetails()
    }

    private fun setCustomizable() {
        map["listen"] = resources.getString(R.string.settings_listen)
        map["listen_addr"] = resources.getString(R.string.settings_listen_addr)
        map["browser"] = resources.getString(R.string.settings_browser)
        map["Measure.AutoSaveReport"] = resources.getString(R.string.settings_measure_autosavereport)
        map["Measure.Webserver"] = resources.getString(R.string.settings_measure_webserver)
        map["options_file"] = "$filesDir/${resources.getString(R.string.option_file_name)}"
        map["config_file"] = "$filesDir/${resources.getString(R.string.setting_file_name)}"
        map["Client.appname"] = resources.getString(R.string.Client_appname)
    }

    private fun fetchSystemDetails() {
        map["Client.system"] = "Android ${Build.VERSION.RELEASE}"
        map["Client.release"] = BuildConfig.VERSION_NAME
        map["Client.machine"] = "${Build.MANUFACTURER} ${Build.MODEL}"
        map["listen_pw"] = makeUID()
    }

    /**
     * Draws 10 random bytes and formats each as two uppercase hex digits, giving 20 characters;
     * for example, bytes 0x0A and 0xFF begin the string with 0AFF. Each Settings instance gets a
     * fresh listen_pw.
     */
    private fun makeUID(): String =
        SecureRandom().let { rand -> ByteArray(10).also { rand.nextBytes(it) }.joinToString("") { "%02X".format(it) } }

    operator fun get(key: String): String? = map[key]
    fun toHashMap() = HashMap(map)
}
