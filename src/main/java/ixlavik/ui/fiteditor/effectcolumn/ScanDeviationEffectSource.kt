package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/** Finds the first loaded charge whose `baseMaxScanDeviation` is among the affected properties. */
internal object ScanDeviationEffectSource {

    /**
     * Modules without a loaded charge, or whose charge lacks this property, are skipped; returns
     * null when none match.
     */
    @Composable
    operator fun invoke(
        fit: Fit,
        affectedProperties: Set<AttributeProperty<*>>,
    ): AttributeProperty<*>? =
        fit.modules.all.firstNotNullOfOrNull { module ->
            module.loadedCharge?.baseMaxScanDeviation
                ?.takeIf { it in affectedProperties }
        }
}
