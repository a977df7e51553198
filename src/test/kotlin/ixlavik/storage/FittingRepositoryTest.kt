/*
 * Round-trips fits and skill sets through a FittingRepository file, and checks that a file in an
 * unknown item format fails to load as corrupt. readBack polls a copy of the file until a
 * repository opened on it passes a caller's check. This lets tests read back after writes that
 * finish in the background.
 */
package ixlavik.storage

import ixlavik.esi.EveSsoTokens
import ixlavik.fitting.Module
import ixlavik.storage.StoredFit.StoredRemoteEffect
import java.io.File
import java.io.IOException
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/**
 * Writes go on in the background, so a copy of the file is read until it shows what is expected.
 */
internal fun readBack(file: File, expected: (FittingRepository) -> Boolean): FittingRepository {
    // The repository is opened on a copy, so the file still being written is never opened a second
    // time.
    val copy = File(file.parentFile, "copy-${file.name}")
    // Fifty tries 100 ms apart give roughly five seconds before giving up.
    repeat(50) {
        Thread.sleep(100)
        file.copyTo(copy, overwrite = true)
        // A failed open, such as one of a partly written copy, counts as a miss. A repository that
        // fails the check is closed before the next try, and a passing one is returned open for
        // the caller to close.
        runCatching { runBlocking { FittingRepository.create(copy) } }.getOrNull()?.let {
            if (expected(it)) return it
            it.close()
        }
    }
    error("$file does not read back as expected")
}

class FittingRepositoryTest {
    private val dir = Files.createTempDirectory("ixlavik").toFile()

    @Test
    fun `fits and skill sets read back from the repository file`() = runBlocking {
        val file = File(dir, "fits.dat")
        val repo = FittingRepository.create(file)
        // A module with type id 2, active and loaded with charge 3.
        val module = StoredFit.StoredModule(2, Module.State.ACTIVE, chargeId = 3, extraAttributes = listOf(SpoolupCyclesExtraAttribute.MAX))
        val fit = StoredFit(
            name = "Brawler",
            shipTypeId = 1,
            highSlotRack = listOf(module, null, module.copy(mutation = StoredFit.StoredMutation(4, "Mutated", listOf(5 to 1.5)))),
            rigs = listOf(StoredFit.StoredModule(6, Module.State.ONLINE)),
            drones = listOf(StoredFit.StoredDroneGroup(7, 2, true)),
            cargoItems = listOf(StoredFit.StoredCargoItem(3, 100)),
            implants = listOf(StoredFit.StoredImplant(8, enabled = false)),
            boosters = listOf(StoredFit.StoredBooster(9)),
            subsystemIds = listOf(10, 11),
            tacticalModeId = 12,
            hostileEffects = listOf(StoredRemoteEffect.ByModule(module), StoredRemoteEffect.ByDrones(StoredFit.StoredDroneGroup(7, 5, false))),
            environmentIds = listOf(13),
            skillSetId = 1,
            tags = listOf("pvp", "small")
        )
        val other = StoredFit("Other", 14)
        repo.addFit(fit)
        repo.addFit(other)
        // other.id is read only after addFit, so the command effect refers to the id the
        // repository gave it.
        val renamed = fit.copy(name = "Renamed", commandEffects = listOf(StoredRemoteEffect.ByFit(other.id!!)))
        repo.updateFit(fit, renamed)
        val skillSet = StoredSkillSet("Mine", mapOf(20 to 5, 21 to 3), EveSsoTokens("a.b.c", 1, "refresh", 2), lastUpdateTime = 99)
        repo.addSkillSet(skillSet)
        // Deleting other leaves renamed with a command effect that still names other's id.
        repo.deleteFits(listOf(other))
        repo.close()

        val loaded = readBack(file) { it.fits.size == 1 && it.skillSets.size == 1 }
        assertEquals(listOf(renamed), loaded.fits.toList())
        assertEquals(listOf(skillSet), loaded.skillSets.toList())
        // The fits added before got ids 1 and 2, and the new fit gets 3, so the deleted fit's id
        // is not handed out again.
        assertEquals(3, loaded.addFit(StoredFit("New", 1)))
        loaded.close()
    }

    @Test
    fun `a file in an unknown format is corrupt`() {
        val file = File(dir, "corrupt.dat")
        // Metadata version 2 (max ids 0 and 0), item format version 99, then one added item
        file.writeBytes(byteArrayOf(0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 99, 1))
        // Loading the file is expected to fail with an IOException.
        val error = assertFailsWith<IOException> { runBlocking { FittingRepository.create(file) } }
        // The loader's IOException wraps the repository's own error (stack trace recovery may add a copy between them)
        assertTrue(generateSequence(error.cause) { it.cause }.any { it is CorruptFitRepository })
    }
}
