/*
 * Yields the boosted shield HP property of the first fitted shield booster, ancillary ones
 * included, that is in the affected set.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable

import eve.data.typeid.isShieldBoosterInclAncillary

import ixlavik.IxlavikContext
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

val CommonEffectSources.SHIELD_BOOST_AMOUNT: @Composable (Fit, Set<AttributeProperty<*>>) -> AttributeProperty<*>?
    get() = { fit, affectedProperties ->
        fit.modules.all.firstNotNullOfOrNull {
            // Non-boosters and modules with a null property are skipped, and no match gives null.
            it.takeIf { IxlavikContext.eveData.isShieldBoosterInclAncillary(it.type) }?.shieldHpBoosted?.takeIf(affectedProperties::contains)
        }
    }
