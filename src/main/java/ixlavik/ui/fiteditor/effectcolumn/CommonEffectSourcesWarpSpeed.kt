/*
 * Always returns the fit ship's warp speed property as the effect's displayed target.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal val CommonEffectSourcesWarpSpeed: @Composable (Fit) -> AttributeProperty<*> = { fit -> fit.ship.warpSpeed }
