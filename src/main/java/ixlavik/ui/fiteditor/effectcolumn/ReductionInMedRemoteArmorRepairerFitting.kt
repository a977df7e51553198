/*
 * Exposes the subsystem's medRarFittingReduction attribute property through an extension function
 * callable only from composable code.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Subsystem

@Composable
internal fun Subsystem.ReductionInMedRemoteArmorRepairerFitting(): AttributeProperty<Double> = medRarFittingReduction
