package alneto.chatcraft.remote

import com.google.gson.JsonObject
import com.google.gson.JsonParser

/** One protocol message: a JSON object whose "t" is its type. Accessors return null when a field is absent or of another kind. */
class Msg(val json: JsonObject) {
    val t: String get() = str("t") ?: ""
    /** The request id the reply echoes, if any. */
    val req: String? get() = str("req")
    val sid: String? get() = str("sid")

    fun str(key: String): String? = json.get(key)?.takeIf { it.isJsonPrimitive }?.asString
    fun obj(key: String): JsonObject? = json.get(key)?.takeIf { it.isJsonObject }?.asJsonObject
    fun int(key: String): Int? = try { json.get(key)?.takeIf { it.isJsonPrimitive }?.asInt } catch (_: NumberFormatException) { null }

    override fun toString() = json.toString()

    companion object {
        fun of(type: String, fill: JsonObject.() -> Unit = {}) = Msg(JsonObject().apply { addProperty("t", type); fill() })

        /** Parses one message; throws unless [text] is a JSON object with a string "t". */
        fun parse(text: String): Msg {
            val m = Msg(JsonParser.parseString(text).asJsonObject)
            require(m.str("t") != null) { "message without type" }
            return m
        }
    }
}
