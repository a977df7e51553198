package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/** Finds the first module whose `scanResolutionBonus` is among the affected properties. */
internal object ScanResolutionDampeningSource {

    /**
     * When several modules match, the earliest in fit.modules.all wins; returns null if none has a
     * matching bonus.
     */
    @Composable
    operator fun invoke(
        fit: Fit,
        affectedProperties: Set<AttributeProperty<*>>,
    ): AttributeProperty<*>? =
        fit.modules.all.firstNotNullOfOrNull { module ->
            module.scanResolutionBonus
                ?.takeIf { it in affectedProperties }
        }
}
