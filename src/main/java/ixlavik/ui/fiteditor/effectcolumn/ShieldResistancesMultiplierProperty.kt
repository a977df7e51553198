package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.DamageType
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Environment

/** Uses the EM entry of [Environment.shieldResistanceBonus] as the representative property. */
object ShieldResistancesMultiplierProperty : PropertySpec {
    /**
     * Only the EM entry is read, so other damage types' bonuses are never shown.
     */
    @Composable
    override fun invoke(environment: Environment): AttributeProperty<Double> = environment.shieldResistanceBonus[DamageType.EM]
}
