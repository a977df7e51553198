package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/**
 * Finds the first drone group whose damage multiplier is among the affected properties.
 */
internal object SentryDamageSource {

    /**
     * Searches drone groups, not modules; groups without a damage multiplier are skipped, and null
     * means none matched.
     */
    @Composable
    operator fun invoke(
        fit: Fit,
        affectedProperties: Set<AttributeProperty<*>>,
    ): AttributeProperty<*>? =
        fit.drones.all.firstNotNullOfOrNull { group ->
            group.damageMultiplier?.takeIf { it in affectedProperties }
        }
}
