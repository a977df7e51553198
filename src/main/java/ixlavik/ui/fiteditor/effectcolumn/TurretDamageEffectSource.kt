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
internal object TurretDamageEffectSource : EffectSource {
    @Composable
    override fun invoke(
        fit: Fit,
        affectedProperties: Set<AttributeProperty<*>>,
    ): AttributeProperty<*>? {
        // With several matches, the earliest fitted module's multiplier is returned.
        return fit.modules.all.firstNotNullOfOrNull { module ->
            val damageMultiplier =
                when {
                    // Only turrets and vorton projectors count. Any other module maps to null and
                    // is skipped, even if it has a damage multiplier.
                    IxlavikContext.eveData.isTurretOrVortonProjector(module.type) -> module.damageMultiplier
                    else -> null
                }
            damageMultiplier?.takeIf { it in affectedProperties }
        }
    }
}
