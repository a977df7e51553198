/*
 * Runs FitsContext over a FittingRepository file through a fit's life: add, rename, fit a module,
 * duplicate and delete. Then it opens a new context on a copy of the file, through readBack, and
 * checks the same fits come back.
 */
package ixlavik.storage

import eve.data.EveData
import eve.data.ModuleSlotType
import ixlavik.FitsContext
import ixlavik.SkillSetsContext
import ixlavik.fitting.FittingEngine
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class FitsContextTest {
    private val eveData = EveData.loadStandard()

    /**
     * The FitsContext and its SkillSetsContext share one FittingEngine and the same repository.
     */
    private fun fitsContext(repo: FittingRepository) = FittingEngine(eveData).let { FitsContext(repo, it, SkillSetsContext(repo, it)) }

    @Test
    fun `fits made, renamed, changed, duplicated and deleted are there as left`() = runBlocking {
        val file = Files.createTempDirectory("ixlavik").resolve("fits.dat").toFile()
        val repo = FittingRepository.create(file)
        val fits = fitsContext(repo)
        // Destructuring takes the first two ships with a medium slot and fails if there are fewer
        // than two.
        val (shipA, shipB) = eveData.shipTypes.filter { it.fitting.slots.medium > 0 }
        val a = fits.add(shipA, "A")
        val b = fits.add(shipB, "B")
        fits.rename(a, "Renamed")
        val fit = fits.engineFitOf(a)
        assertSame(a, fits.handleOf(fit))
        assertEquals(shipA, fit.ship.type)
        val moduleType = eveData.moduleTypes.first { it.slotType == ModuleSlotType.MEDIUM && fit.ship.canFit(it) }
        fits.modifyAndSave { fitModule(fit, moduleType, 0) }
        // single() needs the stored medium rack to hold exactly one entry, the module fitted at
        // index 0.
        assertEquals(moduleType.itemId, fits.storedFitOf(a).medSlotRack.single()?.itemId)
        val copy = fits.duplicate(a, "Copy")
        fits.delete(listOf(b))
        assertTrue(b.isDeleted)
        assertNull(fits.handleById(b.fitId))
        // The deleted handle is gone from the list, and the duplicate follows the fit it was
        // copied from.
        assertEquals(listOf(a, copy), fits.handles)
        repo.close()

        // The predicate waits until both fits are written and the first has its medium rack, since
        // saving goes on in the background.
        val loaded = fitsContext(readBack(file) { it.fits.size == 2 && it.fits.first().medSlotRack.isNotEmpty() })
        assertEquals(listOf("Renamed", "Copy"), loaded.handles.map { it.name })
        val loadedCopy = loaded.engineFitOf(loaded.handleById(copy.fitId)!!)
        assertEquals(shipA, loadedCopy.ship.type)
        assertEquals(moduleType, loadedCopy.modules.medium.single().type)
    }
}
