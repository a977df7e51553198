/*
 * Wraps composable content with a remembered window exception handler that clears the main
 * window's fit handle and sets exceptionThrown.
 */
package ixlavik

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.window.WindowExceptionHandler

import ixlavik.utils.ProvideAdditionalWindowExceptionHandler

class MainWindowExceptionHandler {
    /**
     * Only ever set to true here, by the handler; nothing in this class resets it.
     */
    var exceptionThrown = false

    @Composable
    fun ProvideMainWindowExceptionHandlerFactory(content: @Composable () -> Unit) {
        val exceptionHandler = remember {
            WindowExceptionHandler { throwable ->
                IxlavikContext.settings.mainWindow.fitHandle =
                    null  // Reset main window fit handle when exception occurs
                exceptionThrown = true
            }
        }

        ProvideAdditionalWindowExceptionHandler(exceptionHandler, content)
    }
}
