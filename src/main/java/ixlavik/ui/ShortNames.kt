package ixlavik.ui

import eve.data.ChargeType
import eve.data.ImplantType
import eve.data.ShipType
import eve.data.SubsystemType
import eve.data.TacticalModeType

/**
 * Checked in list order and the first prefix that matches wins, so a longer prefix must come
 * before any shorter prefix it begins with.
 */
private val COMMON_IMPLANT_NAME_PREFIXES = listOf(
    "Inherent Implants 'Noble'",
    "Inherent Implants 'Squire'",
    "Inherent Implants 'Lancer'",
    "Inherent Implants 'Highwall'",
    "Inherent Implants 'Yeti'",
    "Eifyr and Co. 'Gunslinger'",
    "Eifyr and Co. 'Rogue'",
    "Eifyr and Co. 'Alchemist'",
    "Zainou 'Deadeye'",
    "Zainou 'Gnome'",
    "Zainou 'Gypsy'",
    "Zainou 'Beancounter'",
    "Zainou 'Snapshot'",
    "Poteque 'Prospector'",
    "Black Market 'Valdimar'",
    "Inquest 'Eros'",
    "Inquest 'Hedone'",
    "Overmind 'Goliath'",
    "Overmind 'Hawkmoth'",
    "Creodron 'Bumblebee'",
    "Creodron 'Yellowjacket'",
    "Hardwiring - Zainou",
)

/**
 * Checked in list order and only the first entry found anywhere in the name is replaced, so "Quafe
 * Ultra Edition" must stay ahead of anything it contains.
 */
private val SHIP_SUBSTRING_ABBREVIATIONS = listOf(
    "Navy Issue" to "NI",
    "Fleet Issue" to "FI",
    "Caldari Navy" to "CN",
    "Federation Navy" to "FN",
    "Imperial Navy" to "IN",
    "Republic Fleet" to "RF",
    "Mark V" to "V",
    "Tribal Issue" to "TI",
    "Federate Issue" to "FI",
    "Imperial Issue" to "II",
    "State Issue" to "SI",
    "Quafe Ultra Edition" to "QUE",
    "Quafe Ultramarine Edition" to "QUME",
    "Amastris Edition" to "AE",
    "Emergency Responder" to "ER",
)

/**
 * Matched only at the start of the name, in list order, and only the first match is abbreviated.
 */
private val AMMO_SUBSTRING_ABBREVIATIONS = listOf(
    "Caldari Navy" to "CN",
    "Federation Navy" to "FN",
    "Imperial Navy" to "IN",
    "Republic Fleet" to "RF",
    "Dread Guristas" to "DG",
    "Arch Angel" to "AA",
    "Dark Blood" to "DB",
    "True Sansha" to "TS",
)

/**
 * Removes common implant name prefixes like 'Zainou 'Gnome'', 'Inherent Implants 'Squire'', etc.
 */
fun ImplantType.shortName(): String {
    val name = name
    for (prefix in COMMON_IMPLANT_NAME_PREFIXES) {
        if (name.startsWith(prefix)) {
            // Whitespace after the prefix is dropped, so a name equal to the prefix gives an empty
            // string.
            return name.substring(prefix.length).trimStart()
        }
    }
    return name
}

/**
 * Abbreviate long ship name parts like 'Navy Issue', 'Caldari Navy', etc.
 * For example 'Federation Navy Comet' becomes 'FN Comet', and 'Vexor Navy Issue' becomes 'Vexor NI'.
 */
fun ShipType.shortName(): String {
    val name = name
    for ((substring, abbreviation) in SHIP_SUBSTRING_ABBREVIATIONS) {
        if (name.contains(substring)) {
            // Only the first matching substring is abbreviated
            return name.replace(substring, abbreviation)
        }
    }
    return name
}

fun TacticalModeType.shortName(): String {
    return when (kind) {
        TacticalModeType.Kind.DEFENSE -> "Defense"
        TacticalModeType.Kind.PROPULSION -> "Propulsion"
        TacticalModeType.Kind.SHARPSHOOTER -> "Sharpshooter"
    }
}

/**
 * With includeKind the text after the first space is kept, otherwise the text after "- "; if the
 * separator is absent the whole name is returned.
 */
fun SubsystemType.shortName(includeKind: Boolean): String = name.substringAfter(if (includeKind) " " else "- ")

/**
 * Abbreviate long ammo name prefixes like 'Caldari Navy', 'Dread Guristas', etc.
 * For example 'Federation Navy Void S' becomes 'FN Void S'
 */
fun ChargeType.shortName(): String {
    val name = name
    for ((substring, abbreviation) in AMMO_SUBSTRING_ABBREVIATIONS) {
        if (name.startsWith(substring)) {
            // The remainder keeps its leading space, e.g. "Dread Guristas Scourge" becomes "DG
            // Scourge".
            return abbreviation + name.substring(substring.length)
        }
    }
    return name
}
