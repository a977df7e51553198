package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

object WarpDisruptionStrengthProperty {

    @Composable
    operator fun invoke(fit: Fit, module: Module): AttributeProperty<Double> {
        // A whole-number value held in a Double property, taken from the module alone; the fit
        // argument does not affect it.
        return module.warpDisruptionStrength
    }
}
