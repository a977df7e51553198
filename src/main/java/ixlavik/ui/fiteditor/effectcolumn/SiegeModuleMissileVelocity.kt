/*
 * Returns the missile velocity property of the first fitted module's loaded charge that appears in
 * the affected set, or null when none does.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal val SiegeModuleMissileVelocity: @Composable (Fit, Set<AttributeProperty<*>>) -> AttributeProperty<*>? =
    { fit, affectedProperties ->
        fit.modules.all.firstNotNullOfOrNull { module ->
            module.loadedCharge?.missileVelocity?.takeIf { it in affectedProperties }
        }
    }
