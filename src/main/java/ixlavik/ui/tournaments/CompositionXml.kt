package ixlavik.ui.tournaments

import eve.data.EveData
import java.io.File
import javax.xml.stream.XMLOutputFactory
import javax.xml.stream.XMLStreamWriter
import ixlavik.FitsContext
import ixlavik.storage.StoredFit
import ixlavik.tournaments.Composition

/**
 * Writes the composition, with the fits of its ships, as the XML that loadCompositionFromXml reads:
 * a "composition" element with its "ship"s and "note", then a "fitting" for each fit, which the
 * ships name by "fitId". Empty slots are left out.
 */
internal fun writeCompositionXml(file: File, eveData: EveData, composition: Composition, fitsContext: FitsContext) {
    val ships = composition.ships.filterNotNull()
    val fitByShip = ships.associateWith { ship -> ship.fitId?.let(fitsContext::handleById)?.storedFit }
    file.writer().use { writer ->
        val xml = XMLOutputFactory.newInstance().createXMLStreamWriter(writer)
        xml.writeStartDocument()
        xml.writeStartElement("fittings")
        xml.writeStartElement("composition")
        xml.writeAttribute("name", composition.name)
        for (ship in ships) {
            xml.writeEmptyElement("ship")
            xml.writeAttribute("shipType", ship.shipType.name)
            xml.writeAttribute("active", ship.active.toString())
            fitByShip[ship]?.let { xml.writeAttribute("fitId", it.id.toString()) }
        }
        xml.writeStartElement("note")
        xml.writeCharacters(composition.note)
        xml.writeEndElement()
        xml.writeEndElement()
        fitByShip.values.filterNotNull().distinct().forEach { eveData.writeFitting(xml, it) }
        xml.writeEndDocument()
        xml.close()
    }
}

private fun EveData.writeFitting(xml: XMLStreamWriter, fit: StoredFit) {
    fun item(element: String, type: String, vararg attributes: Pair<String, String?>) {
        xml.writeEmptyElement(element)
        xml.writeAttribute("type", type)
        attributes.forEach { (name, value) -> value?.let { xml.writeAttribute(name, it) } }
    }

    xml.writeStartElement("fitting")
    xml.writeAttribute("name", fit.name)
    xml.writeAttribute("fitId", fit.id.toString())
    xml.writeEmptyElement("shipType")
    xml.writeAttribute("value", shipType(fit.shipTypeId).name)
    val racks = listOf("hi slot" to fit.highSlotRack, "med slot" to fit.medSlotRack, "low slot" to fit.lowSlotRack, "rig slot" to fit.rigs)
    for ((slotName, rack) in racks) {
        rack.forEachIndexed { index, module ->
            if (module == null) return@forEachIndexed
            val baseTypeName = itemType(module.itemId).name
            val mutation = module.mutation
            item(
                "hardware", mutation?.name ?: baseTypeName,
                "slot" to "$slotName $index",
                "baseType" to mutation?.let { baseTypeName },
                "mutaplasmid" to mutation?.let { itemType(it.mutaplasmidId).name },
                "mutatedAttrs" to mutation?.attributeIdsAndValues?.joinToString(", ") { (id, value) -> "${attributes[id].name} $value" },
            )
        }
    }
    fit.subsystemIds.forEachIndexed { index, id -> item("hardware", itemType(id).name, "slot" to "subsystem slot $index") }
    fit.drones.forEach { item("hardware", itemType(it.itemId).name, "slot" to "drone bay", "qty" to it.amount.toString()) }
    fit.cargoItems.forEach { item("hardware", itemType(it.itemId).name, "slot" to "cargo", "qty" to it.amount.toString()) }
    fit.implants.forEach { item("implant", itemType(it.itemId).name) }
    fit.boosters.forEach { item("booster", itemType(it.itemId).name) }
    xml.writeEndElement()
}
