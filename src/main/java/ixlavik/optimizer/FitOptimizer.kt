/*
 * Declares the common contract for fit optimizers, plus helpers that classify modules by the
 * attributes their effects modify. A module counts as affecting a set when any modifier of any of
 * its effects targets an attribute in that set. The EHP, resist and fitting checks each build such
 * a set, with EveData in context.
 */
package ixlavik.optimizer

import eve.data.Attribute
import eve.data.EveData
import eve.data.ModuleType
import ixlavik.fitting.Fit

interface FitOptimizer {
    val progress: Float
    val bestFitAndScore: Pair<Fit, Double>?
    val bestFit: Fit?
        get() = bestFitAndScore?.first

    suspend fun reset()

    suspend fun optimize(fit: Fit, optConfig: OptimizationConfig, saConfig: SimulatedAnnealingConfig)
}

context(EveData)
internal fun ModuleType.affectsEhp(): Boolean =
    attributes.run {
        // Spreading the resonance maps brings in the resonance for every damage type of each
        // layer.
        affects(setOf(
                shieldHp, armorHp, structureHp,
                *shieldResonance.values.toTypedArray(),
                *armorResonance.values.toTypedArray(),
                *structureResonance.values.toTypedArray(),
                shieldHpBonus, shieldHitpointsMultiplier,
                armorHpBonus, armorHpBonusAdd, armorHpMultiplier
        ))
    }

context(EveData)
internal fun ModuleType.affectsArmorResists(): Boolean =
    attributes.run {
        affects(armorResonance.values.toSet())
    }

context(EveData)
internal fun ModuleType.affectsShieldResists(): Boolean =
    attributes.run {
        affects(shieldResonance.values.toSet())
    }

context(EveData)
internal fun ModuleType.affectsFitting(): Boolean =
    attributes.run {
        affects(setOf(
                cpu, power, cpuOutput, powerOutput
        ))
    }

context(EveData)
/**
 * A module with no effect references never affects anything.
 */
internal fun ModuleType.affects(attributes: Set<Attribute<*>>): Boolean =
        effectReferences.any { effectRef ->
            effects[effectRef].modifiers.any { modifier ->
                modifier.modifiedAttribute in attributes
            }
        }
