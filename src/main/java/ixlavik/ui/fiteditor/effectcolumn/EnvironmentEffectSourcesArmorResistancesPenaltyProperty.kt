package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.DamageType
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Environment

/**
 * Only the EM entry of the armor resistance bonus map is read; other damage types are ignored.
 */
internal object EnvironmentEffectSourcesArmorResistancesPenaltyProperty {
    // The EM resistance bonus stands for the whole armor resistance penalty
    @Composable
    operator fun invoke(environment: Environment): AttributeProperty<Double> = environment.armorResistanceBonus[DamageType.EM]
}
