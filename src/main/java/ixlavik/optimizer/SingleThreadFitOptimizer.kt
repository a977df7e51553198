/*
 * Runs a single-threaded simulated-annealing search over the modules in a ship fit, using its own
 * FittingEngine. optimize copies the input fit into that engine and changes the copy one random
 * slot at a time through moveToNeighbor and replaceModule. Each change comes back as a Move whose
 * revert undoes it, and the change is reverted when it makes the fit invalid or when the annealing
 * rule rejects it. The best fit found so far is held as a separate copy and published through
 * bestFitAndScore, while progress follows the cooling schedule. After annealing, a cleanup pass
 * empties slots and restores original variations wherever the fit stays valid and its score does
 * not drop.
 */
package ixlavik.optimizer

import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf

import eve.data.ChargeType
import eve.data.EveData
import eve.data.ModuleSlot
import eve.data.ModuleSlotType
import eve.data.ModuleType

import kotlin.math.exp
import kotlin.math.log2
import kotlin.random.Random

import kotlinx.coroutines.Dispatchers

import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.Module
import ixlavik.ui.fiteditor.preloadedChargeWhenReplacingModule
import ixlavik.ui.fiteditor.preloadedCharge

/**
 * Every random choice in the search draws from random, so passing a seeded instance makes the
 * sequence of choices repeatable.
 */
