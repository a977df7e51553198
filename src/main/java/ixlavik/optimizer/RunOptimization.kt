/*
 * Optimizes the displayed fit with the current parameters and annealing settings, then clears the
 * stored job.
 */
package ixlavik.optimizer

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job
import ixlavik.IxlavikContext
import ixlavik.fitting.Fit

internal suspend fun runOptimization(optimizer: FitOptimizer, displayedFit: Fit, optimizationParams: MutableState<OptimizationParams>, saConfig: MutableState<SimulatedAnnealingConfig>, optimizationJob: MutableState<Job?>) {
    val config = optimizationParams.value.toOptimizationConfig(IxlavikContext.eveData)
    optimizer.optimize(displayedFit, config, saConfig.value)
    // If optimize throws, this line is skipped and the job stays set.
    optimizationJob.value = null
}
