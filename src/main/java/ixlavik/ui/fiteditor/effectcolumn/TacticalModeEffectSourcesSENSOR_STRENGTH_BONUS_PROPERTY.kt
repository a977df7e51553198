package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.TacticalMode

/**
 * maxBy throws on an empty map, and yields null if a null entry outranks every other value.
 */
internal object TacticalModeEffectSourcesSENSOR_STRENGTH_BONUS_PROPERTY {

    // The largest of the per-sensor-type bonuses; missing entries count as 0
    @Composable
    operator fun invoke(mode: TacticalMode): AttributeProperty<Double>? =
        mode.sensorStrengthBonusDiv.values.maxBy { it?.value ?: 0.0 }
}
