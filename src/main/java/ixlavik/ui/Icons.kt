/*
 * Supplies the app's icons: Material vector icons picked from the theme's current icon styles,
 * vector drawables parsed from bundled XML resources, and PNG bitmaps for item types and market
 * groups. Resource-backed icons go through xmlResourceImageVector or bitmapResourcePainter, which
 * load each file once per path and density pair and keep it in a file-level map that nothing here
 * ever clears. The module, drone and item state icons all end in ItemStateIconImpl, which sizes
 * the XML image from the theme and tints it with a fixed colour for each state. Most theme icons
 * go through the private Icon overload, which passes no content description.
 */
package ixlavik.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.icons.automirrored.outlined.Input
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.automirrored.outlined.Undo
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.BrowserUpdated
import androidx.compose.material.icons.outlined.Cancel
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.ContentCut
import androidx.compose.material.icons.outlined.ContentPaste
import androidx.compose.material.icons.outlined.Contrast
import androidx.compose.material.icons.outlined.Copyright
import androidx.compose.material.icons.outlined.DoneAll
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.EmojiEvents
import androidx.compose.material.icons.outlined.FileOpen
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.LinkOff
import androidx.compose.material.icons.outlined.Looks5
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material.icons.outlined.ModeEdit
import androidx.compose.material.icons.outlined.MoveDown
import androidx.compose.material.icons.outlined.MoveUp
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material.icons.outlined.QueryStats
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material.icons.outlined.RemoveDone
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material.icons.outlined.SyncAlt
import androidx.compose.material.icons.outlined.Tag
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.DefaultAlpha
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.loadImageBitmap
import androidx.compose.ui.res.loadXmlImageVector
import androidx.compose.ui.res.useResource
import androidx.compose.ui.unit.Density
import eve.data.EveItemType
import eve.data.MarketGroup
import ixlavik.fitting.Module
import org.xml.sax.InputSource

/**
 * Composable icons used across the UI, plus one raw vector. Most functions read
 * IxlavikTheme.iconStyle or autoMirroredIconStyle on each composition, so a style change
 * there reaches every icon here.
 */
object Icons {
    /**
     * Draws nothing when the type has no iconId. Otherwise it loads icons/items/<iconId>.png, so
     * iconId 1234 reads icons/items/1234.png. The clip is added only when isIconRendering is true,
     * and it is appended after the caller's modifier. The item name is used as the content
     * description.
     */
    @Composable
    fun EveItemType(
        itemType: EveItemType,
        modifier: Modifier = Modifier
    ) {
        val iconId = itemType.iconId
        if (iconId != null) {
            val iconResource = bitmapResourcePainter("icons/items/$iconId.png")

            Image(
                painter = iconResource,
                contentDescription = itemType.name,
                modifier = if (itemType.isIconRendering) modifier.clip(IxlavikTheme.eveTypeRenderingClip) else modifier
            )
        }
    }

    /**
     * Works like EveItemType, but it reads icons/market/<iconId>.png and never clips. A null
     * iconId draws nothing.
     */
    @Composable
    fun MarketGroup(
        marketGroup: MarketGroup,
        modifier: Modifier = Modifier
    ) {
        val iconId = marketGroup.iconId
        if (iconId != null) {
            val iconResource = bitmapResourcePainter("icons/market/$iconId.png")

            Image(
                painter = iconResource,
                contentDescription = marketGroup.name,
                modifier = modifier
            )
        }
    }

    @Composable
    fun Copy() {
        Icon(IxlavikTheme.iconStyle.ContentCopy)
    }

    /**
     * The XML-backed icons in this object come from bundled drawables, so changing iconStyle does
     * not affect them.
     */
    @Composable
    fun CopyWithOptions() {
        Icon(xmlResourceImageVector("icons/copy_with_options.xml"))
    }

    @Composable
    fun Paste() {
        Icon(IxlavikTheme.iconStyle.ContentPaste)
    }

    @Composable
    fun Cut() {
        Icon(IxlavikTheme.iconStyle.ContentCut)
    }

    @Composable
    fun Duplicate() {
        Icon(xmlResourceImageVector("icons/duplicate.xml"))
    }

