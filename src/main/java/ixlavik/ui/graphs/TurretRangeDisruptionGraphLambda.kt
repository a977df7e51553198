package ixlavik.ui.graphs

import androidx.compose.runtime.Composable

import ixlavik.FitHandle

/**
 * Wraps the turret range disruption pane as a FitHandle-only composable.
 */
val turretRangeDisruptionGraphLambda: @Composable (FitHandle) -> Unit = {
    TurretRangeDisruptionGraphPane(it)
}
