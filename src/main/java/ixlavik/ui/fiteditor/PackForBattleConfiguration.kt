package ixlavik.ui.fiteditor

import eve.data.ChargeType
import eve.data.EveData
import eve.data.EveItemType
import eve.data.ModuleType
import eve.data.ShipType
import ixlavik.fitting.Fit

/**
 * Which charges the pack-for-battle dialog suggests for the cargohold.
 */
interface PackForBattleConfiguration {
    context(EveData)
    fun script(chargeType: ChargeType): Boolean

    context(EveData)
    fun interdictionSphereLauncherProbe(chargeType: ChargeType): Boolean

    context(EveData)
    fun ammo(shipType: ShipType, moduleType: ModuleType, chargeType: ChargeType): Boolean
}

/**
 * The item with the greatest [selector] value; among equal ones, the one whose name contains
 * [preferWhenEqual], then the first by name, so the choice does not depend on the collection's order.
 */
fun <T : EveItemType> Collection<T>.consistentMaxByOrNull(preferWhenEqual: String? = null, selector: (T) -> Double): T? =
    maxWithOrNull(
        compareBy<T>(selector)
            .thenBy { preferWhenEqual != null && preferWhenEqual in it.name }
            .thenByDescending { it.name }
    )

/**
 * The missile to load into the launcher: one of a damage type the ship's missile bonuses name, then
 * the one with the most damage.
 */
fun preferredMissile(fit: Fit, missileLauncher: ModuleType, missiles: Collection<ChargeType>): ChargeType? {
    // Words of the ship's trait lines that mention missiles, lowercased and split on non-word
    // characters, so a damage type's lowercased name can match one of them.
    val missileBonusWords = fit.ship.type.traits?.let { it.perSkill.values.flatten() + it.role }.orEmpty()
        .map { it.text.lowercase() }.filter { "missile" in it }.flatMap { it.split(Regex("\\W+")) }.toSet()
    // Launchers that can't load a missile drop it, giving null if none remain. A bonused damage
    // type beats any amount of damage, and on equal damage the alphabetically first name wins.
    return missiles.filter(missileLauncher::canLoadCharge).maxWithOrNull(
        compareBy<ChargeType> { it.primaryDamageType?.displayName?.lowercase() in missileBonusWords }
            .thenBy { it.totalDamage ?: 0.0 }
            .thenByDescending { it.name }
    )
}
