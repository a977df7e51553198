package ixlavik.optimizer

import eve.data.EveData
import eve.data.ModuleType
import ixlavik.fitting.Fit

/**
 * The goals the optimizer can reach for: the score of a fit, and the modules worth trying in a slot
 * (those that change the score, or the fitting resources).
 */
enum class ScoreFunction(
    val displayName: String,
    private val score: (Fit) -> Double,
    private val affectsScore: EveData.(ModuleType) -> Boolean,
) {
    Ehp("Effective hit points", { it.defenses.ehp }, { it.affectsEhp() }),
    ArmorResists("Armor resistances (armor EHP)", { it.defenses.armor.ehp }, { it.affectsArmorResists() }),
    ShieldResists("Shield resistances (shield EHP)", { it.defenses.shield.ehp }, { it.affectsShieldResists() });

    /**
     * Lets a goal be called on a fit like a function, as in scoreFunction(fit).
     */
    operator fun invoke(fit: Fit): Double = score(fit)

    /**
     * Modules that affect fitting are worth trying for every goal, whatever the score.
     */
    fun isWorthTrying(eveData: EveData, moduleType: ModuleType): Boolean =
        with(eveData) { moduleType.affectsFitting() || affectsScore(moduleType) }
}
