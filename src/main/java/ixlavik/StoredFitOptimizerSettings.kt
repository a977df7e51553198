/*
 * Holds serializable tuning settings whose SerialName keys fix the stored names, so
 * iterationsPerTemperature is stored as iterationsPerTemp.
 */
package ixlavik

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Default concurrency is a quarter of the processors, at least one: 8 give 2, and 2 give 0, raised
 * to 1.
 */
@Serializable
data class StoredFitOptimizerSettings(
    @SerialName("concurrentExecutions") var concurrentExecutions: Int = (Runtime.getRuntime().availableProcessors() / 4).coerceAtLeast(1),
    @SerialName("coolingRate") var coolingRate: Double = 0.9999,
    @SerialName("iterationsPerTemp") var iterationsPerTemperature: Int = 10,
)
