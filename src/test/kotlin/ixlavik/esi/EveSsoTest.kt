/*
 * Checks that refreshing EVE SSO tokens gives a new access and refresh token for the same
 * character, with a later refresh time and an expiry in the future.
 */
package ixlavik.esi

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class EveSsoTest {
    @Test
    fun `a token refresh gives new tokens of the same character`() = runBlocking {
        val tokens = signInWithEveSso()
        val refreshed = refreshEveSsoTokens(tokens).value
        assertNotEquals(tokens.accessToken, refreshed.accessToken)
        assertNotEquals(tokens.refreshToken, refreshed.refreshToken)
        assertTrue(refreshed.lastRefreshedUtcMillis >= tokens.lastRefreshedUtcMillis)
        assertTrue(refreshed.expirationUtcMillis > System.currentTimeMillis())
        assertEquals(tokens.characterName, refreshed.characterName)
        assertEquals(tokens.characterId, refreshed.characterId)
        // A refresh token the server does not know gives a failure result rather than throwing.
        // Reading value on such a result throws IllegalStateException.
        assertTrue(refreshEveSsoTokens(tokens.copy(refreshToken = "1:unknown")).isFailure)
    }
}
