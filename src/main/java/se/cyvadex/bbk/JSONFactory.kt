package se.cyvadex.bbk

import org.json.JSONObject

/**
 * Builds the JSON text of one message to the agent: {"method": "startTest", "args": {…}}.
 */
object JSONFactory {
    fun makeTrafficJSON(key: String, value: String, args: JSONObject = JSONObject()): String =
        JSONObject().put(key, value).put("args", args).toString()
}
