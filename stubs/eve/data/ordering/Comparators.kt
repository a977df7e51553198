// Replacement for the game data library (eve.data.ordering): display orders of implants and boosters.
package eve.data.ordering

import eve.data.BoosterType
import eve.data.ImplantType

/*
 * Each comparator orders only the items it knows how to compare (e.g. two implants of one
 * family); any other pair compares as equal, so the comparators can be chained.
 */

private val TRAILING_NUMBER = Regex("""^(.*?)(\d+)$""")

/** Implants of one family by their number, e.g. "... EM-801" before "... EM-805". */
val IMPLANT_NUMBERS_COMPARATOR: Comparator<ImplantType> = Comparator { a, b ->
    val ma = TRAILING_NUMBER.find(a.name)
    val mb = TRAILING_NUMBER.find(b.name)
    if (ma == null || mb == null || ma.groupValues[1] != mb.groupValues[1]) 0
    else ma.groupValues[2].toInt().compareTo(mb.groupValues[2].toInt())
}

/** Attribute-enhancing (learning) implants by their bonus. */
val LEARNING_IMPLANTS_COMPARATOR: Comparator<ImplantType> = Comparator { a, b ->
    val bonusA = a.skillLearningBonus
    val bonusB = b.skillLearningBonus
    if (bonusA == null || bonusB == null) 0 else bonusA.compareTo(bonusB)
}

private val PIRATE_IMPLANT = Regex("""^(Low|Mid|High)-grade (\S+) (\S+)$""")
private val GRADES = listOf("Low", "Mid", "High")
private val SLOT_LETTERS = listOf("Alpha", "Beta", "Gamma", "Delta", "Epsilon", "Omega")

/** Pirate implants of one set and grade by their slot (Alpha .. Omega). */
val SAME_SLOT_PIRATE_IMPLANTS_COMPARATOR: Comparator<ImplantType> = Comparator { a, b ->
    val ma = PIRATE_IMPLANT.find(a.name)?.groupValues
    val mb = PIRATE_IMPLANT.find(b.name)?.groupValues
    if (ma == null || mb == null || ma[1] != mb[1] || ma[2] != mb[2]) 0
    else SLOT_LETTERS.indexOf(ma[3]).compareTo(SLOT_LETTERS.indexOf(mb[3]))
}

/** Pirate implants of one set and slot by their grade (Low, Mid, High). */
val SAME_TYPE_PIRATE_IMPLANTS_COMPARATOR: Comparator<ImplantType> = Comparator { a, b ->
    val ma = PIRATE_IMPLANT.find(a.name)?.groupValues
    val mb = PIRATE_IMPLANT.find(b.name)?.groupValues
    if (ma == null || mb == null || ma[2] != mb[2] || ma[3] != mb[3]) 0
    else GRADES.indexOf(ma[1]).compareTo(GRADES.indexOf(mb[1]))
}

private val CLASSIC_BOOSTER = Regex("""^(Synth|Standard|Improved|Strong) (.+) Booster$""")
private val CLASSIC_GRADES = listOf("Synth", "Standard", "Improved", "Strong")

/** Classic boosters of one kind by grade (Synth, Standard, Improved, Strong). */
val CLASSIC_BOOSTER_COMPARATOR: Comparator<BoosterType> = Comparator { a, b ->
    val ma = CLASSIC_BOOSTER.find(a.name)?.groupValues
    val mb = CLASSIC_BOOSTER.find(b.name)?.groupValues
    if (ma == null || mb == null || ma[2] != mb[2]) 0
    else CLASSIC_GRADES.indexOf(ma[1]).compareTo(CLASSIC_GRADES.indexOf(mb[1]))
}

private val AGENCY_BOOSTER = Regex("""^Agency '(.+)' (\S+) Dose (I|II|III)$""")

/** Agency boosters of one kind by dose. */
val AGENCY_BOOSTER_COMPARATOR: Comparator<BoosterType> = Comparator { a, b ->
    val ma = AGENCY_BOOSTER.find(a.name)?.groupValues
    val mb = AGENCY_BOOSTER.find(b.name)?.groupValues
    if (ma == null || mb == null || ma[1] != mb[1]) 0
    else ma[3].length.compareTo(mb[3].length)
}
