/*
 * Maps a charge to its missileExplosionRadius attribute property, for callers that take a
 * charge-to-property function.
 */
package ixlavik.ui.fiteditor.effectcolumn

import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Charge

internal object MissileExplosionRadiusSource : Function1<Charge, AttributeProperty<Double>> {
    override fun invoke(charge: Charge): AttributeProperty<Double> = charge.missileExplosionRadius
}
