package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

// Repaired armor HP per clip, converted to effective HP using the fit's armor resists
val ModuleEffectSourcesAncillaryRepairedArmorEhpPerClip: @Composable (Fit, Module) -> Module.ValuePerClip<Double>? =
    { fit, module ->
        with(fit.defenses.armor) {
            // Null when the module repairs no armor; toEhp resolves against fit.defenses.armor
            // through the with receiver.
            module.armorHpRepairedValue?.let { module.perClip(toEhp(it)) }
        }
    }
