/*
 * Composable lookup returning the environment's turret optimal range bonus property, typed as
 * never null.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Environment

val TurretOptimalRangeBonusProperty: @Composable (Environment,) -> AttributeProperty<Double> =
	{ it.turretOptimalRangeBonus }
