/*
 * Targets the weapon disruption resistance property from the fit's electronic warfare data.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal val CommonEffectSourcesWeaponDisruptionResistance: @Composable (Fit) -> AttributeProperty<*> = { fit -> fit.electronicWarfare.weaponDisruptionResistance }
