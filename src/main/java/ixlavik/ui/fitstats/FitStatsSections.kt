/*
 * Builds the stat tables of a fit's summary: fitting resources and slots, firepower, remote
 * repairs, mobility and targeting. Each function reads the values it needs from the Fit and turns
 * them into Stat entries, a label, a formatted value and optional tooltip rows, which it hands to
 * StatsTable, wrapped in a titled StatsSection for firepower and repairs. The functions share no
 * state, so they may be composed in any order. resourceStat gives every used/total resource the
 * same shape, with a tooltip holding what is left.
 */
package ixlavik.ui.fitstats

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import eve.data.ModuleSlotType
import eve.data.asCalibration
import eve.data.asCapacitorEnergyPerSecond
import eve.data.asCpu
import eve.data.asDistance
import eve.data.asHitpointsPerSecond
import eve.data.asPower
import eve.data.asScanResolution
import eve.data.asVolume
import eve.data.millisAsTime
import eve.data.toDecimalWithPrecisionAtMost

import ixlavik.fitting.Fit
import ixlavik.fitting.ResourceUse
import ixlavik.ui.fiteditor.ValueWithDescription

/**
 * One stat of a [StatsTable]: its label, its value, and the lines of its tooltip (none for no tooltip).
 */
class Stat(
    headline: String,
    mainValue: String,
    tooltipRows: List<ValueWithDescription> = emptyList(),
) {
    val label = headline
    val value = mainValue
    val tooltipValues = tooltipRows
}

/**
 * The colors of a damage type's resist bar.
 */
enum class ResistType(val filledColor: Color, val unfilledColor: Color) {
    EM(Color(0xFF3D85C6), Color(0xFF17324B)),
    THERMAL(Color(0xFFC0392B), Color(0xFF4A1611)),
    KINETIC(Color(0xFF8A8A8A), Color(0xFF353535)),
    EXPLOSIVE(Color(0xFFD98A1E), Color(0xFF52340B)),
}

/**
 * "used/total" of a resource, e.g. "120/150 tf"; the tooltip tells what is left.
 */
private fun resourceStat(headline: String, resource: ResourceUse, format: Double.(Boolean) -> String) = Stat(
    headline = headline,
    mainValue = "${resource.used.format(false)}/${resource.total.format(true)}",
    tooltipRows = listOf(ValueWithDescription(resource.available.format(true), "available")),
)

/**
 * Resources use resourceStat. The formatter lambdas for hardpoints and drone count ignore the
 * units flag, so both sides show plain integers.
 */
@Composable
internal fun fittingStats(fit: Fit) {
    val fitting = fit.fitting
    // One (fitted, available) pair per slot type, in enum order. The tooltip zips these pairs back
    // with ModuleSlotType.entries, so the order must stay the same. For example, pairs (3, 4) and
    // (2, 3) give the headline "5/7" and the rows "3/4" and "2/3".
    val racks = ModuleSlotType.entries.map { fit.modules.inRack(it).size to fit.modules.slotsInRack(it).size }
    StatsTable(
        columns = 3,
        stats = arrayOf(
            resourceStat("CPU", fitting.cpu, Double::asCpu),
            resourceStat("Powergrid", fitting.power, Double::asPower),
            resourceStat("Calibration", fitting.calibration, Double::asCalibration),
            Stat(
                headline = "Slots",
                mainValue = "${racks.sumOf { it.first }}/${racks.sumOf { it.second }}",
                tooltipRows = ModuleSlotType.entries.zip(racks) { type, (used, total) ->
                    ValueWithDescription("$used/$total", "${type.name.lowercase()} slots")
                },
            ),
            resourceStat("Turrets", fitting.turretHardpoints) { toInt().toString() },
            resourceStat("Launchers", fitting.launcherHardpoints) { toInt().toString() },
            resourceStat("Drone Bay", fit.drones.capacity, Double::asVolume),
            resourceStat("Bandwidth", fit.drones.bandwidth) { useUnits -> toDecimalWithPrecisionAtMost(1) + if (useUnits) " Mbit/s" else "" },
            resourceStat("Drones", fit.drones.activeCount) { toInt().toString() },
        ),
    )
}

@Composable
internal fun dpsStats(modifier: Modifier, fit: Fit) {
    // Firepower has its own composable. This section only gives it a title and the caller's
    // modifier.
    StatsSection(title = "Firepower", modifier = modifier) {
        FirepowerStats(fit = fit)
    }
}

@Composable
internal fun repairStats(modifier: Modifier, fit: Fit) {
    // Four per-second rates with no tooltips, laid out in two columns.
    val repairs = fit.remoteRepairs
    StatsSection(title = "Remote Repairs", modifier = modifier) {
        StatsTable(
            columns = 2,
            stats = arrayOf(
                Stat("Shield", repairs.shield.asHitpointsPerSecond()),
                Stat("Armor", repairs.armor.asHitpointsPerSecond()),
                Stat("Structure", repairs.structure.asHitpointsPerSecond()),
                Stat("Capacitor", repairs.capacitor.asCapacitorEnergyPerSecond()),
            ),
        )
    }
}

@Composable
internal fun mobilityStats(fit: Fit) {
    // alignTime is in seconds and millisAsTime expects milliseconds, so 4.5 s is passed as 4500.
    // The tooltip shows the two inputs of the align time: mass rounded to whole kg and the inertia
    // modifier to 4 decimals.
    val propulsion = fit.propulsion
    StatsTable(
        columns = 3,
        stats = arrayOf(
            Stat("Speed", "${propulsion.maxVelocity.toDecimalWithPrecisionAtMost(1)} m/s"),
            Stat(
                headline = "Align Time",
                mainValue = (propulsion.alignTime * 1000).millisAsTime(),
                tooltipRows = listOf(
                    ValueWithDescription("${propulsion.mass.value.toDecimalWithPrecisionAtMost(0)} kg", "mass"),
                    ValueWithDescription(propulsion.inertiaModifier.value.toDecimalWithPrecisionAtMost(4), "inertia modifier"),
                ),
            ),
            Stat("Warp Speed", "${propulsion.warpSpeed.toDecimalWithPrecisionAtMost(2)} AU/s"),
        ),
    )
}

@Composable
internal fun targetingStats(fit: Fit) {
    // Sensor strength is shown to one decimal, followed by the sensor type's short name, in the
    // form "<strength> <type>". Max targets is shown as given.
    val targeting = fit.targeting
    val sensors = targeting.sensors
    StatsTable(
        columns = 2,
        stats = arrayOf(
            Stat("Range", targeting.targetingRange.value.asDistance(true)),
            Stat("Scan Resolution", targeting.scanResolution.value.asScanResolution()),
            Stat("Sensors", "${sensors.strength.value.toDecimalWithPrecisionAtMost(1)} ${sensors.type.shortDisplayName}"),
            Stat("Max Targets", targeting.maxLockedTargets.value.toString()),
        ),
    )
}
