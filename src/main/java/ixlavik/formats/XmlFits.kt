package ixlavik.formats

import eve.data.EveData
import eve.data.EveItemType
import eve.data.ModuleSlotType
import ixlavik.IxlavikContext
import ixlavik.storage.StoredFit
import ixlavik.storage.StoredFit.StoredModule
import java.io.File
import java.io.Reader
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.Attributes
import org.xml.sax.InputSource

private fun parseXml(eveData: EveData, source: InputSource) =
    XmlHandler(eveData).also { SAXParserFactory.newInstance().newSAXParser().parse(source, it) }

/**
 * Reads the fittings of the XML file, with the game data of the program.
 */
fun File.parseXmlFits(): XmlFitsResult {
    // Fits that could not be read are reported apart. Their ids are dropped here.
    val handler = parseXml(IxlavikContext.eveData, InputSource(toURI().toString()))
    return XmlFitsResult(handler.fitsAndIds.map { it.first }, handler.unparsed, handler.readFitsCount)
}

/**
 * Reads a composition; its ships name their fits, given in the same file, by fitId.
 */
fun loadCompositionFromXml(eveData: EveData, reader: Reader): XmlCompositionsResult {
    val handler = parseXml(eveData, InputSource(reader))
    // With duplicate ids the last fit wins. A ship whose fitId matches no fit gets a null fit.
    val fitById = handler.fitsAndIds.associate { (fit, id) -> id to fit }
    return XmlCompositionsResult(
        name = handler.compositionName,
        note = handler.compositionNote?.toString(),
        ships = handler.compositionShips.map { CompositionShipData(it.shipTypeId, it.active, it.fitId?.let(fitById::get)) }
    )
}

/**
 * An item element's "type", "slot", "qty", "baseType", "mutaplasmid" and "mutatedAttrs"; null without a type.
 */
internal fun Attributes.asFitItem(kind: FitItem.Kind): FitItem? {
    val type = getValue("type") ?: return null
    return FitItem(kind, type, getValue("slot"), getValue("qty")?.toIntOrNull(), getValue("baseType"), getValue("mutaplasmid"), getValue("mutatedAttrs"))
}

private fun <T : EveItemType> List<T>.named(name: String?): T? = find { it.name == name }

private val rackSlotNames = mapOf(
    "hi slot" to ModuleSlotType.HIGH,
    "med slot" to ModuleSlotType.MEDIUM,
    "low slot" to ModuleSlotType.LOW,
    "rig slot" to ModuleSlotType.RIG,
)

/**
 * The fit of an XML fitting; null if its ship, or any of its items or their slots, is unknown, or a module
 * does not fit its slot or the ship.
 * Modules are put in the slots ("hi slot 0", ...) the items name; "drone bay", "cargo" and "subsystem slot N"
 * hold the rest. A mutated module whose mutaplasmid or attributes are unknown is taken as its base type.
 */
internal fun EveData.parseFit(name: String, shipTypeName: String, items: List<FitItem>): StoredFit? {
    val shipType = shipTypeOrNull(shipTypeName) ?: return null
    val modules = mutableMapOf<ModuleSlotType, MutableMap<Int, StoredModule>>()
    val subsystemIds = mutableListOf<Int>()
    val drones = mutableListOf<StoredFit.StoredDroneGroup>()
    val cargo = mutableListOf<StoredFit.StoredCargoItem>()
    val implants = mutableListOf<StoredFit.StoredImplant>()
    val boosters = mutableListOf<StoredFit.StoredBooster>()
    for (item in items) {
        // A missing or unreadable qty counts as 1.
        val amount = item.quantity ?: 1
        // An item with no slot falls to the rack branch, where "" names no rack, so the whole fit
        // is rejected.
        val slot = item.slot.orEmpty()
        when {
            // Implants and boosters are recognised by kind before any slot is looked at.
            item.kind == FitItem.Kind.Implant -> implants += StoredFit.StoredImplant(implantTypes.named(item.type)?.itemId ?: return null)
            item.kind == FitItem.Kind.Booster -> boosters += StoredFit.StoredBooster(boosterTypes.named(item.type)?.itemId ?: return null)
            slot == "drone bay" -> drones += StoredFit.StoredDroneGroup(droneTypes.named(item.type)?.itemId ?: return null, amount, active = false)
            slot == "cargo" -> cargo += StoredFit.StoredCargoItem(cargoItemTypes.named(item.type)?.itemId ?: return null, amount)
            slot.startsWith("subsystem slot") -> subsystemIds += subsystemTypes.named(item.type)?.itemId ?: return null
            else -> {
                // "hi slot 0" splits into the rack name "hi slot" and the index 0.
                val slotType = rackSlotNames[slot.substringBeforeLast(" ")] ?: return null
                val index = slot.substringAfterLast(" ").toIntOrNull() ?: return null
                // The base type is preferred, so a mutated module is stored as its base type. Its
                // own type name goes into the mutation.
                val moduleType = moduleTypes.named(item.baseType ?: item.type)?.takeIf { it.slotType == slotType && shipType.canFit(it) } ?: return null
                val mutaplasmid = mutaplasmids.named(item.mutaplasmid)
                // Entries look like "name value" and are separated by commas. An entry with an
                // unknown attribute or an unreadable value is skipped.
                val mutatedValues = item.mutatedAttrs?.split(",")?.mapNotNull { nameAndValue ->
                    val attribute = attributes.named(nameAndValue.trim().substringBefore(" ")) ?: return@mapNotNull null
                    attribute.id to (nameAndValue.substringAfterLast(" ").toDoubleOrNull() ?: return@mapNotNull null)
                }
                // A mutation is kept only with a known mutaplasmid and at least one value that was
                // read.
                val mutation = if (mutaplasmid == null || mutatedValues.isNullOrEmpty()) null
                    else StoredFit.StoredMutation(mutaplasmid.itemId, item.type, mutatedValues)
                // A second item at the same index replaces the first.
                modules.getOrPut(slotType, ::mutableMapOf)[index] = StoredModule(
                    itemId = moduleType.itemId,
                    state = moduleType.importedState(),
                    mutation = mutation,
                    extraAttributes = moduleType.importedExtraAttributes(),
                )
            }
        }
    }
    fun rack(slotType: ModuleSlotType): List<StoredModule?> =
        modules[slotType]?.let { rack -> List(rack.keys.max() + 1) { rack[it] } }.orEmpty()
    return StoredFit(
        name = name,
        shipTypeId = shipType.itemId,
        highSlotRack = rack(ModuleSlotType.HIGH),
        medSlotRack = rack(ModuleSlotType.MEDIUM),
        lowSlotRack = rack(ModuleSlotType.LOW),
        rigs = rack(ModuleSlotType.RIG),
        drones = drones,
        cargoItems = cargo,
        implants = implants,
        boosters = boosters,
        subsystemIds = subsystemIds,
    )
}
