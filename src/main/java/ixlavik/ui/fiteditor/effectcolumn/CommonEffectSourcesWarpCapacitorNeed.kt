/*
 * Composable function object returning the ship's warp capacitor need property; it never yields
 * null despite the nullable function type.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

object CommonEffectSourcesWarpCapacitorNeed : @Composable (Fit) -> AttributeProperty<*>? {
    @Composable
    override fun invoke(fit: Fit): AttributeProperty<*> {
        return fit.ship.warpCapacitorNeed
    }
}
