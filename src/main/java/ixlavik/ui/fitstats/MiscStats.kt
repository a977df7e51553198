/*
 * Shows signature radius, capacitor state and drone control range for a fit as a three-column
 * table. MiscStats reads these values from the fit, builds one Stat for each and passes them to
 * StatsTable. Only the capacitor stat has tooltip rows. These are capacity, peak recharge rate and
 * an energy neutralization resistance row when one applies. The capacitor's main text comes from
 * the displayText extension, which words stable and unstable capacitors differently.
 */
package ixlavik.ui.fitstats

import androidx.compose.runtime.Composable
import eve.data.asCapacitorEnergy
import eve.data.asCapacitorEnergyPerSecond
import eve.data.asDistance
import eve.data.asSignatureRadius
import eve.data.fractionAsPercentage
import eve.data.millisAsTime
import eve.data.resonanceAsResistancePercentageWithPrecisionAtMost
import ixlavik.fitting.CapacitorStability
import ixlavik.fitting.Fit
import ixlavik.ui.fiteditor.ValueWithDescription

@Composable
fun MiscStats(fit: Fit) {
    val signatureRadius = fit.ship.signatureRadius.value
    val capacitorStability =  fit.capacitor.stability
    val capacitorCapacity = fit.capacitor.capacity.value
    val capacitorPeakRechargeRate = fit.capacitor.peakRechargeRate
    val droneControlRange = fit.drones.controlRange.value

    val energyNeutralizationResonance = fit.electronicWarfare.energyNeutralizationResistance.value
    // As with weapon disruption, exactly 1.0 gives null, and listOfNotNull then drops the row from
    // the capacitor tooltip.
    val energyNeutralizationTooltip = if (energyNeutralizationResonance != 1.0) {
        ValueWithDescription(
            energyNeutralizationResonance.resonanceAsResistancePercentageWithPrecisionAtMost(digits = 0),
            description = "resistance to energy neutralization"
        )
    } else {
        null
    }

    val stats = arrayOf(
        Stat(
            headline = "Signature",
            mainValue = signatureRadius.asSignatureRadius(useUnits = true),
        ),
        Stat(
            headline = "Capacitor",
            mainValue = capacitorStability.displayText,
            tooltipRows = listOfNotNull(
                ValueWithDescription(capacitorCapacity.asCapacitorEnergy(), description = "capacity"),
                ValueWithDescription(capacitorPeakRechargeRate.asCapacitorEnergyPerSecond(), description = "peak recharge rate"),
                energyNeutralizationTooltip,
            )
        ),
        Stat(
            headline = "Drone Control",
            mainValue = droneControlRange.asDistance(true),
        ),
    )

    StatsTable(3, stats)
}

/**
 * A stable capacitor shows its minimum relative capacity as a whole-number percentage. An unstable
 * one shows how long it lasts. For example, a timeUntilDepleted of 90.5 is passed on as 90500.
 */
private val CapacitorStability.displayText : String get () = when (this) {
    is CapacitorStability.Stable ->
        "Stable at ${minCapacityRelative.fractionAsPercentage(0)}"

    // Time until depleted is in seconds; millisAsTime expects milliseconds
    is CapacitorStability.Unstable ->
        "Lasts ${(timeUntilDepleted * 1000).millisAsTime()}"
}
