/*
 * A FitOpener that passes every open to the window manager's secondary window.
 */
package ixlavik.ui

import ixlavik.FitHandle
import ixlavik.IxlavikWindowManager

class FitOpenerInNewWindowOnly(val windowManager: IxlavikWindowManager) : FitOpener {
    override fun openFitInCurrentWindow(fitHandle: FitHandle) {
        // Throws IllegalStateException on every call.
        error("Can't open fit in current window")
    }

    /**
     * Being false makes openFitPreferCurrentWindow avoid the throwing method.
     */
    override val canOpenFitsInCurrentWindow: Boolean
        get() = false

    override fun openFitInSecondaryWindow(fitHandle: FitHandle) {
        windowManager.openFitInSecondaryWindow(fitHandle)
    }
}
