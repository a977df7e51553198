/*
 * File-private function that maps a charge to its missileFlightTime attribute property; code
 * outside this file cannot reach it.
 */
package ixlavik.ui.fiteditor.effectcolumn

import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Charge

private object ProbeScanTimeSource : Function1<Charge, AttributeProperty<Double>> {
    override fun invoke(charge: Charge): AttributeProperty<Double> = charge.missileFlightTime
}
