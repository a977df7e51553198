package ixlavik.ui.graphs

import androidx.compose.runtime.Composable

import ixlavik.FitHandle

/**
 * Wraps the targeting range dampening pane as a FitHandle-only composable.
 */
val targetingRangeDampeningGraphLambda: @Composable (FitHandle) -> Unit = {
    TargetingRangeDampeningGraphPane(it)
}
