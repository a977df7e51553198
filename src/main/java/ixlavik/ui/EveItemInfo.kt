/*
 * Shows the info for EVE item types and fitted items, in one window per state held by the window
 * manager and in embeddable panels. Each window hosts a tabbed box whose pages come from
 * ItemInfoPage.pages and are drawn by pageTab and pageBody. The attributes page looks up each
 * attribute of the type, sorts them by name and filters them through a StringSearch index. The
 * skill requirements page is a tree: each inner node's children are the requirements of that
 * node's own skill, and inner nodes start expanded.
 */
package ixlavik.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.rememberWindowState
import compose.input.onMousePress
import compose.widgets.ContentWithScrollbar
import compose.widgets.ScrollShadow
import compose.widgets.SimpleGridHeaderRow
import compose.widgets.SimpleGrid
import compose.widgets.TabbedBox
import compose.widgets.TextCell
import compose.widgets.TreeList
import compose.widgets.TreeListNode
import compose.widgets.TreeListState
import compose.widgets.value
import eve.data.Attribute
import eve.data.EveData
import eve.data.EveItemType
import eve.data.SkillRequirement
import eve.data.Traits
import kotlinx.coroutines.runBlocking
import ixlavik.LocalIxlavikWindowManager
import ixlavik.IxlavikContext
import ixlavik.IxlavikWindow
import ixlavik.fitting.EveItem
import ixlavik.ui.widgets.SearchField
import ixlavik.utils.StringSearch
import ixlavik.utils.displayString

/**
 * Only the initial size handed to rememberWindowState for each new item info window.
 */
private val EveItemInfoWindowSize = DpSize(640.dp, 480.dp)

/**
 * Fixed width of the base value column, and of the current value column when an item is shown.
 */
private val AttributeValueColumnWidth = 100.dp

/**
 * Draws one window per entry in itemInfoWindowStates, so opening or closing an info window just
 * changes that list.
 */
@Composable
fun EveItemInfoWindows() {
    val windowManager = LocalIxlavikWindowManager.current

    for (itemInfoState in windowManager.itemInfoWindowStates) {
        // key ties the remembered window state and the launched effect to the state object, so
        // closing one window does not shift them onto the windows after it in the list.
        key(itemInfoState) {
            val itemType = itemInfoState.itemType

            IxlavikWindow(
                onCloseRequest = { windowManager.closeItemInfoWindow(itemInfoState) },
                state = rememberWindowState(size = EveItemInfoWindowSize),
                title = itemType.name,
            ) {
                EveItemInfo(
                    itemType = itemType,
                    item = itemInfoState.item,
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(top = IxlavikTheme.spacing.verticalEdgeMargin)
                )
                // Runs itemInfoWindowEffect in a coroutine that restarts if the state or the
                // window changes and is cancelled when the window leaves composition.
                LaunchedEffect(itemInfoState, window) {
                    itemInfoWindowEffect(itemInfoState, window)
                }
            }
        }
    }
}

/**
 * Public entry for a concrete item: the type is taken from the item, so a null item gives a null
 * type.
 */
@Composable
fun EveItemInfo(
    item: EveItem<*>?,
    selectedBackground: Color = IxlavikTheme.colors.tabbedBoxSelectedBackground(),
    modifier: Modifier = Modifier,
) {
    EveItemInfo(
        itemType = item?.type,
        item = item,
        selectedBackground = selectedBackground,
        modifier = modifier,
    )
}

/**
 * Public entry for a bare type: the item is passed as null, so the pages have no item-specific
 * values.
 */
@Composable
fun EveItemTypeInfo(
    itemType: EveItemType?,
    selectedBackground: Color = IxlavikTheme.colors.tabbedBoxSelectedBackground(),
    modifier: Modifier = Modifier,
) {
    EveItemInfo(
        itemType = itemType,
        item = null,
        selectedBackground = selectedBackground,
        modifier = modifier,
    )
}

