/*
 * Gives the module's optimalRangeBonus attribute property for a fit and module; the fit is not
 * read, and a null from the module is returned as is.
 */
package ixlavik.ui.fiteditor.effectcolumn

import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

internal object OptimalRangeBonusSource : Function2<Fit, Module, AttributeProperty<Double>?> {
    override fun invoke(fit: Fit, module: Module): AttributeProperty<Double>? =
        module.optimalRangeBonus
}