    @Composable
    fun Delete(modifier: Modifier = Modifier) {
        Icon(xmlResourceImageVector("icons/delete.xml"), modifier)
    }

    @Composable
    fun Edit() {
        Icon(IxlavikTheme.iconStyle.Edit)
    }

    @Composable
    fun Hashtag() {
        Icon(IxlavikTheme.iconStyle.Tag)
    }

    @Composable
    fun Share(modifier: Modifier = Modifier) {
        Icon(IxlavikTheme.iconStyle.IosShare, modifier)
    }

    /**
     * The auto-mirrored style flips this icon in right-to-left layouts. The same applies to
     * RevertMutation, LoadCharges and the collapsed tree arrow.
     */
    @Composable
    fun OpenInNew() {
        Icon(IxlavikTheme.autoMirroredIconStyle.OpenInNew)
    }

    @Composable
    fun ImportFromFile() {
        Icon(IxlavikTheme.iconStyle.FileOpen)
    }

    @Composable
    fun PlusOne() {
        Icon(xmlResourceImageVector("icons/plus_one.xml"))
    }

    @Composable
    fun MinusOne() {
        Icon(xmlResourceImageVector("icons/minus_one.xml"))
    }

    @Composable
    fun AddToCargo() {
        Icon(xmlResourceImageVector("icons/add_to_cargo.xml"))
    }

    @Composable
    fun PackForBattle() {
        Icon(xmlResourceImageVector("icons/pack_for_battle.xml"))
    }

    @Composable
    fun EditMutation() {
        Icon(IxlavikTheme.iconStyle.ModeEdit)
    }

    @Composable
    fun RevertMutation() {
        Icon(IxlavikTheme.autoMirroredIconStyle.Undo)
    }

    @Composable
    fun SpoolupCycles(modifier: Modifier = Modifier) {
        Icon(xmlResourceImageVector("icons/spoolup_cycles.xml"), modifier)
    }

    @Composable
    fun EnableAll() {
        Icon(IxlavikTheme.iconStyle.DoneAll)
    }

    @Composable
    fun DisableAll() {
        Icon(IxlavikTheme.iconStyle.RemoveDone)
    }

    /**
     * This when is an expression with no else branch, so it must cover every Module.State value.
     * Adding a state will not compile until a branch is added here.
     */
    @Composable
    fun ModuleState(state: Module.State, modifier: Modifier = Modifier) = when (state) {
        Module.State.OFFLINE -> OfflineItem(modifier)
        Module.State.ONLINE -> OnlineItem(modifier)
        Module.State.ACTIVE -> ActiveItem(modifier)
        Module.State.OVERLOADED -> OverloadedItem(modifier)
    }

    /**
     * Inactive drone groups show the online icon, not the offline one. A drone group therefore
     * never shows the offline or overloaded icon.
     */
    @Composable
    fun DroneGroupState(isActive: Boolean, modifier: Modifier = Modifier) = if (isActive) ActiveItem(modifier) else OnlineItem(modifier)

    /**
     * A disabled item shows the offline icon and an enabled one shows the active icon. The online
     * and overloaded icons are never used here.
     */
    @Composable
    fun ItemEnabledState(enabled: Boolean, modifier: Modifier = Modifier) = if (enabled) ActiveItem(modifier) else OfflineItem(modifier)

    @Composable
    fun OfflineItem(modifier: Modifier = Modifier) {
        // All four state icons say "Module" in their descriptions, including when DroneGroupState
        // or ItemEnabledState reaches them. The colour is an opaque RGB triple with 0–255
        // components.
        ItemStateIconImpl("icons/item_offline.xml", "Module is offline", Color(209, 66, 44), modifier)
    }

    @Composable
    fun OnlineItem(modifier: Modifier = Modifier) {
        ItemStateIconImpl("icons/item_online.xml", "Module is online", Color(180, 170, 80), modifier)
    }

    @Composable
    fun ActiveItem(modifier: Modifier = Modifier) {
        ItemStateIconImpl("icons/item_active.xml", "Module is active", Color(0, 170, 0), modifier)
    }

