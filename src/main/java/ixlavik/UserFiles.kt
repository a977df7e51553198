package ixlavik

import java.io.File
import kotlin.time.DurationUnit
import kotlin.time.measureTimedValue

/**
 * The folder of the user's files: settings, fits, tournaments and logs.
 */
val USER_FILES_DIR = File(System.getProperty("user.home"), ".ixlavik")

val LOGS_DIR = File(USER_FILES_DIR, "logs")

fun createUserDirs() {
    // mkdirs also creates USER_FILES_DIR. It returns false when the folder already exists, which
    // is ignored here.
    LOGS_DIR.mkdirs()
}

/**
 * Runs [action] and prints how long it took, when that is at least [minTimeToPrint] in [unit].
 */
inline fun <T> timeAction(name: String, unit: DurationUnit, minTimeToPrint: Long, action: () -> T): T {
    val (value, duration) = measureTimedValue(action)
    // toLong truncates, so with minTimeToPrint 100 in milliseconds a 99.9 ms action is not
    // printed.
    if (duration.toLong(unit) >= minTimeToPrint)
        println("$name took ${duration.toString(unit)}")
    return value
}
