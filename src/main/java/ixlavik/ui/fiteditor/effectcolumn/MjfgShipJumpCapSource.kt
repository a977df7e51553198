/*
 * Reads the module's mjdShipJumpCap integer attribute property, ignoring the fit; a null from the
 * module is returned unchanged.
 */
package ixlavik.ui.fiteditor.effectcolumn

import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

internal object MjfgShipJumpCapSource : Function2<Fit, Module, AttributeProperty<Int>?> {
    override fun invoke(fit: Fit, module: Module): AttributeProperty<Int>? =
        module.mjdShipJumpCap
}
