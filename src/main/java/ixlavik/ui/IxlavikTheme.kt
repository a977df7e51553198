/*
 * Defines the program's theme as one object whose nested objects hold colors, text styles, spacing
 * and sizes. Extension composables wrap Material widgets with those defaults. Invoking
 * IxlavikTheme picks the light or dark Material color set from the settings' color theme style,
 * and follows the system theme for System. The @Composable color functions read
 * MaterialTheme.colors, so they give the matching shades only inside that call. The file also
 * declares the composition locals for the snackbar host and the fit opener, which have no default,
 * and the UI scale factor taken from the settings.
 */
package ixlavik.ui

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.CheckboxColors
import androidx.compose.material.CheckboxDefaults
import androidx.compose.material.Colors
import androidx.compose.material.ContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.ProvideTextStyle
import androidx.compose.material.SnackbarHostState
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.TextFieldColors
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.darkColors
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ixlavik.ColorThemeStyle
import ixlavik.IxlavikContext
import ixlavik.utils.ProvideSystemTheme
import ixlavik.utils.isSystemThemeDark
import androidx.compose.material.Checkbox as MaterialCheckbox
import androidx.compose.material.OutlinedTextField as MaterialOutlinedTextField
import androidx.compose.material.TextField as MaterialTextField
import androidx.compose.material.icons.Icons as MaterialIcons

/**
 * The program's look: colors (light or dark, as the settings' color theme style chooses), text
 * styles, spacing, sizes and icons. `IxlavikTheme { content }` applies it to the content.
 */
object IxlavikTheme {
    /**
     * The getters return the nested singleton objects, so call sites write
     * IxlavikTheme.colors.base() or IxlavikTheme.spacing.small and always get the same instance.
     */
    val colors get() = ThemeColors
    val textStyles get() = ThemeTextStyles
    val spacing get() = ThemeSpacing
    val sizes get() = ThemeSizes
    /**
     * Outlined Material icons; the auto-mirrored set below flips direction-dependent icons in
     * right-to-left layouts.
     */
    val iconStyle get() = MaterialIcons.Outlined
    val autoMirroredIconStyle get() = MaterialIcons.AutoMirrored.Outlined
    /**
     * RoundedCornerShape takes an Int here as a percentage, so corners are rounded by 15 percent
     * of the shape's size.
     */
    val eveTypeRenderingClip: Shape = RoundedCornerShape(15)

    /**
     * ProvideSystemTheme wraps everything so isSystemThemeDark can be read inside it. The settings
     * are read during composition, so the light/dark choice is made again each time this
     * recomposes.
     */
    @Composable
    operator fun invoke(content: @Composable () -> Unit) = ProvideSystemTheme {
        // System follows the platform's dark mode, while Light and Dark force the choice whatever
        // the platform says.
        val dark = when (IxlavikContext.settings.colorThemeStyle) {
            ColorThemeStyle.System -> isSystemThemeDark()
            ColorThemeStyle.Light -> false
            ColorThemeStyle.Dark -> true
        }
        // Only primary, primaryVariant and secondary are customised in these sets; every other
        // color slot keeps the lightColors/darkColors defaults.
        MaterialTheme(colors = if (dark) DarkColors else LightColors, content = content)
    }

    /**
     * Colors that are either fixed or derived from the installed MaterialTheme.colors. The derived
     * ones are composable and must be called within IxlavikTheme to follow light or dark.
     */
    object ThemeColors {
        @Composable
        fun base() = MaterialTheme.colors

        /**
         * These fixed values are the same in light and dark themes; the scrim is black at 32
         * percent opacity.
         */
        val innerDialogScrim = Color.Black.copy(alpha = 0.32f)
        val mutationColorGood = Color(0xFF2E9E3E)
        val mutationColorBad = Color(0xFFD0402C)

        /**
         * Shared helper that returns onSurface at a given alpha, so the overlays below adapt to
         * light or dark surfaces.
         */
        @Composable
        private fun onSurface(alpha: Float) = MaterialTheme.colors.onSurface.copy(alpha = alpha)

        @Composable
        fun menuItemSecondary() = onSurface(ContentAlpha.medium)

        /**
         * The low alphas (0.12, 0.06 and 0.08) give faint tints of the surface's content color
         * rather than solid fills.
         */
        @Composable
        fun menuItemSeparator() = onSurface(0.12f)

        @Composable
        fun interactiveBackground() = onSurface(0.06f)

        @Composable
        fun smallHeaderBackground() = onSurface(0.08f)

        /**
         * Primary at 15 percent alpha, so a selected tab is tinted with the accent color but its
         * content stays readable.
         */
        @Composable
        fun tabbedBoxSelectedBackground() = MaterialTheme.colors.primary.copy(alpha = 0.15f)

        /**
         * Odd rows get a 4 percent tint and even rows none: index 0 is transparent, 1 tinted, 2
         * transparent. Kotlin's % keeps the sign, so an index of -1 gives -1 and is not tinted.
         */
        @Composable
        fun alternatingRowBackground(index: Int) = if (index % 2 == 1) onSurface(0.04f) else Color.Transparent

