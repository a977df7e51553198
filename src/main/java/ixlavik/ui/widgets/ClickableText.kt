/*
 * Shows text in the theme's primary colour that runs a callback when clicked and shows a hand
 * cursor on hover; UrlText reuses it with a callback that opens a fixed URL through the current
 * URI handler.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.onClick
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.TextStyle
import ixlavik.ui.IxlavikTheme

@Composable
fun ClickableText(
    text: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    val style = TextStyle(
        color = IxlavikTheme.colors.base().primary
    )

    Text(
        text = text,
        modifier = modifier
            .onClick(onClick = onClick)
            .pointerHoverIcon(PointerIcon.Hand),
        style = style
    )
}

@Composable
fun UrlText(
    text: String,
    url: String,
    modifier: Modifier = Modifier
) {
    val uriHandler = LocalUriHandler.current
    // Remembered per handler and URL so the lambda stays the same across recompositions and is
    // rebuilt only when either changes.
    val onClick = remember(uriHandler, url) { { uriHandler.openUri(url)} }

    ClickableText(
        text = text,
        modifier = modifier,
        onClick = onClick
    )
}
