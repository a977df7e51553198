/*
 * Signs a character in through EVE SSO and fetches its skills. It then checks that the skill-set
 * handle made from them has that character's name and level for every skill type. Replacing its
 * tokens must also be visible on the handle. Fits and skill sets are kept in a repository file in
 * a temporary directory.
 */
package ixlavik.esi

import eve.data.EveData
import ixlavik.SkillSetsContext
import ixlavik.fitting.FittingEngine
import ixlavik.storage.FittingRepository
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class CharacterSkillSetTest {
    @Test
    fun `a character's skill set has the levels of its skills and keeps refreshed tokens`() = runBlocking {
        val eveData = EveData.loadStandard()
        val repo = FittingRepository.create(Files.createTempDirectory("ixlavik").resolve("fits.dat").toFile())
        val skillSets = SkillSetsContext(repo, FittingEngine(eveData))
        val tokens = signInWithEveSso()
        val levelById = fetchCharacterSkills(tokens).skills.associate { it.skillId to it.activeSkillLevel }

        val handle = skillSets.add(tokens, fetchCharacterSkills(tokens))
        assertEquals(tokens.characterName, handle.name)
        // Without at least one trained skill, the loop below would pass even if every level came
        // back as 0.
        assertTrue(eveData.skillTypes.any { (levelById[it.itemId] ?: 0) > 0 })
        // Skills absent from the fetched list count as level 0.
        eveData.skillTypes.forEach { assertEquals(levelById[it.itemId] ?: 0, handle.levelOfSkill(it)) }

        val refreshed = refreshEveSsoTokens(handle.ssoTokens).value
        skillSets.setEveSsoTokens(handle, refreshed)
        assertEquals(refreshed, handle.ssoTokens)
        // Closes the repository so its file is released.
        repo.close()
    }
}
