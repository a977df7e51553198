package ixlavik.formats

import eve.data.EveData
import eve.data.ModuleSlotType
import ixlavik.storage.StoredFit
import ixlavik.storage.StoredFit.StoredModule

/**
 * The fit as EFT text: "[Ship, Fit name]", then blocks parted by an empty line: the low, medium and high
 * slots and the rigs (each slot a line, "[Empty Low slot]" when empty), the subsystems, the drones and, as
 * the options say, implants, boosters and cargo. Mutated modules end with "[n]", and the last block
 * describes each mutation under its "[n]".
 */
fun EveData.toEft(fit: StoredFit, options: EftExportOptions): String {
    val shipType = shipType(fit.shipTypeId)
    val subsystems = fit.subsystemIds.map(::itemType)
    val mutatedModules = mutableListOf<StoredModule>()

    fun rack(modules: List<StoredModule?>, slotType: ModuleSlotType, slotName: String, slotModifierName: String?): List<String> {
        val slotModifier = slotModifierName?.let(attributes::named)
        // The slot count is the ship's slots plus each subsystem's modifier. Rigs pass no
        // modifier, so subsystems add nothing to them.
        val slotCount = shipType.fitting.slots[slotType] +
            subsystems.sumOf { subsystem -> slotModifier?.let(subsystem::attributeValueOrNull)?.toInt() ?: 0 }
        // Modules beyond the slot count are still listed. Missing ones up to the count become
        // empty-slot lines.
        return List(maxOf(slotCount, modules.size)) { index ->
            val module = modules.getOrNull(index) ?: return@List "[Empty $slotName slot]"
            buildString {
                append(itemType(module.itemId).name)
                if (options.includeCharges) module.chargeId?.let { append(", ").append(itemType(it).name) }
                if (options.includeMutations && module.mutation != null) {
                    // Numbers follow the order the racks are built in (low, medium, high, rig),
                    // and "[n]" matches the n-th entry of the mutations block. Reordering the rack
                    // calls renumbers them.
                    mutatedModules += module
                    append(" [${mutatedModules.size}]")
                }
            }
        }
    }

    val blocks = listOf(
        rack(fit.lowSlotRack, ModuleSlotType.LOW, "Low", "lowSlotModifier"),
        rack(fit.medSlotRack, ModuleSlotType.MEDIUM, "Med", "medSlotModifier"),
        rack(fit.highSlotRack, ModuleSlotType.HIGH, "High", "hiSlotModifier"),
        rack(fit.rigs, ModuleSlotType.RIG, "Rig", null),
        subsystems.map { it.name },
        fit.drones.map { "${itemType(it.itemId).name} x${it.amount}" },
        if (options.includeImplants) fit.implants.map { itemType(it.itemId).name } else emptyList(),
        if (options.includeBoosters) fit.boosters.map { itemType(it.itemId).name } else emptyList(),
        if (options.includeCargo) fit.cargoItems.map { "${itemType(it.itemId).name} x${it.amount}" } else emptyList(),
    )
    val mutations = mutatedModules.mapIndexed { index, module ->
        val mutation = module.mutation!!
        "[${index + 1}] " + EftMutationDescriptor(
            baseTypeName = itemType(module.itemId).name,
            mutaplasmidName = itemType(mutation.mutaplasmidId).name,
            attributeNamesAndValues = mutation.attributeIdsAndValues.map { (id, value) -> attributes[id].name to value }
        )
    }
    // Empty blocks are dropped, so no run of blank lines appears. Mutations must come last, after
    // every rack has numbered its modules.
    return (blocks + listOf(mutations)).filter { it.isNotEmpty() }
        .joinToString("\n\n", prefix = "[${shipType.name}, ${fit.name}]\n") { it.joinToString("\n") }
}
