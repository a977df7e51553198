package ixlavik.ui.graphs

import androidx.compose.runtime.Composable

import ixlavik.FitHandle

/**
 * Wraps the target painting pane as a composable taking only a FitHandle.
 */
val targetPaintingGraphLambda: @Composable (FitHandle) -> Unit = {
    TargetPaintingGraphPane(it)
}
