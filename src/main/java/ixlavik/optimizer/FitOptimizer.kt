package ixlavik.optimizer

import ixlavik.fitting.Fit

interface FitOptimizer {
    val progress: Float
    /**
     * Pairs a fit with its score, or is null when no result exists.
     */
    val bestFitAndScore: Pair<Fit, Double>?
    val bestFit: Fit?
        get() = bestFitAndScore?.first

    suspend fun reset()

    suspend fun optimize(fit: Fit, optConfig: OptimizationConfig, saConfig: SimulatedAnnealingConfig)
}
