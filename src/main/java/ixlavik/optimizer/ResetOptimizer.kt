/*
 * Suspending wrapper that asks the given fit optimizer to reset.
 */
package ixlavik.optimizer

internal suspend fun resetOptimizer(optimizer: FitOptimizer) {
    optimizer.reset()
}
