/*
 * Shared helpers for the ship and module screens: a display order for meta groups, a check for
 * module types that must not be auto-activated, an empty-results placeholder, and the text of ship
 * trait tooltips. Trait text flows from displayString through appendBonus. appendBonus writes each
 * bonus value with displayText and styles its text with simpleStyleTagsToAnnotatedString. The
 * result goes to shipTypeTraitsTooltip. The meta group order and the module check both read
 * IxlavikContext.eveData, so that data must be loaded before either is first used.
 */
package ixlavik.utils

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.ParagraphStyle
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import compose.utils.EasyTooltipPlacement
import compose.utils.TooltipDefaults
import compose.utils.tooltip
import eve.data.Bonus
import eve.data.BonusUnit
import eve.data.BonusValue
import eve.data.ModuleType
import eve.data.ShipType
import eve.data.Traits
import eve.data.withUnitsAndSign
import eve.data.typeid.isAssaultDamageControl
import eve.data.typeid.isCapitalEmergencyHullEnergizer
import eve.data.typeid.isMicroJumpDrive
import eve.data.typeid.isMicroJumpFieldGenerator
import eve.data.typeid.isSignatureRadiusSuppressor
import eve.data.typeid.isCynosuralFieldGenerator
import eve.data.typeid.isJumpPortalGenerator
import eve.data.typeid.isCovertJumpPortalGenerator
import eve.data.typeid.isInterdictionNullifier
import eve.data.typeid.isWarpCoreStabilizer
import eve.data.typeid.isCargoScanner
import eve.data.typeid.isCloakingDevice
import eve.data.typeid.isPassiveTargetingSystem
import eve.data.typeid.isAutoTargetingSystem
import eve.data.typeid.isSurveyScanner
import kotlin.math.PI
import ixlavik.IxlavikContext
import ixlavik.ui.IxlavikTheme

/**
 * Maps meta group ids to their display order.
 */
val metaGroupOrder: Map<Int, Int> by lazy {
    // Computed once, on first access. Each meta group id maps to its position in the list below,
    // so tech1 maps to 0 and officer maps to 5. If two entries had the same id, toMap would keep
    // the later index.
    val metaGroups = IxlavikContext.eveData.metaGroups
    listOf(
        metaGroups.tech1,
        metaGroups.tech2,
        metaGroups.storyline,
        metaGroups.faction,
        metaGroups.deadspace,
        metaGroups.officer,
    )
        .mapIndexed { index, metaGroup -> metaGroup.id to index }
        .toMap()
}

/**
 * Non-breaking space
 */
const val NBSP: Char = '\u00A0'

/**
 * Returns true as soon as any one of these type checks matches; the checks after that are not
 * evaluated.
 */
fun shouldNotAutoActivate(moduleType: ModuleType): Boolean {
    val eveData = IxlavikContext.eveData
    return eveData.isAssaultDamageControl(moduleType)
        || eveData.isCapitalEmergencyHullEnergizer(moduleType)
        || eveData.isMicroJumpDrive(moduleType)
        || eveData.isMicroJumpFieldGenerator(moduleType)
        || eveData.isSignatureRadiusSuppressor(moduleType)
        || eveData.isCynosuralFieldGenerator(moduleType)
        || eveData.isJumpPortalGenerator(moduleType)
        || eveData.isCovertJumpPortalGenerator(moduleType)
        || eveData.isInterdictionNullifier(moduleType)
        || eveData.isWarpCoreStabilizer(moduleType)
        || eveData.isCargoScanner(moduleType)
        || eveData.isCloakingDevice(moduleType)
        || eveData.isPassiveTargetingSystem(moduleType)
        || eveData.isAutoTargetingSystem(moduleType)
        || eveData.isSurveyScanner(moduleType)
}

@Composable
fun NoMatches(text: String = "No matches", modifier: Modifier = Modifier) {
    // The caller's modifier is chained after the built-in padding, so whatever it adds is applied
    // inside that margin.
    Box(
        modifier = Modifier
            .padding(
                horizontal = IxlavikTheme.spacing.horizontalEdgeMargin,
                vertical = IxlavikTheme.spacing.large,
            )
            .then(modifier),
        contentAlignment = Alignment.TopCenter
    ) {
        Text(text = text)
    }
}

/**
 * Sections are written in a fixed order: one per skill, then role bonuses, then additional
 * bonuses. The role and additional sections are skipped when they have no bonuses. Each heading
 * and each bonus is wrapped in its own ParagraphStyle, so each starts a separate paragraph.
 */
