/*
 * Serializable shapes of window and export settings. Window bounds are kept as whole dp numbers
 * and turned back into Compose positions and sizes; the default UI scale depends on whether a
 * screen exists.
 */
package ixlavik

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import java.awt.GraphicsEnvironment
import ixlavik.formats.EftExportOptions

/**
 * The stored settings of a window: its bounds, in dp.
 */
interface StoredWindowSettings {
    /**
     * Null when no bounds are stored.
     */
    var bounds: StoredWindowBounds?
}

@Serializable
data class StoredWindowBounds(val x: Int, val y: Int, val width: Int, val height: Int) {
    /**
     * Built again on each read from the stored numbers.
     */
    val position: WindowPosition
        get() = WindowPosition(x.dp, y.dp)

    val size: DpSize
        get() = DpSize(width.dp, height.dp)
}

/**
 * Null fitId when the window has no fit.
 */
@Serializable
data class StoredFitWindowSettings(
    var fitId: Int? = null,
    override var bounds: StoredWindowBounds? = null
) : StoredWindowSettings

/**
 * Defaults of 100.0 strength, with optimal and falloff ranges of 10,000.0 each.
 */
@Serializable
data class StoredGenericEffectGraphSettings(
    var effectStrength: Double = 100.0,
    var optimalRange: Double = 10_000.0,
    var falloffRange: Double = 10_000.0
)

@Serializable
data class FitExportOptionSettings(val eft: EftExportOptions)

@Serializable
data class CompositionExportTemplatesSettings(
    val compositionExportTitleTemplate: String,
    val compositionExportShipTemplate: String,
    val compositionExportUtilityTemplate: String,
    val compositionExportNotesTemplate: String,
)

/**
 * Delegates to the generated serializer, giving it a named object.
 */
object CompositionExportTemplatesSerializer :
    KSerializer<CompositionExportTemplatesSettings> by CompositionExportTemplatesSettings.serializer()

/**
 * Without a screen, as when running headless, there is nothing to scale to.
 */
fun getDefaultApplicationUiScale(): Float =
    if (GraphicsEnvironment.isHeadless()) 1f else DefaultApplicationUiScale
