package ixlavik.ui.graphs

import androidx.compose.runtime.Composable

import ixlavik.FitHandle

/**
 * Wraps the ECM effectiveness pane as a composable taking only a FitHandle.
 */
val ecmEffectivenessGraphLambda: @Composable (FitHandle) -> Unit = {
    EcmEffectivenessGraphPane(it)
}