        /**
         * Only the checked color is set, to primary; all other checkbox colors keep the Material
         * defaults.
         */
        @Composable
        fun checkboxColors(): CheckboxColors = CheckboxDefaults.colors(checkedColor = MaterialTheme.colors.primary)

        /**
         * Returns outlined-field colors whose focused border defaults to primary at high content
         * alpha. Callers may pass another border color, and everything else stays at the default.
         */
        @Composable
        fun textFieldColors(
            focusedBorderColor: Color = MaterialTheme.colors.primary.copy(alpha = ContentAlpha.high),
        ): TextFieldColors = TextFieldDefaults.outlinedTextFieldColors(focusedBorderColor = focusedBorderColor)
    }

    /**
     * Fixed styles; properties they leave out, such as color in most of them, stay unspecified and
     * are resolved by the widget that uses the style.
     */
    object ThemeTextStyles {
        val caption = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Medium)
        val tooltipHeading = TextStyle(fontWeight = FontWeight.Bold)
        val smallHeading = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        val mediumHeading = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        val largeHeading = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        val hugeTitle = TextStyle(fontSize = 28.sp, fontWeight = FontWeight.Light)
        val fitEditorSectionTitle = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Bold)
        val menuItem = TextStyle(fontSize = 14.sp)
        val percentageView = TextStyle(fontSize = 12.sp, color = Color.White)
        val compositionUtilitySummaryCounts = TextStyle(fontWeight = FontWeight.Bold)
        val compositionUtilitySummaryDetails = TextStyle(fontSize = 12.sp)

        /**
         * Starts from the ambient LocalTextStyle and content color, shrinks the text to 12 sp and
         * dims the color to medium alpha. The text keeps the surrounding font but reads as
         * secondary.
         */
        @Composable
        fun detailedText() = LocalTextStyle.current.copy(
            fontSize = 12.sp,
            color = LocalContentColor.current.copy(alpha = ContentAlpha.medium),
        )

        /**
         * Its color comes from menuItemSecondary, which is why this style must be composable,
         * unlike the plain headings above.
         */
        @Composable
        fun menuItemHeading() = TextStyle(
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            color = ThemeColors.menuItemSecondary(),
        )

        /**
         * The text with a dark shadow, readable over any background color.
         */
        fun withShadow(text: String) = AnnotatedString(
            text,
            SpanStyle(shadow = Shadow(Color.Black, Offset(1f, 1f), blurRadius = 2f)),
        )
    }

    /**
     * A fixed spacing scale from 2 dp to 32 dp; edgeMargins pairs 16 dp horizontal with 12 dp
     * vertical padding.
     */
    object ThemeSpacing {
        val xxxsmall = 2.dp
        val xxsmall = 4.dp
        val xsmall = 6.dp
        val small = 8.dp
        val medium = 10.dp
        val large = 12.dp
        val larger = 16.dp
        val xlarge = 20.dp
        val xxlarge = 24.dp
        val xxxlarge = 32.dp
        val horizontalEdgeMargin = 16.dp
        val verticalEdgeMargin = 12.dp
        val edgeMargins = PaddingValues(horizontal = horizontalEdgeMargin, vertical = verticalEdgeMargin)
    }

    /**
     * Default window sizes, and fixed widths and heights for particular widgets, all in dp.
     */
    object ThemeSizes {
        val mainWindowDefaultSize = DpSize(1200.dp, 900.dp)
        val marketTreeWindowDefaultSize = DpSize(900.dp, 700.dp)
        val settingsWindowDefaultSize = DpSize(800.dp, 600.dp)
        val settingsPaneListWidth = 200.dp
        val aboutDialogWidth = 500.dp
        val statusBarHeight = 36.dp
        val eveTypeIconSmall = 24.dp
        val itemStateIconSize = 14.dp
        val defaultSkillSetIcon = 14.dp
        val menuItemIconSize = 18.dp
        val menuItemKeyShortcutWidthSmall = 60.dp
        val menuItemKeyShortcutWidthMedium = 90.dp
        val marketTreeItemHeight = 32.dp
        val marketTreeItemIconSize = 24.dp
        val miniMarketTreeSize = DpSize(360.dp, 320.dp)
        val fitStatsCaptionColumnWidth = 60.dp
        val fitStatsPercentageViewWidth = 56.dp
    }
}

/**
 * The two Material color sets that invoke chooses from; they are private, so other code reads
 * colors through MaterialTheme.colors.
 */
private val LightColors = lightColors(primary = Color(0xFF2F6FB5), primaryVariant = Color(0xFF1F4F85), secondary = Color(0xFF2F8F8F))

private val DarkColors = darkColors(primary = Color(0xFF7FB0E8), primaryVariant = Color(0xFF4F80B8), secondary = Color(0xFF60C0C0))

/**
 * Semantic content colors chosen by Colors.isLight, so the same call gives the variant that
 * matches the installed light or dark set.
 */
