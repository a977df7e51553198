/*
 * Returns the EM volley damage property of the first fitted module's loaded charge that is in the
 * affected set. Modules without a charge, or without EM damage, are skipped, and null results if
 * none match.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.DamageType
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal val SiegeModuleMissileDamage: @Composable (Fit, Set<AttributeProperty<*>>) -> AttributeProperty<*>? =
    { fit, affectedProperties ->
        fit.modules.all.firstNotNullOfOrNull { module ->
            module.loadedCharge?.volleyDamageByType?.get(DamageType.EM)?.takeIf { it in affectedProperties }
        }
    }
