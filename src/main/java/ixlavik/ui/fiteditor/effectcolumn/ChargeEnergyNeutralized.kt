/*
 * Exposes a charge's energy-neutralized attribute property to composable callers, read straight
 * from the charge.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Charge

object ChargeEnergyNeutralized {
    @Composable
    operator fun invoke(charge: Charge): AttributeProperty<Double> = charge.energyNeutralized
}
