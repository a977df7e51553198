package ixlavik.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * The main window's content once the program is initialized.
 */
@Composable
fun MainWindowContent() {
    Column(Modifier.fillMaxSize().background(IxlavikTheme.colors.base().background)) {
        Box(Modifier.weight(1f).fillMaxWidth())
    }
}
