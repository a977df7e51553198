package ixlavik.ui.graphs

import androidx.compose.runtime.Composable

import ixlavik.FitHandle

/**
 * Wraps the webification pane as a composable taking only a FitHandle.
 */
val webificationGraphLambda: @Composable (FitHandle) -> Unit = {
    WebificationGraphPane(it)
}
