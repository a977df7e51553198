/*
 * Checks Alliance Tournament XX and Anger Games 6 rules for ship costs, composition legality and
 * the legality of modules, charges, drones and implants. AT XX is loaded as a full tournament
 * through TournamentsContext on a temporary directory, so compositions can be stored in it. AG6 is
 * only a rules object built by its factory. For that reason, every composition-based check runs
 * against AT XX.
 */
package ixlavik.tournaments

import eve.data.EveData
import eve.data.ShipType
import ixlavik.tournaments.impl.AllianceTournamentXX
import ixlavik.tournaments.impl.AngerGames6
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class TournamentRulesTest {
    private val eveData = EveData.loadStandard()
    private val tournaments = TournamentsContext(eveData, createTempDirectory("tournaments").toFile())
    /**
     * Loading the tournament is a suspending call, so it is run blocking in the initializer.
     */
    private val atxx = runBlocking { tournaments.tournament(AllianceTournamentXX) }
    private val ag6 = AngerGames6.rulesFactory(eveData)

    private fun ship(name: String) = eveData.shipType(name)
    private fun module(name: String) = eveData.moduleTypes.first { it.name == name }
    private fun charge(name: String) = eveData.chargeTypes.first { it.name == name }
    private fun drone(name: String) = eveData.droneTypes.first { it.name == name }
    private fun implant(name: String) = eveData.implantTypes.first { it.name == name }

    /**
     * A composition of the given ships; a name starting with "-" is an inactive ship.
     */
    private fun composition(vararg shipNames: String?) = atxx.addComposition(
        StoredComposition(name = "Test", ships = shipNames.map { name ->
            name?.let { StoredComposition.StoredCompositionShip(ship(it.removePrefix("-")).itemId, null, !it.startsWith("-")) }
        })
    )

    /**
     * Gives one Boolean per slot of the composition, in slot order.
     */
    private fun legality(vararg shipNames: String?) =
        atxx.rules.compositionRules.compositionShipsLegality(composition(*shipNames))

    @Test
    fun pointsWithDuplicatePenalty() {
        val atxxRules = atxx.rules.compositionRules as PointsCompositionRules
        val rifter = ship("Rifter")
        // Each extra Rifter costs 2 more points than the one before: 4, 6, 8.
        assertEquals(listOf(4, 6, 8), atxxRules.shipsCost(listOf(rifter, rifter, rifter)))
        // Adding a third Rifter to two costs 8, the same as the third entry above.
        assertEquals(8, atxxRules.marginalShipCostComputation(listOf(rifter, rifter)).marginalCostOf(rifter))
        // Empty slots and inactive ships cost nothing and don't count as duplicates
        assertEquals(listOf(4, 0, 0, 6), atxxRules.shipsCost(composition("Rifter", null, "-Rifter", "Rifter")))
        // AG6 has no duplicate penalty: each Rifter costs 4.
        assertEquals(listOf(4, 4), (ag6.compositionRules as PointsCompositionRules).shipsCost(listOf(rifter, rifter)))
    }

    @Test
    fun sizeClassCaps() {
        assertEquals(List(4) { true }, legality("Rifter", "Slasher", "Breacher", "Probe"))
        // A fifth such ship makes every slot illegal, not only the one that went over.
        assertEquals(List(5) { false }, legality("Rifter", "Slasher", "Breacher", "Probe", "Atron"))
        // An inactive ship does not count toward the cap.
        assertEquals(List(5) { true }, legality("Rifter", "Slasher", "Breacher", "Probe", "-Atron"))
        assertEquals(listOf(true, true), legality("Inquisitor", "Deacon"))
        assertEquals(listOf(false, false), legality("Augoror", "Guardian"))
        assertEquals(listOf(false, false), legality("Augoror", "Inquisitor"))
        // A breach marks only the ships in the group it concerns; the Raven stays legal.
        assertEquals(listOf(false, false, true), legality("Geri", "Bestla", "Raven"))
        // The Venture is illegal on its own, while the Rifter stays legal.
        assertEquals(listOf(true, false), legality("Rifter", "Venture"))
    }

    @Test
    fun moduleLegality() {
        val atxxRules = atxx.rules.fittingRules
        // Under AT XX the Tech I ECM is allowed only on an ECM ship, and the Tech II ECM is
        // refused even there.
        assertTrue(atxxRules.isModuleLegal(module("Multispectral ECM I"), ship("Griffin")))
        assertFalse(atxxRules.isModuleLegal(module("Multispectral ECM I"), ship("Rifter")))
        assertFalse(atxxRules.isModuleLegal(module("Multispectral ECM II"), ship("Griffin")))
        assertFalse(atxxRules.isModuleLegal(module("Imperial Navy Assault Damage Control"), ship("Rifter")))

        val rct = module("Small Remote Capacitor Transmitter I")
        // Under AG6 the remote capacitor transmitter is allowed on the Augoror but not on the
        // Rifter.
        assertTrue(ag6.fittingRules.isModuleLegal(rct, ship("Augoror")))
        assertFalse(ag6.fittingRules.isModuleLegal(rct, ship("Rifter")))
        assertFalse(ag6.fittingRules.isModuleLegal(module("Small Trimark Armor Pump II"), ship("Rifter")))
        // A battleship buffer-tanks with plates or extenders, not both
        val raven: ShipType = ship("Raven")
        val plate = module("1600mm Steel Plates II")
        val extender = module("Medium Shield Extender II")
        // Mixing plates and extenders marks both modules illegal, while two extenders are allowed.
        assertEquals(listOf(false, false), ag6.fittingRules.fitModulesLegality(listOf(plate, extender), raven))
        assertEquals(listOf(true, true), ag6.fittingRules.fitModulesLegality(listOf(extender, extender), raven))
    }

    @Test
    fun chargeLegality() {
        val autocannon = module("200mm AutoCannon I")
        val navy = charge("Republic Fleet EMP S")
        val pirate = charge("Arch Angel EMP S")
        // AT XX allows the navy charge but not the pirate one, and AG6 does the opposite.
        assertTrue(atxx.rules.fittingRules.isChargeLegal(navy, autocannon))
        assertFalse(atxx.rules.fittingRules.isChargeLegal(pirate, autocannon))
        assertTrue(atxx.rules.fittingRules.isChargeLegal(charge("Hail S"), autocannon))
        assertFalse(ag6.fittingRules.isChargeLegal(navy, autocannon))
        assertTrue(ag6.fittingRules.isChargeLegal(pirate, autocannon))
        val wdfg = module("Warp Disruption Field Generator I")
        // Under AG6 the field generator is legal only with a script loaded; no charge is illegal.
        assertFalse(ag6.fittingRules.isChargeLegal(null, wdfg))
        assertTrue(ag6.fittingRules.isChargeLegal(charge("Focused Warp Scrambling Script"), wdfg))
    }

    @Test
    fun droneLegality() {
        // Both rule sets give the same result for each of these drones.
        for (rules in listOf(atxx.rules, ag6)) {
            assertTrue(rules.fittingRules.isDroneLegal(drone("Hobgoblin I")))
            assertTrue(rules.fittingRules.isDroneLegal(drone("Caldari Navy Hornet")))
            assertFalse(rules.fittingRules.isDroneLegal(drone("Hobgoblin II")))
            assertFalse(rules.fittingRules.isDroneLegal(drone("Garde II")))
        }
    }

    @Test
    fun implantLegality() {
        val mindlink = implant("Imperial Navy Command Mindlink")
        val lowGrade = implant("Zainou 'Gnome' Shield Upgrades SU-603")
        val highGrade = implant("Inherent Implants 'Squire' Capacitor Management EM-805")
        // AT XX allows the mindlink and AG6 does not; both allow the 603 implant and refuse the
        // 805.
        assertTrue(atxx.rules.fittingRules.isImplantLegal(mindlink))
        assertTrue(atxx.rules.fittingRules.isImplantLegal(lowGrade))
        assertFalse(atxx.rules.fittingRules.isImplantLegal(highGrade))
        assertFalse(ag6.fittingRules.isImplantLegal(mindlink))
        assertTrue(ag6.fittingRules.isImplantLegal(lowGrade))
        assertFalse(ag6.fittingRules.isImplantLegal(highGrade))
    }
}
