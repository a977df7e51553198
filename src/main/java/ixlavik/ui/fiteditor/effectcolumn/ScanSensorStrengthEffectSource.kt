package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/** Finds the first loaded charge whose `baseScanSensorStrength` is among the affected properties. */
internal object ScanSensorStrengthEffectSource {

    /**
     * Uncharged modules are skipped; only the earliest matching charge is returned, or null when
     * no charge matches.
     */
    @Composable
    operator fun invoke(
        fit: Fit,
        affectedProperties: Set<AttributeProperty<*>>,
    ): AttributeProperty<*>? =
        fit.modules.all.firstNotNullOfOrNull { module ->
            module.loadedCharge?.baseScanSensorStrength
                ?.takeIf { it in affectedProperties }
        }
}
