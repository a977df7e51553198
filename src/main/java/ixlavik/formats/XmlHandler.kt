/*
 * Collects fittings and one composition from the SAX events of a streamed XML document.
 * startElement gathers a fitting's name, id, ship type and items into shared private state.
 * endElement turns that state, at each closing fitting, into a StoredFit through eveData.parseFit,
 * or into an UnloadedFit when parsing fails. Fittings therefore must not nest. The caller reads
 * the public lists after parsing ends.
 */
package ixlavik.formats

import eve.data.EveData
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler
import ixlavik.storage.StoredFit
import ixlavik.utils.addNotNull

internal class XmlHandler(private val eveData: EveData) : DefaultHandler() {

    var readFitsCount: Int = 0
        private set

    /**
     * Each parsed fit is paired with its fitId attribute, which may be absent.
     */
    val fitsAndIds = mutableListOf<Pair<StoredFit, String?>>()
    val unparsed = mutableListOf<UnloadedFit>()

    var compositionName: String? = null
    /**
     * A new builder is made at each note start, so only the last note's text is kept.
     */
    var compositionNote: StringBuilder? = null
    val compositionShips = mutableListOf<ParsedCompositionShip>()

    private var fitName: String? = null
    private var fitShipTypeName: String? = null
    private var fitId: String? = null
    private var readingCompositionNote = false

    private val fitItemList = mutableListOf<FitItem>()

    override fun startElement(uri: String, localName: String, qName: String, attributes: Attributes) {
        when (qName) {
            "fitting" -> {
                fitName = attributes.getValue("name")
                fitId = attributes.getValue("fitId")
                // A fitting that ended without a name or ship type left its items and ship type behind.
                fitShipTypeName = null
                fitItemList.clear()
            }

            "composition" -> {
                compositionName = attributes.getValue("name")
            }

            "shipType" -> fitShipTypeName = attributes.getValue("value")
            "note" -> {
                compositionNote = StringBuilder()
                readingCompositionNote = true
            }

            "ship" -> {
                // A ship whose ship type is missing or unknown is dropped without a record.
                val shipTypeId = attributes.getValue("shipType")
                    ?.let { eveData.shipTypeOrNull(it)?.itemId }
                    ?: return
                // Only exact "true" or "false" parse, so a missing or other value, such as "yes",
                // counts as active.
                val active = attributes.getValue("active")?.toBooleanStrictOrNull() ?: true
                val fitId = attributes.getValue("fitId")
                compositionShips.add(ParsedCompositionShip(shipTypeId, active, fitId))
            }

            else -> {
                val kind = when (qName) {
                    "hardware" -> FitItem.Kind.Hardware
                    "implant" -> FitItem.Kind.Implant
                    "booster" -> FitItem.Kind.Booster
                    else -> return
                }
                // A null result from asFitItem is not added.
                fitItemList.addNotNull(attributes.asFitItem(kind))
            }
        }
    }

    override fun characters(ch: CharArray, start: Int, length: Int) {
        if (readingCompositionNote) {
            // SAX may split text into several chunks, so each chunk is appended.
            compositionNote!!.appendRange(ch, start, start + length)
        }
    }

    override fun endElement(uri: String, localName: String, qName: String) {
        when (qName) {
            "fitting" -> {
                // The count comes before the checks below, so skipped fittings still count.
                readFitsCount++

                val fitName = fitName ?: return
                val fitShipTypeName = fitShipTypeName ?: return

                val fit = eveData.parseFit(fitName, fitShipTypeName, fitItemList)
                if (fit == null) {
                    unparsed.add(UnloadedFit(fitName, fitShipTypeName))
                } else {
                    fitsAndIds.add(fit to fitId)
                }

                this.fitName = null
                this.fitShipTypeName = null
                this.fitId = null
                this.fitItemList.clear()
            }

            "note" -> {
                // Stops text capture, so later character data is not added to the note.
                readingCompositionNote = false
            }
        }
    }
}
