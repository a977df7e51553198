/*
 * Finds which command burst's max-online property an effect touches by scanning fit.modules.all in
 * order, returning the first match, or null when no module matches.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.typeid.isCommandBurst
import ixlavik.IxlavikContext
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal object MaxCommandBurstsOnlineSource : PropertySource {
  @Composable
  override fun invoke(
    fit: Fit,
    affectedProperties: Set<AttributeProperty<*>>
  ): AttributeProperty<*>? {
    // The first command burst whose max-online property is among the affected ones
    return fit.modules.all.firstNotNullOfOrNull { module ->
      val prop: AttributeProperty<*>? =
        if (isCommandBurst(IxlavikContext.eveData, module.type)) module.maxGroupOnline else null

      // Non-burst modules and bursts whose property is unaffected both yield null, so the scan
      // continues to the next module.
      if (prop != null && prop in affectedProperties) prop else null
    }
  }
}
