/*
 * Saves the displayed fit to the original fit, then requests closing.
 */
package ixlavik.optimizer

import ixlavik.fitting.Fit

internal suspend fun saveAndClose(displayedFit: Fit, originalFit: Fit, onCloseRequest: () -> Unit) {
    saveTo(displayedFit, originalFit)
    onCloseRequest()
}
