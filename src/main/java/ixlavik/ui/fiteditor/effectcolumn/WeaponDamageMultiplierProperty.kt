/*
 * Composable lookup returning the environment's damageMultiplierMultiplier property, typed as
 * never null.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Environment

val WeaponDamageMultiplierProperty: @Composable (Environment,) -> AttributeProperty<Double> =
	{ it.damageMultiplierMultiplier }
