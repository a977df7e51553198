/*
 * Picks the EM damage type's entry from a TacticalMode's resonanceBonusDiv.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.DamageType
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.TacticalMode

private object TacticalModeEffectSourcesResistanceBonusProperty {
    /**
     * The result is nullable because the indexed lookup may find no EM entry.
     */
    @Composable
    operator fun invoke(mode: TacticalMode): AttributeProperty<Double>? =
        mode.resonanceBonusDiv[DamageType.EM]
}