@Composable
private fun EveItemInfo(
    itemType: EveItemType?,
    item: EveItem<*>?,
    selectedBackground: Color = IxlavikTheme.colors.tabbedBoxSelectedBackground(),
    modifier: Modifier = Modifier,
) {
    val pages = ItemInfoPage.pages
    // The index is remembered without a key, so the chosen tab stays selected when the panel
    // switches to another item type.
    var selectedPage by remember { mutableIntStateOf(0) }

    // Switch to the description if the traits page is selected but the new item type has no traits
    LaunchedEffect(itemType) {
        // This check runs on first composition and again only when itemType changes. A null type
        // never triggers the switch. For example, if the traits tab is open and the new type's
        // traits are null, the tab moves to the description page's index.
        val selectedPageValue = pages[selectedPage]
        if (
            selectedPageValue == ItemInfoPage.traits &&
            itemType != null &&
            itemType.traits == null
        ) {
            selectedPage = pages.indexOf(ItemInfoPage.description)
        }
    }

    // TabbedBox receives the current index and a setter; each page spec adds one tab, built from
    // pageTab and pageBody.
    TabbedBox(
        selectedPage,
        { selectedPage = it },
        modifier = modifier,
        backgroundShape = RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp),
        tabBackground = selectedBackground,
    ) {
        for (pageSpec in pages) {
            page({ pageTab(pageSpec) }) {
                pageBody(itemType, pageSpec, item)
            }
        }
    }
}

@Composable
internal fun ItemTypeTraits(itemType: EveItemType) {
    // The Box scrolls with the scrollState from ContentWithScrollbar's scope, so the scrollbar and
    // the content use the same state.
    ContentWithScrollbar(Modifier.fillMaxSize()) {
        Box(
            Modifier
                .padding(IxlavikTheme.spacing.edgeMargins)
                .verticalScroll(scrollState)
        ) {
            val traits = itemType.traits
            if (traits != null) {
                // SelectionContainer lets the user select and copy the traits text.
                SelectionContainer {
                    TraitsList(traits)
                }
            } else {
                Text("No traits available.")
            }
        }
    }
}

@Composable
internal fun ItemTypeDescription(itemType: EveItemType) {
    ContentWithScrollbar(Modifier.fillMaxSize()) {
        Box(
            Modifier
                .padding(IxlavikTheme.spacing.edgeMargins)
                .verticalScroll(scrollState)
        ) {
            val description = itemType.description
            if (description != null) {
                SelectionContainer {
                    DescriptionText(description)
                }
            } else {
                Text("No description available")
            }
        }
    }
}

/**
 * Falls back to the internal name when the attribute has no display name, so sorting and headers
 * always have text.
 */
internal fun Attribute<*>.displayName(): String {
    return displayName ?: name
}

@Composable
internal fun ItemAttributes(itemType: EveItemType, item: EveItem<*>?) {
    val eveData = IxlavikContext.eveData
    // The sorted list and its search index are rebuilt only when itemType changes. Each attribute
    // value is mapped to its definition by id, then sorted case-insensitively by displayName().
    val (attributes, attributeSearch) = remember(itemType) {
        val attributes = itemType.attributeValues
            .map { eveData.attributes[it.attributeId] }
            .sortedWith { a, b ->
                String.CASE_INSENSITIVE_ORDER.compare(a.displayName(), b.displayName())
            }
        val search = StringSearch<Attribute<*>>()
        // Each attribute is indexed under its display name, when present, and always under its
        // internal name, so a query can match either.
        for (attribute in attributes) {
            if (attribute.displayName != null) {
                search.addItem(attribute, attribute.displayName!!)
            }
            search.addItem(attribute, attribute.name)
        }

        Pair(attributes, search)
    }

    Column {
        var filterText by remember { mutableStateOf("") }
        // Recomputed whenever the filter text or the index changes. Empty text shows the full
        // sorted list. Otherwise the query blocks the composing thread until it finishes, and a
        // null result counts as no matches.
        val filteredAttributes = remember(attributeSearch, filterText) {
            if (filterText.isEmpty()) {
                attributes
            } else {
                runBlocking {
                    attributeSearch.query(filterText) ?: emptyList()
                }
            }
        }

        SearchField(
            onSearched = { filterText = it },
            placeholderText = "Attribute name",
            modifier = Modifier
                .fillMaxWidth()
                .padding(IxlavikTheme.spacing.edgeMargins),
        )

        // weight(1f) gives the message the height left below the search field, and the text is
        // pushed down and centered.
        if (filteredAttributes.isEmpty()) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(IxlavikTheme.spacing.horizontalEdgeMargin)
            ) {
                Text(
                    "No matching attributes",
                    Modifier
                        .fillMaxWidth()
                        .padding(
                            top = IxlavikTheme.spacing.xxlarge
                        ),
                    textAlign = TextAlign.Center,
                )
            }
        } else {
            // The table takes the remaining height so its grid can scroll under the fixed search
            // field.
            AttributeValuesTable(
                attributes = filteredAttributes,
                itemType = itemType,
                item = item,
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
            )
        }
    }
}