fun Traits.displayString(): AnnotatedString =
    buildAnnotatedString {
        val eveData = IxlavikContext.eveData
        val newParagraph = ParagraphStyle()
        val sectionTitleStyle = IxlavikTheme.textStyles.tooltipHeading.toSpanStyle()
        val sectionStyle = ParagraphStyle()
        perSkill.forEach { (skillId, bonuses) ->
            val skill = eveData.skillType(skillId)
            withStyle(newParagraph) {
                // The builder is still empty only before the very first heading, so every later
                // heading gets a newline that separates it from the previous section's bonuses.
                if (length != 0) {
                    append('\n')
                }
                withStyle(sectionTitleStyle) {
                    append(skill.name + " bonuses (per skill level)")
                }
            }
            bonuses.forEach { bonus ->
                withStyle(sectionStyle) {
                    appendBonus(bonus)
                }
            }
        }
        if (role.isNotEmpty()) {
            withStyle(newParagraph) {
                if (length != 0) {
                    append('\n')
                }
                withStyle(sectionTitleStyle) {
                    append("Role bonuses")
                }
            }
            role.forEach { bonus ->
                withStyle(sectionStyle) {
                    appendBonus(bonus)
                }
            }
        }
        if (misc.isNotEmpty()) {
            withStyle(newParagraph) {
                if (length != 0) {
                    append('\n')
                }
                withStyle(sectionTitleStyle) {
                    append("Additional bonuses")
                }
            }
            misc.forEach { bonus ->
                withStyle(sectionStyle) {
                    appendBonus(bonus)
                }
            }
        }
    }.trimNewlinesFromEnd()

fun Modifier.shipTypeTraitsTooltip(
    shipType: ShipType,
    delayMillis: Int = 500,
    tooltipPlacement: EasyTooltipPlacement = TooltipDefaults.placement,
): Modifier {
    // Traits may be null, in which case the tooltip receives null text. The string is rebuilt
    // every time this modifier is created.
    val string = shipType.traits?.displayString()
    return tooltip(
        string,
        delayMillis = delayMillis,
        placement = tooltipPlacement,
        modifier = Modifier.widthIn(max = 400.dp)
    )
}

/**
 * For example, PI / 2 converts to 90.0, and deg2rad turns 180.0 back into PI.
 */
fun Double.rad2deg() = this * 180.0 / PI
fun Double.deg2rad() = this * PI / 180.0

/**
 * METERS, KILOGRAMS and NUMBER go through withUnitsAndSign; NUMBER passes an empty unit. MULTIPLY
 * and PERCENT simply concatenate the amount's string form, e.g. "x" followed by the amount.
 */
private fun displayText(value: BonusValue): String =
    when (value.unit) {
        BonusUnit.METERS -> withUnitsAndSign(value.amount, "m", true, true)
        BonusUnit.KILOGRAMS -> withUnitsAndSign(value.amount, "kg", true, true)
        BonusUnit.MULTIPLY -> "x" + value.amount
        BonusUnit.PERCENT -> "${value.amount}%"
        BonusUnit.NUMBER -> withUnitsAndSign(value.amount, "", false, true)
    }

private fun AnnotatedString.Builder.appendBonus(bonus: Bonus) {
    val value = bonus.value
    val textAnnotatedString = simpleStyleTagsToAnnotatedString(bonus.text)
    // A bonus without a value is just its styled text; otherwise the formatted value, one space,
    // then the text.
    if (value == null) {
        append(textAnnotatedString)
    } else {
        append(displayText(value))
        append(" ")
        append(textAnnotatedString)
    }
}

/**
 * Styles the text between the simple tags <b>, <i> and <u>, e.g. "<b>5%</b> bonus"; other tags
 * (links, colors) are dropped, keeping the text between them.
 */
fun simpleStyleTagsToAnnotatedString(text: String): AnnotatedString = buildAnnotatedString {
    var index = 0
    for (tag in Regex("<(/?)(\\w+)[^>]*>").findAll(text)) {
        append(text.substring(index, tag.range.first))
        // index moves past the tag before the when, so that the continue for unknown tags still
        // drops the tag's own text while keeping the text that follows it.
        index = tag.range.last + 1
        val style = when (tag.groupValues[2].lowercase()) {
            "b" -> SpanStyle(fontWeight = FontWeight.Bold)
            "i" -> SpanStyle(fontStyle = FontStyle.Italic)
            "u" -> SpanStyle(textDecoration = TextDecoration.Underline)
            else -> continue
        }
        // A closing tag pops the most recently pushed style, whichever tag name that closing tag
        // carries.
        if (tag.groupValues[1].isEmpty()) pushStyle(style) else pop()
    }
    append(text.substring(index))
}

/**
 * Only trailing '\n' characters are cut; spans inside the kept range survive. For example,
 * "abc\n\n" keeps length 3.
 */
fun AnnotatedString.trimNewlinesFromEnd(): AnnotatedString = subSequence(0, text.trimEnd('\n').length)