    @Composable
    fun OverloadedItem(modifier: Modifier = Modifier) {
        ItemStateIconImpl("icons/item_overloaded.xml", "Module is overloaded", Color(219, 115, 76), modifier)
    }

    @Composable
    fun Info(contentDescription: String? = null, modifier: Modifier = Modifier) {
        Icon(IxlavikTheme.iconStyle.Info, contentDescription, modifier)
    }
    /**
     * Draws exactly the same icon as Info and differs only in name.
     */
    @Composable
    fun EveItemInfo(contentDescription: String? = null, modifier: Modifier = Modifier) {
        Icon(IxlavikTheme.iconStyle.Info, contentDescription, modifier)
    }
    @Composable
    fun Search(contentDescription: String? = null, modifier: Modifier = Modifier) {
        Icon(IxlavikTheme.iconStyle.Search, contentDescription, modifier)
    }

    /**
     * This val is evaluated once, when Icons is first initialised. It keeps the icon style that
     * was in effect then and does not follow later iconStyle changes the way the composable
     * functions do.
     */
    val MenuImageVector: ImageVector = IxlavikTheme.iconStyle.Menu

    @Composable
    fun Settings(contentDescription: String? = null, modifier: Modifier = Modifier) {
        Icon(IxlavikTheme.iconStyle.Settings, contentDescription, modifier)
    }
    
    @Composable
    fun Market(contentDescription: String? = null, modifier: Modifier = Modifier) {
        Icon(IxlavikTheme.iconStyle.Storefront, contentDescription, modifier)
    }

    @Composable
    fun Graphs(contentDescription: String? = null, modifier: Modifier = Modifier) {
        Icon(IxlavikTheme.iconStyle.QueryStats, contentDescription, modifier)
    }

    /**
     * Only the height comes from the theme sizes. The width depends on the caller's modifier and
     * on the icon's own proportions.
     */
    @Composable
    fun DefaultSkillSet(modifier: Modifier = Modifier) {
        Icon(
            IxlavikTheme.iconStyle.Star,
            contentDescription = null,
            modifier = modifier.height(IxlavikTheme.sizes.defaultSkillSetIcon)
        )
    }

    @Composable
    fun MoveUp() {
        Icon(IxlavikTheme.iconStyle.MoveUp)
    }

    @Composable
    fun MoveDown() {
        Icon(IxlavikTheme.iconStyle.MoveDown)
    }

    @Composable
    fun Add() {
        Icon(IxlavikTheme.iconStyle.Add)
    }

    @Composable
    fun Remove() {
        Icon(IxlavikTheme.iconStyle.Remove)
    }

    @Composable
    fun ApplyCrossFitFriendlyEffects() {
        Icon(IxlavikTheme.iconStyle.SyncAlt)
    }

    @Composable
    fun Cancel(modifier: Modifier = Modifier) {
        Icon(IxlavikTheme.iconStyle.Cancel, modifier)
    }

    @Composable
    fun Close(modifier: Modifier = Modifier) {
        Icon(IxlavikTheme.iconStyle.Close, modifier)
    }

    @Composable
    fun Grouped(grouped: Boolean, modifier: Modifier) {
        // Shows Link when grouped and LinkOff when not. Unlike most icons here, the modifier has
        // no default, so callers must pass one.
        Icon(if (grouped) IxlavikTheme.iconStyle.Link else IxlavikTheme.iconStyle.LinkOff, modifier)
    }

    @Composable
    fun TreeListExpandCollapse(expanded: Boolean, modifier: Modifier) {
        // Uses a down arrow when expanded and a mirrored right arrow when collapsed. The
        // description states the current state, not the action a click would take.
        Icon(
            if (expanded) IxlavikTheme.iconStyle.KeyboardArrowDown else IxlavikTheme.autoMirroredIconStyle.KeyboardArrowRight,
            if (expanded) "Expanded" else "Collapsed",
            modifier
        )
    }

    @Composable
    fun Tournaments(modifier: Modifier = Modifier) {
        Icon(IxlavikTheme.iconStyle.EmojiEvents, modifier)
    }

    @Composable
    fun LoadCharges() {
        Icon(IxlavikTheme.autoMirroredIconStyle.Input)
    }

