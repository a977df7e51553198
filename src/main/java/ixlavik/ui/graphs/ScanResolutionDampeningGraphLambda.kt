package ixlavik.ui.graphs

import androidx.compose.runtime.Composable

import ixlavik.FitHandle

/**
 * Wraps the scan resolution dampening pane as a FitHandle-only composable.
 */
val scanResolutionDampeningGraphLambda: @Composable (FitHandle) -> Unit = {
    ScanResolutionDampeningGraphPane(it)
}
