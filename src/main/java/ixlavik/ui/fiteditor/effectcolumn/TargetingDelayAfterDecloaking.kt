/*
 * Yields the decloak targeting delay property of the first fitted module that has one in the
 * affected set, or null if none does.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable

import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

val CommonEffectSources.TARGETING_DELAY_AFTER_DECLOAKING: @Composable (Fit, Set<AttributeProperty<*>>) -> AttributeProperty<*>?
    get() = { fit, affectedProperties ->
        fit.modules.all.firstNotNullOfOrNull { module ->
            module.decloakTargetingDelay?.takeIf(affectedProperties::contains)
        }
    }
