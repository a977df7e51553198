/*
 * Checks EFT text export of one stored Rifter fit that uses every part the exporter writes:
 * modules, an empty slot, charges, a mutated module, drones, cargo, an implant and a booster. Both
 * tests share the `racks` template. Its three %s placeholders take the mutation marker and the two
 * charge suffixes, so the tests differ only in the optional parts that options switch on or off.
 */
package ixlavik.formats

import eve.data.EveData
import ixlavik.fitting.Module
import ixlavik.storage.StoredFit
import ixlavik.storage.StoredFit.StoredModule
import kotlin.test.Test
import kotlin.test.assertEquals

class EftTest {
    private val eveData = EveData.loadStandard()

    /**
     * Looks items up by exact name among the cargo item types. `first` throws if no item has that
     * name.
     */
    private fun id(name: String) = eveData.cargoItemTypes.first { it.name == name }.itemId

    /**
     * Every module built here is ONLINE. The charge is given by name and resolved to its item id.
     */
    private fun module(name: String, charge: String? = null, mutation: StoredFit.StoredMutation? = null) =
        StoredModule(id(name), Module.State.ONLINE, charge?.let(::id), mutation)

    private val fit = StoredFit(
        name = "Brawler",
        shipTypeId = eveData.shipType("Rifter").itemId,
        lowSlotRack = listOf(
            module("Damage Control II"),
            module("Small Armor Repairer II", mutation = StoredFit.StoredMutation(
                id("Decayed Small Armor Repairer Mutaplasmid"), "Abyssal Small Armor Repairer",
                listOf(eveData.attributes.named("armorDamageAmount")!!.id to 12.5, eveData.attributes.cpu.id to 9.3)
            ))
        ),
        medSlotRack = listOf(module("1MN Afterburner II"), null, module("Warp Scrambler II")),
        highSlotRack = listOf(module("200mm AutoCannon II", "Republic Fleet EMP S"), module("200mm AutoCannon II", "EMP S")),
        rigs = listOf(module("Small Projectile Burst Aerator I")),
        drones = listOf(StoredFit.StoredDroneGroup(id("Hobgoblin II"), 2, active = true)),
        cargoItems = listOf(StoredFit.StoredCargoItem(id("EMP S"), 100)),
        implants = listOf(StoredFit.StoredImplant(id("Zainou 'Gnome' Shield Upgrades SU-601"))),
        boosters = listOf(StoredFit.StoredBooster(id("Synth Blue Pill Booster"))),
    )

    /**
     * The first placeholder follows the mutated repairer and takes its " [1]" marker. The other
     * two follow the guns and take ", <charge>" when charges are included.
     */
    private val racks = """
        [Rifter, Brawler]
        Damage Control II
        Small Armor Repairer II%s
        [Empty Low slot]

        1MN Afterburner II
        [Empty Med slot]
        Warp Scrambler II

        200mm AutoCannon II%s
        200mm AutoCannon II%s
        [Empty High slot]
        [Empty High slot]

        Small Projectile Burst Aerator I
        [Empty Rig slot]
        [Empty Rig slot]

        Hobgoblin II x2
    """.trimIndent()

    @Test
    fun `a fit's EFT text has all its parts with all options`() {
        // After the racks and drones come the implants, boosters, cargo and mutation definitions,
        // each separated by a blank line. The definition is keyed by the same [1] marker as the
        // module line.
        val expected = racks.format(" [1]", ", Republic Fleet EMP S", ", EMP S") + "\n\n" + """
            Zainou 'Gnome' Shield Upgrades SU-601

            Synth Blue Pill Booster

            EMP S x100

            [1] Small Armor Repairer II
              Decayed Small Armor Repairer Mutaplasmid
              armorDamageAmount 12.5, cpu 9.3
        """.trimIndent()
        assertEquals(expected, eveData.toEft(fit, EftExportOptions.includeAll))
    }

    @Test
    fun `a fit's EFT text without options has its racks and drones`() {
        // With all five flags off, the charges, extra sections and mutation marker are dropped,
        // leaving only the racks and drones.
        val none = EftExportOptions(includeCharges = false, includeImplants = false, includeBoosters = false, includeCargo = false, includeMutations = false)
        assertEquals(racks.format("", "", ""), eveData.toEft(fit, none))
    }
}
