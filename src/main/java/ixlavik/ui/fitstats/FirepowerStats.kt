/*
 * Shows a fit's firepower as a three-column row of weapon, drone and combined damage.
 * FirepowerStats reads DPS and volley values from the fit's firepower and its weapon disruption
 * resistance, builds one Stat per damage source through damageStat, and passes them to StatsTable.
 * Each Stat shows DPS as its main value, with DPS and volley as tooltip rows plus any extra rows
 * given.
 */
package ixlavik.ui.fitstats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import eve.data.asDamage
import eve.data.asDps
import eve.data.resonanceAsResistancePercentageWithPrecisionAtMost
import ixlavik.fitting.Fit
import ixlavik.ui.fiteditor.ValueWithDescription

@Composable
fun FirepowerStats(fit: Fit) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        val weaponDps = fit.firepower.weaponDps
        val weaponVolleyDamage = fit.firepower.weaponVolleyDamage
        val droneDps = fit.firepower.droneDps
        val droneVolleyDamage = fit.firepower.droneVolleyDamage

        // A resonance of exactly 1.0 yields a null tooltip. Any other value becomes an extra
        // weapon row showing a resistance percentage rounded to whole digits.
        val weaponDisruptionResonance = fit.electronicWarfare.weaponDisruptionResistance.value
        val weaponDisruptionTooltip = if (weaponDisruptionResonance != 1.0) {
            ValueWithDescription(
                value = weaponDisruptionResonance.resonanceAsResistancePercentageWithPrecisionAtMost(digits = 0),
                description = "resistance to weapon disruption",
            )
        } else {
            null
        }

        val stats = arrayOf(
            damageStat(
                damagerType = "Weapons",
                dps = weaponDps,
                volleyDamage = weaponVolleyDamage,
                additionalTooltips = arrayOf(weaponDisruptionTooltip),
            ),
            damageStat(
                damagerType = "Drones",
                dps = droneDps,
                volleyDamage = droneVolleyDamage,
                additionalTooltips = arrayOf(),
            ),
            damageStat(
                damagerType = "Combined",
                dps = weaponDps + droneDps,
                volleyDamage = weaponVolleyDamage + droneVolleyDamage,
                additionalTooltips = arrayOf(),
            ),

            )

        // The three columns take the order of the stats array: weapons, drones, combined.
        StatsTable(3, stats)
    }
}

@Composable
private fun damageStat(
    damagerType: String,
    dps: Double,
    volleyDamage: Double,
    additionalTooltips: Array<ValueWithDescription?>,
): Stat{
    val tooltips = mutableListOf(
        ValueWithDescription(dps.asDamage(false), "damage per second"),
        ValueWithDescription(volleyDamage.asDamage(false), "damage per volley"),
    )
    // Null entries are skipped, so with a null disruption tooltip the weapons stat keeps only its
    // DPS and volley rows.
    for (tooltip in additionalTooltips) {
        if (tooltip != null) {
            tooltips.add(tooltip)
        }
    }
    return Stat(
        headline = damagerType,
        mainValue = dps.asDps(true),
        tooltipRows = tooltips
    )
}
