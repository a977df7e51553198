package ixlavik.utils

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.material.DropdownMenuState
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.LocalWindowExceptionHandlerFactory
import androidx.compose.ui.window.WindowExceptionHandler
import androidx.compose.ui.window.WindowExceptionHandlerFactory
import compose.widgets.DropdownField
import ixlavik.ui.IxlavikTheme

/**
 * Calls [modifier] on this modifier if [condition] is true, or returns the modifier unmodified.
 *
 * This can be used to replace:
 * ```
 * modifier.let { if(a) { it.size(10.dp) } else { it } }
 * ```
 *
 * With:
 * ```
 * modifier.thenIf(a) { size(10.dp) }
 * ```
 *
 * @param condition The condition to determine if [modifier] should be called.
 *
 * @param modifier Code block that applies a transform to the current modifier.
 */
inline fun Modifier.thenIf(
    condition: Boolean,
    modifier: Modifier.() -> Modifier,
): Modifier {
    return if (condition) {
        modifier()
    } else {
        this
    }
}

/**
 * Makes the selection in the [TextFieldValue] all the text
 */
fun TextFieldValue.withAllTextSelected(): TextFieldValue {
    return copy(selection = TextRange(0, text.length))
}

/**
 * Execute [action] when [InteractionSource] gains focus
 */
@Composable
public inline fun InteractionSource.onGainedFocus(crossinline action: () -> Unit) {
    // Keyed only on this source, so the action captured when the effect starts keeps being called
    // until the source changes.
    LaunchedEffect(this) {
        interactions.collect {
            if (it is FocusInteraction.Focus) {
                action()
            }
        }
    }
}

/**
 * Execute [action] when [InteractionSource] loses focus
 */
@Composable
public inline fun InteractionSource.onLostFocus(crossinline action: () -> Unit) {
    LaunchedEffect(this) {
        // hasFocus lives for one run of the effect. An Unfocus seen before any Focus in that run
        // does not call action, and the flag resets when the effect restarts.
        var hasFocus = false
        interactions.collect {
            when (it) {
                is FocusInteraction.Focus -> hasFocus = true
                is FocusInteraction.Unfocus -> {
                    if (hasFocus) {
                        hasFocus = false
                        action()
                    }
                }
            }
        }
    }
}

/**
 * Set the focusability of an element to false such that it will never gain focus, and moving focus
 * away from the element is handled in an implementation specific way (e.g. leaving focus where it
 * was, or moving focus to the next composable in the hierarchy).
 */
fun Modifier.nonFocusable(): Modifier {
    return this.focusProperties {
        canFocus = false
    }
}

/**
 * Returns a [MutableSet] view of the keys of this map.
 */
fun <T> MutableMap<T, Unit>.asMutableSet(): MutableSet<T> {
    val map = this
    return object : AbstractMutableSet<T>() {
        override fun add(element: T): Boolean {
            // put returns the previous value, which is Unit for an existing key, so the result is
            // true only when the element was new.
            return map.put(element, Unit) == null
        }

        /**
         * Removing through the keys view removes the whole entry from map.
         */
        override fun remove(element: T): Boolean = map.keys.remove(element)

        override fun isEmpty(): Boolean = map.isEmpty()

        /**
         * The keys iterator's remove also writes through to map.
         */
        override fun iterator(): MutableIterator<T> = map.keys.iterator()

        override val size: Int
            get() = map.size
    }
}

/**
 * Creates a mutable set whose items can be observed with [Snapshot] APIs.
 */
fun <T> mutableStateSetOf(): MutableSet<T> = mutableStateMapOf<T, Unit>().asMutableSet()

/**
 * Calls callback [onSet] after the value contained in the [MutableState] is set
 */
fun <T> MutableState<T>.onSet(onSet: (T) -> Unit): MutableState<T> {
    val state = this
    return object : MutableState<T> {
        override var value: T
            get() = state.value
            set(value) {
                state.value = value
                // Runs after the store, so onSet sees the new value already in state. If it
                // throws, the value stays set.
                onSet(value)
            }

        override fun component1(): T = state.component1()

        /**
         * The setter goes through value, so a destructured setter also triggers onSet.
         */
        override fun component2(): (T) -> Unit = ({ value = it })
    }
}

/**
 * Create a [DpOffset] with an x coordinate component with value [x] and no other components
 */
fun DpOffsetX(x: Dp) = DpOffset(x, 0.dp)

/**
 * Create a [DpOffset] with an y coordinate component with value [y] and no other components
 */
fun DpOffsetY(y: Dp) = DpOffset(0.dp, y)

/**
 * Convenience function to put a [String] [text] into the clipboard
 *
 * It is equivalent to:
 * ```
 * setText(AnnotatedString(text))
 * ```
 */
fun ClipboardManager.setText(text: String) {
    setText(AnnotatedString(text))
}

/**
 * Each read returns a new lambda that closes this menu state.
 */
val DropdownMenuState.closeFunction: () -> Unit
    get() = {
        this.status = DropdownMenuState.Status.Closed
    }

/**
 * Provides an additional [WindowExceptionHandler] to be called when an uncaught exception is thrown
 * from a part of composition that uses the current CompositionLocal.
 */
@Composable
fun ProvideAdditionalWindowExceptionHandler(
    handler: WindowExceptionHandler,
    content: @Composable () -> Unit,
) {
    val nextHandlerFactory = LocalWindowExceptionHandlerFactory.current
    // Lets the remembered factory call the latest handler without being rebuilt when only handler
    // changes.
    val currentHandler = rememberUpdatedState(handler)
    val factory =
        remember(nextHandlerFactory) {
            WindowExceptionHandlerFactory { window ->
                val nextHandler = nextHandlerFactory.exceptionHandler(window)
                WindowExceptionHandler { throwable ->
                    currentHandler.value.onException(throwable)
                    // The added handler runs first. If it throws, nextHandler is not called.
                    nextHandler.onException(throwable)
                }
            }
        }

    CompositionLocalProvider(LocalWindowExceptionHandlerFactory provides factory) { content() }
}

/**
 * Counts the recompositions of tagged parts of the UI, for tests.
 */
class CompositionCounters {
    val counts = mutableMapOf<String, Int>()

    fun recomposed(tag: String) {
        counts[tag] = (counts[tag] ?: 0) + 1
    }
}

/**
 * Null unless a test provides counters.
 */
val LocalCompositionCounters = staticCompositionLocalOf<CompositionCounters?> { null }

/**
 * Shows [content], briefly highlighting it whenever [value] changes.
 */
@Composable
fun AttractAttentionOnValueChange(
    value: Any?,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val highlight = remember { Animatable(0f) }
    val shownValue = remember { arrayOf(value) }
    LaunchedEffect(value) {
        if (value != shownValue[0]) {
            shownValue[0] = value
            highlight.snapTo(1f)
            highlight.animateTo(0f, tween(1000))
        }
    }
    val color = IxlavikTheme.colors.base().primary
    Box(modifier.drawBehind { drawRect(color.copy(alpha = 0.3f * highlight.value)) }) {
        content()
    }
}

/**
 * A [DropdownField] of [items] after a [label], on one line.
 */
@Composable
fun <T> TextDropdownField(
    items: List<T>,
    chosenItem: T,
    onChosenItemChange: (index: Int, item: T) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    itemToString: (T) -> String = { it.toString() },
) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small)) {
        Text(label, Modifier.alignByBaseline(), style = IxlavikTheme.textStyles.caption)
        DropdownField(items, chosenItem, onChosenItemChange, Modifier.weight(1f).alignByBaseline(), itemToString)
    }
}
