// Stand-in for the game's web API client (eve.esi) and its sign-in: answers for the stand-in character of esi/character.json.
package eve.esi

import eve.esi.models.GetCharactersCharacterIdSkillsOk
import eve.esi.models.GetCharactersCharacterIdSkillsSkill
import eve.esi.models.GetStatusOk
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

@Serializable
private class StandInCharacter(val name: String, val id: Int, val skills: List<GetCharactersCharacterIdSkillsSkill>)

/**
 * Tokens as the sign-in issues them. The access token is an unsigned JWT whose payload names the
 * character ("sub" is `CHARACTER:EVE:<id>`, "name" its name) and holds its expiry ("exp", seconds).
 */
class EsiTokens(val accessToken: String, val expiresInSeconds: Long, val refreshToken: String)

object Esi {
    private const val ACCESS_TOKEN_LIFETIME_SECONDS = 1199L

    private val character: StandInCharacter by lazy {
        Json.decodeFromString(javaClass.getResource("/esi/character.json")!!.readText())
    }

    /**
     * Signs the stand-in character in, as if its player had approved it in the browser.
     */
    fun signIn(): EsiTokens = issueTokens()

    /**
     * Issues new tokens for the character a refresh token of this sign-in was issued to.
     */
    fun refreshTokens(refreshToken: String): EsiTokens {
        require(refreshToken.substringBefore(':') == character.id.toString()) { "invalid_grant: unknown refresh token" }
        return issueTokens()
    }

    /**
     * The stand-in server's only player is its character.
     */
    fun getStatus() = GetStatusOk(players = 1)

    fun getCharactersCharacterIdSkills(characterId: Int, accessToken: String): GetCharactersCharacterIdSkillsOk {
        val claims = Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(accessToken.split('.')[1]))).jsonObject
        check(claims["exp"]!!.jsonPrimitive.long > System.currentTimeMillis() / 1000) { "token is expired" }
        check(claims["sub"]!!.jsonPrimitive.content == "CHARACTER:EVE:$characterId" && characterId == character.id) {
            "token not valid for character $characterId"
        }
        return GetCharactersCharacterIdSkillsOk(character.skills)
    }

    private fun issueTokens(): EsiTokens {
        val payload = buildJsonObject {
            put("sub", "CHARACTER:EVE:${character.id}")
            put("name", character.name)
            put("exp", System.currentTimeMillis() / 1000 + ACCESS_TOKEN_LIFETIME_SECONDS)
            put("jti", UUID.randomUUID().toString())
        }
        val encoder = Base64.getUrlEncoder().withoutPadding()
        // Unlike EVE SSO, which signs its access tokens with RS256, this stub leaves them
        // unsigned, with "alg" set to none and an empty signature part.
        val accessToken = listOf("""{"alg":"none","typ":"JWT"}""", payload.toString())
            .joinToString(".", postfix = ".") { encoder.encodeToString(it.toByteArray()) }
        return EsiTokens(accessToken, ACCESS_TOKEN_LIFETIME_SECONDS, "${character.id}:${UUID.randomUUID()}")
    }
}
