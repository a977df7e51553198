/*
 * Maps a charge to its baseMaxScanDeviation attribute property, giving callers the property object
 * rather than a plain number.
 */
package ixlavik.ui.fiteditor.effectcolumn

import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Charge

internal object MaxScanDeviationSource : Function1<Charge, AttributeProperty<Double>> {
    override fun invoke(charge: Charge): AttributeProperty<Double> = charge.baseMaxScanDeviation
}
