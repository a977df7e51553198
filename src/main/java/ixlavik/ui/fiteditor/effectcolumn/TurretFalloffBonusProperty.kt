/*
 * Composable lookup returning the environment's turret falloff bonus property, typed as never
 * null.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Environment

val TurretFalloffBonusProperty: @Composable (Environment,) -> AttributeProperty<Double> =
	{ it.turretFalloffBonus }
