package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/** Finds the first module whose literal duration is among the affected properties. */
internal object ScanTimeEffectSource {

    /**
     * Modules with no literal duration are skipped; iteration order of fit.modules.all decides
     * which match is returned.
     */
    @Composable
    operator fun invoke(
        fit: Fit,
        affectedProperties: Set<AttributeProperty<*>>,
    ): AttributeProperty<*>? =
        fit.modules.all.firstNotNullOfOrNull { module ->
            module.literalDuration
                ?.takeIf { it in affectedProperties }
        }
}
