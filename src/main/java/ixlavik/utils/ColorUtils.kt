package ixlavik.utils

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

private fun Color.adjustLightness(adjuster: (lightness: Float) -> Float): Color {
    val argb = toArgb()
    // Alpha is split off here because the HSL round trip carries only the RGB channels. It is put
    // back unchanged on return.
    val alpha = (argb shr 24) and 0xFF

    val hsl = FloatArray(3)
    rgbToHsl(argb, hsl)

    // Clamping keeps lightness in 0..1, so hslToRgb yields channels in 0..255 whatever the
    // adjuster returns.
    hsl[2] = adjuster(hsl[2]).coerceIn(0f, 1f)

    val rgb = hslToRgb(hsl)

    return Color((alpha shl 24) or rgb)
}

@Suppress("MagicNumber") // Implementation of RGB to HSL algorithm
internal fun rgbToHsl(
    rgb: Int,
    hsl: FloatArray,
) {
    val r = ((rgb shr 16) and 0xFF) / 255f
    val g = ((rgb shr 8) and 0xFF) / 255f
    val b = (rgb and 0xFF) / 255f

    val max = max(r, max(g, b))
    val min = min(r, min(g, b))
    val deltaMaxMin = max - min

    var h = 0f
    val s: Float
    val l: Float = (max + min) / 2f

    // For grey input, hue and saturation are 0, which also avoids dividing by a zero delta.
    if (deltaMaxMin == 0f) {
        h = 0f
        s = 0f
    } else {
        s =
            if (l < 0.5f) {
                deltaMaxMin / (max + min)
            } else {
                deltaMaxMin / (2f - max - min)
            }

        h =
            when (max) {
                r -> ((g - b) / deltaMaxMin) % 6f
                g -> ((b - r) / deltaMaxMin) + 2f
                b -> ((r - g) / deltaMaxMin) + 4f
                else -> 0f
            }

        h *= 60f

        // The red branch can give a negative sector: -1 becomes -60 degrees, then 300.
        if (h < 0) {
            h += 360f
        }
    }

    hsl[0] = h
    hsl[1] = s
    hsl[2] = l
}

@Suppress("MagicNumber") // Implementation of HSL to RGB algorithm
internal fun hslToRgb(hsl: FloatArray): Int {
    val h: Float = hsl[0]
    val s: Float = hsl[1]
    val l: Float = hsl[2]

    val c: Float = (1f - abs(2 * l - 1f)) * s
    val x: Float = c * (1f - abs(((h / 60f) % 2f) - 1f))
    val m: Float = l - c / 2f

    val r: Float
    val g: Float
    val b: Float
    when {
        h < 60 -> {
            r = c
            g = x
            b = 0f
        }

        h < 120 -> {
            r = x
            g = c
            b = 0f
        }

        h < 180 -> {
            r = 0f
            g = c
            b = x
        }

        h < 240 -> {
            r = 0f
            g = x
            b = c
        }

        h < 300 -> {
            r = x
            g = 0f
            b = c
        }

        else -> {
            r = c
            g = 0f
            b = x
        }
    }

    // toInt truncates, so a channel of 0.5 gives 127.5 -> 127. A round trip can lose one step per
    // channel.
    val red = ((r + m) * 255).toInt()
    val green = ((g + m) * 255).toInt()
    val blue = ((b + m) * 255).toInt()

    return (red shl 16) or (green shl 8) or blue
}

/**
 * Darkens a Color by a given factor.
 *
 * NOTE: Using this method is pretty slow. Use sparingly
 *
 * @param factor How much to darken the color by. Default is 10%.
 */
fun Color.darker(factor: Float = 0.1f) =
    adjustLightness {
        // Scales lightness toward 0: 0.5 with factor 0.1 gives 0.45. A factor above 1 gives 0.
        it * (1 - factor).coerceAtLeast(0f)
    }

/**
 * Lightens a Color by a given factor
 *
 * NOTE: Using this method is pretty slow. Use sparingly
 *
 * @param factor How much to lighten the color by. Default is 10%.
 */
fun Color.lighter(factor: Float = 0.1f) =
    adjustLightness {
        // Scales the distance to white: 0.5 with factor 0.1 gives 1 - 0.5 * 0.9 = 0.55.
        1 - ((1 - it) * (1 - factor).coerceAtLeast(0f))
    }
