/*
 * Returns the charge's ECM strength against ladar sensors only, whatever sensors the affected fit
 * uses.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.SensorType
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Charge

object ChargeEcmStrength {
    @Composable
    operator fun invoke(charge: Charge): AttributeProperty<Double> =
        charge.ecmStrength[SensorType.LADAR]
}
