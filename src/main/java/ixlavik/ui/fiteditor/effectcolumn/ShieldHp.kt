/*
 * Supplies a composable lookup that returns the fit's shield hit points property.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable

import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

val CommonEffectSources.SHIELD_HP: @Composable (Fit) -> AttributeProperty<*>
    get() = { fit -> fit.defenses.shield.hp }