@Composable
private fun AttributeValuesTable(
    attributes: List<Attribute<*>>,
    itemType: EveItemType,
    item: EveItem<*>?,
    modifier: Modifier,
) {
    Column(modifier) {
        // Header and grid share these widths so their columns line up. Without an item there are
        // two columns (name, base value); with an item a third column holds the current value.
        val columnWidths = remember(item) {
            if (item == null) {
                listOf(Dp.Unspecified, AttributeValueColumnWidth)
            } else {
                listOf(Dp.Unspecified, AttributeValueColumnWidth, AttributeValueColumnWidth)
            }
        }
        // Remembered so the same lambda instance is passed on every recomposition; every cell is
        // start-aligned and vertically centered.
        val cellContentAlignment: (Int) -> Alignment = remember { { Alignment.CenterStart } }

        SimpleGridHeaderRow(
            Modifier
                .fillMaxWidth()
                .background(IxlavikTheme.colors.smallHeaderBackground())
                .padding(
                    horizontal = IxlavikTheme.spacing.horizontalEdgeMargin,
                    vertical = IxlavikTheme.spacing.xxxsmall,
                ),
            columnWidths = columnWidths,
            cellContentAlignment = cellContentAlignment,
        ) {
            // Cell indices select the matching entry in columnWidths.
            TextCell(0, "Attribute")
            TextCell(1, "Base value")
            // The third header cell appears only when an item is given, matching the three-entry
            // widths list.
            if (item != null) {
                TextCell(2, "Current value")
            }
        }

        ContentWithScrollbar {
            // The shadow follows the same scrollState that scrolls the grid below.
            ScrollShadow(scrollState, top = true)
            SelectionContainer {
                SimpleGrid(
                    columnWidths = columnWidths,
                    modifier = Modifier.verticalScroll(scrollState),
                    rowModifier = Modifier.padding(horizontal = IxlavikTheme.spacing.horizontalEdgeMargin),
                    cellContentAlignment = cellContentAlignment,
                ) {
                    // Rows come from AttributeGridRows, built from the filtered attributes, the
                    // item and the type, and drawn inside the grid's scope.
                    with(AttributeGridRows(attributes, item, itemType)) { Content() }
                }
            }
        }
    }
}