internal class SingleThreadFitOptimizer(
    private val eveData: EveData,
    private val random: Random = Random,
) : FitOptimizer {

    /**
     * Fraction of the log2 temperature span covered so far; reset sets it to 0 and a finished
     * optimize sets it to 1.
     */
    override var progress by mutableFloatStateOf(0f)
        private set

    /**
     * Pair of the best fit copy, which lives in this optimizer's fittingEngine, and its score;
     * null before optimize starts and after reset.
     */
    override var bestFitAndScore by mutableStateOf<Pair<Fit, Double>?>(null)
        private set

    /**
     * Dispatchers.Unconfined starts work in the calling thread, which matches the single-threaded
     * design.
     */
    private val fittingEngine: FittingEngine =
        FittingEngine(eveData, trackChanges = false, dispatcher = Dispatchers.Unconfined)

    override suspend fun reset() {
        progress = 0f
        val bestFit = bestFit
        if (bestFit != null) {
            // The published best fit is a copy held in this optimizer's own engine, so it is
            // removed here before the reference is cleared.
            fittingEngine.modify { remove(bestFit) }
        }
        bestFitAndScore = null
    }

    /**
     * Records one slot change; revert puts the previous module type back into the same slot.
     */
    private data class Move(
        val fittedModule: ModuleType?,
        val prevModule: ModuleType?,
        val slot: ModuleSlot,
        val revert: suspend () -> Unit,
    ) {
        override fun toString(): String {
            return "Replace ${prevModule?.name} with ${fittedModule?.name}"
        }
    }

    /**
     * Runs as a single committed modification: it removes module if one is given, fits the
     * replacement at slotIndex, loads the charge chosen by the lambda, and sets the state to
     * ACTIVE for activable types or ONLINE otherwise. It returns the new module, or null when the
     * replacement type is null. Callers catch IllegalArgumentException from this call and treat it
     * as a change that could not be made.
     */
    internal suspend fun replaceModule(
        fit: Fit,
        module: Module?,
        slotIndex: Int,
        replacementModuleType: ModuleType?,
        replacementChargeType: () -> ChargeType?
    ): Module? =
        fittingEngine.modify(commitImmediately = true) {
            if (module != null) {
                removeModule(fit, module)
            }
            if (replacementModuleType == null) {
                return@modify null
            }
            val newModule = fitModule(fit, replacementModuleType, slotIndex)
            // The charge lambda runs after the old module has been removed, so the choice is made
            // against the fit without it.
            val charge = replacementChargeType()
            if (charge != null) {
                setCharge(newModule, charge)
            }
            setState(
                item = newModule,
                state = if (replacementModuleType.isActivable) Module.State.ACTIVE else Module.State.ONLINE
            )
            newModule
        }

    //  Execute random move on fit, return the move with its revert function, or null when no move can be made
    private suspend fun moveToNeighbor(fit: Fit, config: OptimizationConfig): Move? {
        // Tries up to 1000 random slot changes and returns the first one that is applied.
        // Returning null ends the annealing loop in optimize.
        val allowedChanges = config.allowedSlotChanges
        for (attempt in 1..1000) {
            val (slot, allowedSlotChange) = allowedChanges.random(random)
            val replacedModule = fit.modules.inSlot(slot)
            // A filled VariationModule slot picks from the same variation family, filtered to
            // allowed types. An empty slot, or any other slot 95% of the time, picks from all
            // fittable new types. The remaining 5% of filled non-variation slots are emptied (null
            // type).
            val (replacementModuleType, replacedWithVariant) =
                if (replacedModule != null && allowedSlotChange == AllowedSlotChange.VariationModule) {
                    val allowedModulesForSlot = config.fittableModuleSetsBySlot[slot.type]
                    val availableVariations =
                        eveData
                            .moduleTypesByVariationParentTypeId(replacedModule.type.variationParentTypeId ?: replacedModule.type.itemId)
                            .filter { allowedModulesForSlot.contains(it) }
                    val newType = availableVariations.randomOrNull(random)
                        // No move performed - ignore and try again
                        ?: continue
                    newType to true
                } else if (replacedModule == null || random.nextDouble() < 0.95) {
                    val fittableModules =
                        config.fittableNewModulesBySlotType[slot.type]
                    val newType = fittableModules.randomOrNull(random)
                        // No move performed - ignore and try again
                        ?: continue
                    newType to false
                } else {
                    null to false
                }
            val slotIndex = slot.index
            return try {
                val replacementModule =
                    replaceModule(
                        fit,
                        replacedModule,
                        slotIndex,
                        replacementModuleType,
                        {
                            if (replacementModuleType == null) {
                                null
                            } else if (replacedWithVariant) {
                                // replacedWithVariant is true only in the branch that already
                                // checked that replacedModule is non-null.
                                chargeForModuleVariation(fit, replacedModule!!, replacementModuleType)
                            } else {
                                chargeForNewModule(fit, replacementModuleType)
                            }
                        }
                    )

                Move(
                    fittedModule = replacementModuleType,
                    prevModule = replacedModule?.type,
                    slot = slot,
                    revert = {
                        replaceModule(fit, replacementModule, slot.index, replacedModule?.type) {
                            replacedModule?.loadedCharge?.type
                        }
                    }
                )
            } catch (e: IllegalArgumentException) {
                // Revert changes and try again
                replaceModule(fit, null, slotIndex, replacedModule?.type, { replacedModule?.loadedCharge?.type })
                continue
            }
        }
        return null
    }

    /**
     * Returns null for types that cannot load charges; otherwise the preload helper chooses a
     * charge with the replaced module taken into account.
     */
    private fun chargeForModuleVariation(fit: Fit, replacedModule: Module, replacementModuleType: ModuleType): ChargeType? {
        if (!replacementModuleType.canLoadCharges) return null
        return preloadedChargeWhenReplacingModule(fit, replacementModuleType, replacedModule)
    }

    /**
     * Same rule as above, but for a type fitted into a slot without regard to any previous module.
     */
    private fun chargeForNewModule(fit: Fit, moduleType: ModuleType): ChargeType? {
        if (!moduleType.canLoadCharges) return null
        return preloadedCharge(fit, moduleType)
    }

    //  Copies the ship, its modules (with charges and states) and implants, but no remote effects
    private fun FittingEngine.ModificationScope.copyFitExceptRemoteEffects(fit: Fit): Fit {
        val newFit = newFit(fit.ship.type)
        // Slot indices are kept, so each module sits at the same rack position in the copy; empty
        // slots are skipped.
        ModuleSlotType.entries.forEach { slotType ->
            fit.modules.slotsInRack(slotType).forEachIndexed { index, module ->
                if (module == null) return@forEachIndexed
                val newModule = fitModule(newFit, module.type, index)
                module.loadedCharge?.let { charge ->
                    setCharge(newModule, charge.type)
                }
                setState(newModule, module.state)
            }
        }
        // Implants are copied with their enabled flag.
        fit.implants.fitted.forEach { implant ->
            val newImplant = fitImplant(newFit, implant.type)
            setEnabled(newImplant, implant.enabled)
        }
        return newFit
    }

    /**
     * Builds the copy inside this optimizer's engine in one committed modification, then re-adds
     * every command effect of the source fit to the copy.
     */
    private suspend fun copy(fit: Fit, isSameFittingEngine: Boolean): Fit {
        return fittingEngine.modify(commitImmediately = true) {
            copyFitExceptRemoteEffects(fit).also { newFit ->
                fit.commandEffects.forEach { commandEffect ->

                    // If the copy comes from a different fitting engine, we can't reuse the command ship as source
                    // Instead, copy it as well and use its copy as the source
                    val commandFit =
                        if (isSameFittingEngine) {
                            commandEffect.source
                        } else {
                            copyFitExceptRemoteEffects(commandEffect.source)
                        }
                    addCommandEffect(newFit, commandFit)
                }
            }
        }
    }

    /**
     * A fit is valid only when remaining CPU, power and calibration are all non-negative; for
     * example, -0.5 CPU remaining rejects it.
     */
    private fun isValid(fit: Fit): Boolean {
        val fitting = fit.fitting
        return fitting.cpu.available >= 0.0
            && fitting.power.available >= 0.0
            && fitting.calibration.available >= 0
    }

    override suspend fun optimize(
        fit: Fit,
        optConfig: OptimizationConfig,
        saConfig: SimulatedAnnealingConfig,
    ) {
        // Values of 0 also pass this check.
        require(saConfig.concurrentExecutions <= 1) { "${this::class.simpleName} only supports 1 concurrent execution" }

        val optConfig = optConfig.reduceToShip(fit.ship.type)
        val scoreFun = optConfig.score::invoke

        // Only current is changed by moves. best is a separate copy, so moves never touch it, and
        // the caller's fit is only read.
        val current = copy(fit, isSameFittingEngine = false)
        var currentScore = scoreFun(current)
        var best = copy(current, isSameFittingEngine = true)
        var bestScore = currentScore
        bestFitAndScore = best to bestScore

        try {
            var temp = saConfig.initialTemp

            // Cooling is geometric, so log2(temp) falls by the same amount each step and progress
            // grows linearly. For example, with initialTemp 1000, finalTemp 1 and coolingRate 0.5,
            // the first step brings temp to 500 and progress to 1/9.97, about 0.1.
            val logInitialTemp = log2(saConfig.initialTemp)
            val logFinalTemp = log2(saConfig.finalTemp)
            annealing@ while (temp > saConfig.finalTemp) {
                for (iteration in 1..saConfig.iterationsPerTemp) {
                    // Move to neighbor and score it
                    val lastMove = moveToNeighbor(current, optConfig) ?: break@annealing
                    // Invalid fits are reverted without being scored, but they still use up an
                    // iteration.
                    if (!isValid(current)) {
                        lastMove.revert()
                        continue
                    }
                    val newScore = scoreFun(current)

                    // Calculate acceptance probability
                    val acceptanceProbability = if (newScore > currentScore) {
                        1.0
                    } else {
                        exp((newScore - currentScore) / temp)
                    }

                    // Move to neighbor or revert
                    if (random.nextDouble() < acceptanceProbability) {
                        currentScore = newScore
                        if (currentScore > bestScore) {
                            // The previous best copy is dropped from the engine before the new one
                            // is made, so only one best copy exists at a time.
                            fittingEngine.modify(commitImmediately = true) {
                                check(best != current) { "best == current" }
                                remove(best)
                            }
                            best = copy(current, isSameFittingEngine = true)
                            bestScore = currentScore
                            bestFitAndScore = best to bestScore
                        }
                    } else {
                        // Revert
                        lastMove.revert()
                    }
                }

                // With coolingRate at or above 1, temp never falls to finalTemp, and the loop ends
                // only when moveToNeighbor returns null or something is thrown.
                temp *= saConfig.coolingRate
                progress = ((logInitialTemp - log2(temp)) / (logInitialTemp - logFinalTemp)).toFloat()
            }
        } catch (e: Throwable) {
            // On any throwable, including cancellation, the working copy is removed before the
            // exception is rethrown. The published best stays in the engine.
            fittingEngine.modify(commitImmediately = true) {
                check(best != current) { "best == current" }
                remove(current)
            }
            throw e
        }
        // After a normal finish, best is the only copy this run leaves to be published.
        fittingEngine.modify(commitImmediately = true) {
            check(best != current) { "best == current" }
            remove(current)
        }

        //  Try to remove modules where possible
        for ((slot, allowedSlotChange) in optConfig.allowedSlotChanges) {
            // Only AnyModule slots are emptied. A removal is kept when the fit stays valid and the
            // score is not lower, so on a tie the emptier fit wins.
            if (allowedSlotChange != AllowedSlotChange.AnyModule) continue
            val module = best.modules.inSlot(slot) ?: continue
            var invalidated = false
            try {
                replaceModule(best, module, slot.index, null) { null }
            } catch (e: IllegalArgumentException) {
                invalidated = true
            }
            // Check if fit has been invalidated
            if (!isValid(best) || scoreFun(best) < bestScore) {
                invalidated = true
            }
            if (invalidated) {
                // Revert
                replaceModule(best, null, slot.index, module.type) { module.loadedCharge?.type }
            } else {
                bestScore = scoreFun(best)
            }
        }
        //  Try to toggle module variations back to the original modules where possible
        for ((slot, allowedSlotChange) in optConfig.allowedSlotChanges) {
            if (allowedSlotChange != AllowedSlotChange.VariationModule) continue
            val currentModule = best.modules.inSlot(slot) ?: continue
            val originalModule = fit.modules.inSlot(slot) ?: continue
            // Skipped when the original slot was empty or already holds the original type.
            if (currentModule.type == originalModule.type) continue
            var invalidated = false
            var changedModule: Module? = null
            try {
                changedModule =
                    replaceModule(best, currentModule, slot.index, originalModule.type) { originalModule.loadedCharge?.type }
            } catch (e: IllegalArgumentException) {
                invalidated = true
            }
            // Check if fit has been invalidated
            if (!isValid(best) || scoreFun(best) < bestScore) {
                invalidated = true
            }
            if (invalidated) {
                // If replaceModule threw, changedModule is null, so nothing is removed and the
                // current type is fitted back. Otherwise the restored original is swapped out
                // again.
                replaceModule(best, changedModule, slot.index, currentModule.type) { currentModule.loadedCharge?.type }
            } else {
                bestScore = scoreFun(best)
            }
        }
        // Published again because bestScore may have changed during cleanup and best was modified
        // in place.
        bestFitAndScore = best to bestScore
        progress = 1f
    }
}
