/*
 * Pairs a fit with an environment as affecting-item info whose appliedEffects getter always
 * returns an empty map.
 */
package ixlavik.ui.fiteditor.effectcolumn

import ixlavik.fitting.AppliedEffect
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Environment
import ixlavik.fitting.Fit

internal class EnvironmentInfo(override val fit: Fit, val environment: Environment) :
	AffectingItemInfo {
	override val appliedEffects: Map<AttributeProperty<*>, Collection<AppliedEffect>>
		get() = emptyMap()
}