@Composable
internal fun ItemTypeSkillRequirements(itemType: EveItemType) {
    // With no required skills, a plain message is shown and no tree state is created.
    if (itemType.requiredSkills.isEmpty()) {
        Box(
            Modifier
                .fillMaxSize()
                .padding(IxlavikTheme.spacing.edgeMargins)
        ) {
            Text("No skills required.")
        }
        return
    }

    // A node belongs under an inner node if its skill is required for the inner node's skill
    val treeState = remember(itemType) {
        // The predicate walks the requirement's parent chain and compares by identity, so a node
        // belongs under an inner node only if that exact node is one of its ancestors.
        TreeListState<SkillReqNode, SkillReqNode> { innerNode, requirement ->
            requirement.value.isRequiredFor(innerNode.value)
        }
    }

    val eveData = IxlavikContext.eveData
    ContentWithScrollbar(Modifier.fillMaxSize()) {
        // Roots are the type's direct requirements with no parent. The children lambda builds
        // nodes for the skill's own requirements with the expanded node as parent, which is the
        // chain the state's predicate walks.
        TreeList(
            treeState,
            itemType.requiredSkills.map { toTreeListNode(it, eveData, treeState, null) },
            { node -> eveData.skillType(node.skillRequirement.skillId).requiredSkills.map { req -> toTreeListNode(req, eveData, treeState, node) } },
            { node, level, expanded -> SkillRequirementTreeListItem(treeState, node, level, expanded) },
            { node, level -> SkillRequirementTreeListItem(treeState, node, level, false) },
            modifier = Modifier
                .verticalScroll(scrollState)
                .padding(vertical = IxlavikTheme.spacing.verticalEdgeMargin),
        )
    }
}

/**
 * Wraps a requirement in a new SkillReqNode linked to its parent and picks the node kind from the
 * skill's own requirements.
 */
private fun toTreeListNode(
    skillRequirement: SkillRequirement,
    eveData: EveData,
    treeState: TreeListState<SkillReqNode, SkillReqNode>,
    parent: SkillReqNode?,
): TreeListNode<SkillReqNode, SkillReqNode> {
    val skillRequirementNode = SkillReqNode(skillRequirement, parent)

    // A skill that needs no other skills becomes a leaf with nothing to expand.
    return if (eveData.skillType(skillRequirement.skillId).requiredSkills.isEmpty()) {
        TreeListNode.Leaf(skillRequirementNode)
    } else {
        // Inner nodes are marked expanded as soon as they are created, so the tree first shows its
        // full depth.
        TreeListNode.Inner(skillRequirementNode).also {
            treeState.expand(it)
        }
    }
}

@Composable
internal fun SkillRequirementTreeListItem(
    state: TreeListState<SkillReqNode, SkillReqNode>,
    treeNode: TreeListNode<SkillReqNode, SkillReqNode>,
    level: Int,
    expanded: Boolean,
) {
    val skillRequirement = treeNode.value.skillRequirement
    val skillType = IxlavikContext.eveData.skillType(skillRequirement.skillId)

    // Only inner nodes respond to a mouse press, which toggles their expansion in the shared
    // state.
    Row(
        (
            if (treeNode is TreeListNode.Inner) {
                Modifier.onMousePress { state.toggleExpanded(treeNode) }
            } else {
                Modifier
            }
        )
            .padding(
                start = IxlavikTheme.spacing.horizontalEdgeMargin + 20.dp * level,
                end = IxlavikTheme.spacing.horizontalEdgeMargin,
            )
            .padding(vertical = IxlavikTheme.spacing.xxsmall)
            .fillMaxWidth()
    ) {
        // The 16dp box is kept even for leaves, so leaf names line up with inner node names that
        // have an icon.
        Box(Modifier.size(16.dp)) {
            if (treeNode is TreeListNode.Inner) {
                Icons.TreeListExpandCollapse(
                    expanded = expanded,
                    Modifier.fillMaxSize(),
                )
            }
        }
        // Shows the skill's name followed by the required level.
        Text("${skillType.name} ${skillRequirement.level}")
    }
}

/**
 * A requirement in the skill requirements tree; [parent] is the requirement that needs it.
 */
internal class SkillReqNode(val skillRequirement: SkillRequirement, private val parent: SkillReqNode?) {
    /**
     * Whether this requirement sits below [node] in the tree.
     */
    fun isRequiredFor(node: SkillReqNode) = generateSequence(parent) { it.parent }.any { it === node }
}

/**
 * The traits are drawn as one text block from displayString().
 */
@Composable
private fun TraitsList(traits: Traits) = Text(traits.displayString())

@Composable
private fun DescriptionText(description: String) = Text(description)