val Colors.warningContent: Color
    get() = if (isLight) Color(0xFFB86E00) else Color(0xFFF0A830)

val Colors.successContent: Color
    get() = if (isLight) Color(0xFF1E8A30) else Color(0xFF5CC86A)

/**
 * The factor by which the whole UI is scaled, from the settings.
 */
val applicationUiScale: Float
    get() = IxlavikContext.settings.uiScaleFactorPct / 100f

/**
 * Neither local has a default, so reading one without a CompositionLocalProvider above it throws.
 * MainWindowContent provides LocalFitOpener. Because these locals are static, a change in a
 * provided value recomposes the whole provided subtree, not only the readers.
 */
val LocalSnackbarHost = staticCompositionLocalOf<SnackbarHostState> { error("No snackbar host provided") }

val LocalFitOpener = staticCompositionLocalOf<FitOpener> { error("No FitOpener provided") }

/**
 * Material checkbox with the theme's checkbox colors. It is an extension on IxlavikTheme, so it is
 * called as IxlavikTheme.Checkbox and resolves colors from that object.
 */
@Composable
fun IxlavikTheme.Checkbox(checked: Boolean, onCheckedChange: ((Boolean) -> Unit)?, modifier: Modifier = Modifier) =
    MaterialCheckbox(checked, onCheckedChange, modifier, colors = colors.checkboxColors())

/**
 * The label is limited to one line, so a long label is cut instead of making the button taller.
 */
@Composable
fun IxlavikTheme.RaisedButtonWithText(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) = Button(onClick, modifier, enabled) { Text(text, maxLines = 1) }

/**
 * A flat button that blends into the surface it sits on, such as the status bar.
 */
@Composable
fun IxlavikTheme.IntegratedButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    textStyle: TextStyle = LocalTextStyle.current,
    content: @Composable RowScope.() -> Unit,
) = TextButton(
    onClick,
    modifier,
    colors = ButtonDefaults.textButtonColors(contentColor = LocalContentColor.current),
    contentPadding = PaddingValues(horizontal = spacing.small),
) {
    // Material buttons provide the button typography to their content; this restores textStyle,
    // which defaults to the caller's ambient style. Together with the caller's content color, this
    // lets the button blend in.
    ProvideTextStyle(textStyle) { content() }
}

/**
 * Passes every argument through to Material TextField except maxLines, which is derived: 1 when
 * singleLine is set, otherwise Int.MAX_VALUE.
 */
@Composable
fun IxlavikTheme.TextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    textStyle: TextStyle = LocalTextStyle.current,
    label: @Composable (() -> Unit)? = null,
    placeholder: @Composable (() -> Unit)? = null,
    leadingIcon: @Composable (() -> Unit)? = null,
    trailingIcon: @Composable (() -> Unit)? = null,
    isError: Boolean = false,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    singleLine: Boolean = false,
    minLines: Int = 1,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    shape: Shape = TextFieldDefaults.TextFieldShape,
    colors: TextFieldColors = TextFieldDefaults.textFieldColors(),
) = MaterialTextField(
    value, onValueChange, modifier, enabled, readOnly, textStyle, label, placeholder, leadingIcon, trailingIcon,
    isError, visualTransformation, keyboardOptions, keyboardActions, singleLine,
    maxLines = if (singleLine) 1 else Int.MAX_VALUE, minLines = minLines,
    interactionSource = interactionSource, shape = shape, colors = colors,
)

/**
 * When no colors are passed it uses the theme's textFieldColors. The default goes through this
 * (the IxlavikTheme receiver) because the colors parameter hides the receiver's colors property.
 */
@Composable
fun IxlavikTheme.OutlinedTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: @Composable (() -> Unit)? = null,
    placeholder: @Composable (() -> Unit)? = null,
    leadingIcon: @Composable (() -> Unit)? = null,
    trailingIcon: @Composable (() -> Unit)? = null,
    isError: Boolean = false,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    singleLine: Boolean = false,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    colors: TextFieldColors = this.colors.textFieldColors(),
) = MaterialOutlinedTextField(
    value, onValueChange, modifier,
    label = label, placeholder = placeholder, leadingIcon = leadingIcon, trailingIcon = trailingIcon,
    isError = isError, visualTransformation = visualTransformation, singleLine = singleLine,
    interactionSource = interactionSource, colors = colors,
)

/**
 * Overload for TextFieldValue, which carries the selection and composition along with the text. It
 * takes fewer options than the String overload: no label, error state or visual transformation.
 */
@Composable
fun IxlavikTheme.OutlinedTextField(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: @Composable (() -> Unit)? = null,
    leadingIcon: @Composable (() -> Unit)? = null,
    trailingIcon: @Composable (() -> Unit)? = null,
    singleLine: Boolean = false,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    colors: TextFieldColors = this.colors.textFieldColors(),
) = MaterialOutlinedTextField(
    value, onValueChange, modifier,
    placeholder = placeholder, leadingIcon = leadingIcon, trailingIcon = trailingIcon,
    singleLine = singleLine, interactionSource = interactionSource, colors = colors,
)
