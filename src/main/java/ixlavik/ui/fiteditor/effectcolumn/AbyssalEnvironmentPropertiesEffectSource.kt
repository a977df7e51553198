/*
 * Builds one text for an abyssal environment from its penalty and bonus properties, each found
 * through a constructor lookup for the current environment. Each present value is formatted,
 * absent ones are dropped, and the rest are joined with a bar padded by narrow spaces.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.asPercentage
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Environment
import ixlavik.fitting.Fit

/**
 * Specific effect source that combines bonus and penalty.
 */
internal class AbyssalEnvironmentPropertiesEffectSource(
	private val penaltyProperty: (Environment,) -> AttributeProperty<Double>?,
	private val bonusProperty: (Environment,) -> AttributeProperty<Double>?,
	private val isPenaltyResistance: Boolean,
) : DisplayedEffectSource<EnvironmentInfo>("") {
	@Composable
	override fun valueOrMissingText(
		fit: Fit,
		affectingItemInfo: EnvironmentInfo,
		isCellDisplay: Boolean
	): ValueOrMissing {
		val env = affectingItemInfo.environment
		val penaltyProp = penaltyProperty(env)
		val bonusProp = bonusProperty(env)
		// If both lookups give null, the joined text is empty but is still returned as a Value
		// rather than as missing.
		return Value(
			listOfNotNull(
				if (penaltyProp != null) {
					// Resistance penalties go through asResistanceMultiplier, while other
					// penalties and the bonus share the same asPercentage(0, true) format.
					if (isPenaltyResistance) {
						asResistanceMultiplier(penaltyProp.value)
					} else {
						penaltyProp.value.asPercentage(0, true)
					}
				} else null,
				bonusProp?.value?.asPercentage(0, true)
			).joinToString(separator = "\u202f|\u202f")
		)
	}
}
