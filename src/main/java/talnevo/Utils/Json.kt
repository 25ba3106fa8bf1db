/*
 * Small helpers that build org.json values through receiver lambdas and send them over WebSocket
 * clients as text messages.
 */
package talnevo.Utils

import org.json.JSONArray
import org.json.JSONObject
import talnevo.kWebSocket.Client
import talnevo.kWebSocket.Message

fun json(block: JSONObject.() -> Unit) = JSONObject().apply(block)

/**
 * Builds the {code, message} reply shape.
 */
fun json(code: Int, message: String) = json {
	put("code", code)
	put("message", message)
}

fun jsonArray(block: JSONArray.() -> Unit) = JSONArray().apply(block)

/**
 * Throws JSONException when the text is not a JSON object.
 */
fun Message.jsonFromMessage() = JSONObject(text)

fun Client.sendJSON(json: JSONObject) = send(Message(json.toString()))
