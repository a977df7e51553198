package ixlavik.ui.graphs

import androidx.compose.runtime.Composable

import ixlavik.FitHandle

/**
 * Wraps the energy neutralization pane as a composable taking only a FitHandle.
 */
val energyNeutralizationGraphLambda: @Composable (FitHandle) -> Unit = {
    EnergyNeutralizationGraphPane(it)
}
