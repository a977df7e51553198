package ixlavik.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.DefaultAlpha
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.ResourceLoader
import androidx.compose.ui.res.loadImageBitmap
import androidx.compose.ui.res.loadXmlImageVector
import org.xml.sax.InputSource

@Composable
private fun Icon(
    imageVector: ImageVector,
    modifier: Modifier = Modifier
) = Icon(imageVector = imageVector, contentDescription = null, modifier = modifier)

/**
 * The tint replaces the image's own colors, so state icons take their color only from the caller.
 */
@Composable
private fun ItemStateIconImpl(
    resourcePath: String,
    contentDescription: String?,
    color: Color,
    modifier: Modifier,
) = XmlResourceImage(
    resourcePath = resourcePath,
    contentDescription = contentDescription,
    modifier = modifier.size(IxlavikTheme.sizes.itemStateIconSize),
    contentScale = ContentScale.Fit,
    colorFilter = ColorFilter.tint(color),
)

/**
 * Loads the XML vector image at the given resource path, caching it per density.
 */
@Composable
fun xmlResourceImageVector(resourcePath: String): ImageVector {
    // Density is part of the key because the parsed vector's dp sizes are resolved against it, so
    // one resource may be cached once per density.
    val density = LocalDensity.current
    // The cache is a plain map shared across all compositions, so it is only touched from the
    // composition thread; entries are never evicted and live for the whole process.
    return xmlImageVectorCache.getOrPut(CacheKey(resourcePath, density)) {
        // The stream is closed once parsing finishes; a missing resource or malformed XML throws
        // here and nothing is cached.
        ResourceLoader.Default.load(resourcePath).use { input ->
            loadXmlImageVector(InputSource(input), density)
        }
    }
}

private val xmlImageVectorCache = mutableMapOf<CacheKey, ImageVector>()

@Composable
private fun XmlResourceImage(
    resourcePath: String,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    alignment: Alignment = Alignment.Center,
    contentScale: ContentScale = ContentScale.Fit,
    alpha: Float = DefaultAlpha,
    colorFilter: ColorFilter? = null,
) {
    val imageVector = xmlResourceImageVector(resourcePath)
    Image(
        imageVector = imageVector, contentDescription = contentDescription,
        modifier = modifier,
        alignment = alignment,
        contentScale = contentScale,
        alpha = alpha,
        colorFilter = colorFilter,
    )
}

/**
 * Loads the bitmap image at the given resource path, caching its painter per density.
 */
@Composable
fun bitmapResourcePainter(resourcePath: String): BitmapPainter {
    val density = LocalDensity.current
    // Same cache rule as the vector images: keyed by path and density, never evicted, and a load
    // failure throws without storing an entry.
    return bitmapPainterCache.getOrPut(CacheKey(resourcePath, density)) {
        ResourceLoader.Default.load(resourcePath).use { input ->
            val bitmap = loadImageBitmap(input)
            // The painter wraps the decoded bitmap, so every caller of the same key shares one
            // painter and one bitmap.
            BitmapPainter(bitmap)
        }
    }
}

private val bitmapPainterCache = mutableMapOf<CacheKey, BitmapPainter>()

@Composable
private fun BitmapResourceImage(
    resourcePath: String,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    alignment: Alignment = Alignment.Center,
    contentScale: ContentScale = ContentScale.Fit,
    alpha: Float = DefaultAlpha,
    colorFilter: ColorFilter? = null,
) {
    val painter = bitmapResourcePainter(resourcePath)
    Image(
        painter = painter, contentDescription = contentDescription,
        modifier = modifier,
        alignment = alignment,
        contentScale = contentScale,
        alpha = alpha,
        colorFilter = colorFilter,
    )
}
