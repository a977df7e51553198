package ixlavik.esi

import eve.esi.Esi
import eve.esi.EsiTokens
import eve.esi.models.GetCharactersCharacterIdSkillsOk
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ixlavik.utils.ValueOrError

private fun EsiTokens.toEveSsoTokens(): EveSsoTokens {
    // Expiry counts from when the tokens arrived. For example, expiresInSeconds 1200 gives now
    // plus 1,200,000 ms.
    val now = System.currentTimeMillis()
    return EveSsoTokens(
        accessToken = accessToken,
        expirationUtcMillis = now + expiresInSeconds * 1000,
        refreshToken = refreshToken,
        lastRefreshedUtcMillis = now
    )
}

/**
 * Signs a character in with the game's sign-in and returns its tokens; throws on failure.
 */
suspend fun signInWithEveSso(): EveSsoTokens = withContext(Dispatchers.IO) {
    Esi.signIn().toEveSsoTokens()
}

/**
 * Never throws; a failure carries the error message.
 */
suspend fun refreshEveSsoTokens(tokens: EveSsoTokens): ValueOrError<EveSsoTokens, String> = withContext(Dispatchers.IO) {
    try {
        ValueOrError.success(Esi.refreshTokens(tokens.refreshToken).toEveSsoTokens())
    } catch (e: Exception) {
        // When the exception has no message, its toString is used.
        ValueOrError.failure(e.message ?: e.toString())
    }
}

/**
 * The character's skills, asked with its access token, which must not have expired; throws on
 * failure.
 */
suspend fun fetchCharacterSkills(tokens: EveSsoTokens): GetCharactersCharacterIdSkillsOk = withContext(Dispatchers.IO) {
    // The character id comes from the access token's payload.
    Esi.getCharactersCharacterIdSkills(tokens.characterId, tokens.accessToken)
}