    @Composable
    fun Warning(modifier: Modifier = Modifier) {
        // The explicit tint replaces Icon's default content-colour tint with the theme's
        // warningContent. OkCheckmark does the same with successContent.
        Icon(
            IxlavikTheme.iconStyle.Warning,
            contentDescription = null,
            modifier = modifier,
            tint = IxlavikTheme.colors.base().warningContent
        )
    }

    @Composable
    fun OkCheckmark(modifier: Modifier = Modifier) {
        Icon(
            IxlavikTheme.iconStyle.Check,
            contentDescription = null,
            modifier = modifier,
            tint = IxlavikTheme.colors.base().successContent
        )
    }

    @Composable
    fun AppearanceSettings(modifier: Modifier = Modifier) {
        // The four settings-section icons pass a fixed description as the second positional
        // argument. That selects the Material Icon overload, not the private one below.
        Icon(IxlavikTheme.iconStyle.Contrast, "Appearance", modifier)
    }

    @Composable
    fun SkillSetSettings(modifier: Modifier = Modifier) {
        Icon(IxlavikTheme.iconStyle.Looks5, "Skill Sets", modifier)
    }

    @Composable
    fun SoftwareUpdates(modifier: Modifier = Modifier) {
        Icon(IxlavikTheme.iconStyle.BrowserUpdated, "Updates", modifier)
    }

    @Composable
    fun AboutSettings(modifier: Modifier = Modifier) {
        Icon(IxlavikTheme.iconStyle.Copyright, "About", modifier)
    }

    @Composable
    fun PushPin(modifier: Modifier = Modifier) {
        Icon(IxlavikTheme.iconStyle.PushPin, contentDescription = null, modifier = modifier)
    }

    @Composable
    fun OptimizeFit() {
        Icon(xmlResourceImageVector("icons/optimize.xml"))
    }
}

/**
 * Calls that pass only an ImageVector and an optional Modifier resolve here. Calls that supply a
 * content description or tint go to the Material Icon. The null description marks these icons as
 * decorative for accessibility services.
 */
@Composable
private fun Icon(
    imageVector: ImageVector,
    modifier: Modifier = Modifier
) = Icon(imageVector = imageVector, contentDescription = null, modifier = modifier)

/**
 * The theme size is appended after the caller's modifier, so any size the caller set earlier in
 * the chain takes precedence. ColorFilter.tint paints the drawable's shapes in the single given
 * colour.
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
    // The density is part of the key because it is passed to loadXmlImageVector. Reading the same
    // file under another density therefore creates a separate cache entry.
    val density = LocalDensity.current
    // The first call for a key reads and parses the resource during composition, and later calls
    // return that same ImageVector. getOrPut stores a value only after the block returns, so a
    // load that throws caches nothing and is retried on the next call.
    return xmlImageVectorCache.getOrPut(CacheKey(resourcePath, density)) {
        // useResource opens the resource as a stream and closes it once the block returns.
        useResource(resourcePath) { input ->
            loadXmlImageVector(InputSource(input), density)
        }
    }
}

/**
 * This is a plain mutable map shared by every caller in the process. Entries are added but never
 * removed, so it grows with each new path and density pair.
 */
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
    // Every drawing parameter is passed to Image unchanged. This function only adds the cached XML
    // loading.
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
    // Uses the same caching as xmlResourceImageVector. One BitmapPainter instance is shared by
    // every composition that asks for the same path under the same density.
    return bitmapPainterCache.getOrPut(CacheKey(resourcePath, density)) {
        useResource(resourcePath) { input ->
            val bitmap = loadImageBitmap(input)
            BitmapPainter(bitmap)
        }
    }
}

/**
 * Shares the behaviour of the vector cache: it is process-wide, keyed by CacheKey, and never
 * cleared here.
 */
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
    // This is the bitmap counterpart of XmlResourceImage. It gets the cached painter and forwards
    // the remaining parameters to Image unchanged.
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

/**
 * As a data class, its equality and hash combine both fields, so two equal paths under equal
 * densities hit the same entry. How two Density values compare is decided by the Density
 * implementation.
 */
private data class CacheKey(val resourcePath: String, val density: Density)
