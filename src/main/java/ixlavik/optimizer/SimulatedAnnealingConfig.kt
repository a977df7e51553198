package ixlavik.optimizer

/**
 * The annealing schedule: the temperature (in score units) falls from [initialTemp] to [finalTemp],
 * multiplied by [coolingRate] after every [iterationsPerTemp] moves, in each of
 * [concurrentExecutions] runs.
 */
data class SimulatedAnnealingConfig(
    val concurrentExecutions: Int,
    val coolingRate: Double,
    val iterationsPerTemp: Int,
    val initialTemp: Double = 1000.0,
    val finalTemp: Double = 1.0,
)
