package alneto.chatcraft.remote

import alneto.chatcraft.agent.SealedBox
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.Base64

/** End-to-end encryption of push payloads, so the relay and the push services see only ciphertext. */
object PushCrypto {
    /**
     * `{"v":1,"iv":...,"data":...,"device":deviceId}`: [payload]'s JSON text sealed with AES-GCM
     * ([SealedBox]) under [pushKey] (base64 of 32 bytes), marked with the device it is for.
     */
    fun encrypt(pushKey: String, deviceId: String, payload: JsonObject): JsonObject {
        val sealed = SealedBox.seal(Base64.getDecoder().decode(pushKey), payload.toString().toByteArray(Charsets.UTF_8))
        return JsonParser.parseString(sealed).asJsonObject.apply { addProperty("device", deviceId) }
    }
}
