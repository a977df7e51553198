/*
 * Shows one environment property in the effect column. A composable lookup picks the property, and
 * a caller-given formatter turns its value into text, also told whether the text is for a table
 * cell.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Environment
import ixlavik.fitting.Fit

internal class EnvironmentPropertyEffectSource<T : Any>(
	val property: @Composable (Environment,) -> AttributeProperty<T>?,
	description: String,
	private val formatValue: (T, Boolean,) -> String
) : DisplayedEffectSource<EnvironmentInfo>(description) {
	@Composable
	override fun valueOrMissingText(
		fit: Fit,
		affectingItemInfo: EnvironmentInfo,
		isCellDisplay: Boolean
	): ValueOrMissing? {
		val environment = affectingItemInfo.environment
		// Returns null, so nothing is shown, when the lookup gives null or the environment's type
		// lacks that property's attribute.
		val property = property(environment)?.takeIf { environment.type.hasAttribute(it.attribute) } ?: return null
		val valueText = formatValue(property.value, isCellDisplay)
		return valueText.valueOr(null)
	}
}
