/*
 * Declares ways to open a fit, in the current window or a secondary one.
 */
package ixlavik.ui

import ixlavik.FitHandle

interface FitOpener {
    fun openFitInCurrentWindow(fitHandle: FitHandle)
    val canOpenFitsInCurrentWindow: Boolean
    fun openFitInSecondaryWindow(fitHandle: FitHandle)
    /**
     * Uses the secondary window whenever the current one is reported unusable.
     */
    fun openFitPreferCurrentWindow(fitHandle: FitHandle) {
        if (canOpenFitsInCurrentWindow) {
            openFitInCurrentWindow(fitHandle)
        } else {
            openFitInSecondaryWindow(fitHandle)
        }
    }
}
