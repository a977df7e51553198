package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.typeid.isTurretOrVortonProjector
import ixlavik.IxlavikContext
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/**
 * [EffectSource] that returns the damage multiplier of the first fitted turret or vorton projector
 * whose damage multiplier is among the affected properties, or `null` if there is none.
 */
internal object TurretDpsEffectSource : EffectSource {
    @Composable
    override fun invoke(
        fit: Fit,
        affectedProperties: Set<AttributeProperty<*>>,
    ): AttributeProperty<*>? {
        // The first match in fitted order wins.
        return fit.modules.all.firstNotNullOfOrNull { module ->
            val damageMultiplier =
                when {
                    // Any module that is not a turret or vorton projector yields null and is
                    // skipped, whatever damage multiplier it has.
                    IxlavikContext.eveData.isTurretOrVortonProjector(module.type) -> module.damageMultiplier
                    else -> null
                }
            damageMultiplier?.takeIf { it in affectedProperties }
        }
    }
}
