/*
 * Finds the first module whose access difficulty bonus is among the affected properties, and gives
 * null when no module matches.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal val CommonEffectSourcesAccessDifficultyBonus: @Composable (Fit, Set<AttributeProperty<*>>) -> AttributeProperty<*>? =
    { fit, affectedProperties ->
        fit.modules.all.firstNotNullOfOrNull { module ->
            module.accessDifficultyBonus?.takeIf { it in affectedProperties }
        }
    }
