/*
 * Builds a composable lookup that reads the environment's shield resistance bonus for the given
 * damage type, which may be null.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.DamageType
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Environment

fun ResistanceBonusProperty(damageType: DamageType): @Composable (Environment,) -> AttributeProperty<Double>? =
	{ it.shieldResistanceBonus[damageType] }
