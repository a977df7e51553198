/*
 * Runs several independent single-threaded simulated-annealing searches in parallel and merges
 * their results. Each child gets its own Random seeded from this instance's generator and a copy
 * of the config with concurrentExecutions set to 1. A fixed pool with one thread per child runs
 * them, and optimize returns only after every child finishes and the dispatcher is closed.
 */
package ixlavik.optimizer

import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import eve.data.EveData
import kotlin.random.Random
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.Executors
import ixlavik.fitting.Fit

class ConcurrentFitOptimizer(private val eveData: EveData, private val random: Random = Random) : FitOptimizer {
    private var optimizers by mutableStateOf(emptyList<SingleThreadFitOptimizer>())

    /**
     * Reports the slowest child's progress, or 0 when there are no children; it is recomputed
     * whenever the children list is replaced.
     */
    override val progress by derivedStateOf {
        optimizers.map { it.progress }.minOrNull() ?: 0f
    }
    override val bestFitAndScore by derivedStateOf {
        optimizers.mapNotNull { it.bestFitAndScore }.maxByOrNull { it.second }
    }

    override suspend fun reset() {
        optimizers = emptyList()
    }

    override suspend fun optimize(fit: Fit, optConfig: OptimizationConfig, saConfig: SimulatedAnnealingConfig) {

        optimizers = List(saConfig.concurrentExecutions) {
            SingleThreadFitOptimizer(eveData, Random(random.nextLong()))
        }
        val singleThreadSaConfig = saConfig.copy(concurrentExecutions = 1)

        // Requires concurrentExecutions of at least 1, because a fixed thread pool of zero threads
        // is rejected.
        val executor = Executors.newFixedThreadPool(optimizers.size)

        executor.asCoroutineDispatcher().use { dispatcher ->
            coroutineScope {
                optimizers.forEach {
                    launch(dispatcher) {
                        it.optimize(fit, optConfig, singleThreadSaConfig)
                    }
                }
            }
        }
    }
}
