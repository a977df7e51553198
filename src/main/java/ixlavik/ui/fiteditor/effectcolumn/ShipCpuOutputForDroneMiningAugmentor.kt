/*
 * Picks the ship's total CPU property as the value to show when an effect changes drone mining
 * properties.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

// The ship's CPU output is relevant when any drone's mining amount or activation duration is affected
internal val ShipCpuOutputForDroneMiningAugmentor: @Composable (Fit, Set<AttributeProperty<*>>) -> AttributeProperty<*>? =
    { fit, affectedProperties ->
        val miningProperty = fit.drones.all.firstNotNullOfOrNull { drone ->
            drone.miningAmount?.takeIf { it in affectedProperties }
        }
        val durationProperty = fit.drones.all.firstNotNullOfOrNull { drone ->
            drone.activationDuration?.takeIf { it in affectedProperties }
        }

        if (miningProperty != null || durationProperty != null) {
            // One affected drone is enough, whether its mining amount or its activation duration
            // matched, and which drone matched does not change the result.
            fit.fitting.cpu.totalProperty
        } else {
            // No drones, or none with an affected property, gives null.
            null
        }
    }
