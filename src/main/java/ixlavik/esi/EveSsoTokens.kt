package ixlavik.esi

import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * A character's sign-in tokens. The access token is a JWT: its payload names the character
 * ("name") and holds its id ("sub", `CHARACTER:EVE:<id>`), so only the tokens need storing.
 */
data class EveSsoTokens(
    val accessToken: String,
    val expirationUtcMillis: Long,
    val refreshToken: String,
    val lastRefreshedUtcMillis: Long
) {
    private val accessTokenPayload: JsonObject by lazy {
        // The second dot-separated part of a JWT is its base64url payload. It is decoded once per
        // instance, and a token with no dot throws here.
        Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(accessToken.split('.')[1]))).jsonObject
    }

    val characterName: String
        get() = accessTokenPayload["name"]!!.jsonPrimitive.content

    /**
     * The id follows the last colon: "CHARACTER:EVE:123" gives 123. A missing "sub" throws.
     */
    val characterId: Int
        get() = accessTokenPayload["sub"]!!.jsonPrimitive.content.substringAfterLast(':').toInt()
}
