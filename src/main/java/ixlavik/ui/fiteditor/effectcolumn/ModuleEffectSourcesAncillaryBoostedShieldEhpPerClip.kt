package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

// Boosted shield HP per clip, converted to effective HP using the fit's shield resists
val ModuleEffectSourcesAncillaryBoostedShieldEhpPerClip: @Composable (Fit, Module) -> Module.ValuePerClip<Double>? =
    { fit, module ->
        with(fit.defenses.shield) {
            // Null when the module boosts no shield; toEhp resolves against fit.defenses.shield
            // through the with receiver.
            module.shieldHpBoosted?.let { module.perClip(toEhp(it.value)) }
        }
    }
