/*
 * Renders a "Best Ammo Choice" panel: one section per attacker/target pair that has a damage
 * computation, listing the best charges for each range band. The panel reads the shared snapshot
 * map of computations during composition, so Compose redraws it when entries are added or
 * replaced. Pairs whose computation picks no charge at any range are left out. If no pair produced
 * a section, a single "No ammo used" line is shown instead.
 */
package ixlavik.ui.graphs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle

import eve.data.ChargeType
import eve.data.asDistance

import ixlavik.ui.IxlavikTheme
import ixlavik.ui.shortName

/**
 * Draws its content each time it is called as a composable; the attacker and target lists set the
 * order in which sections appear.
 */
internal class BestAmmoChoicePanelContent(
    private val attackers: List<GraphFit>,
    private val targets: List<DamageTarget>,
    private val computationByAttackerAndTarget: SnapshotStateMap<Pair<GraphFit, DamageTarget>, DamageComputation>
){
    @Composable
    operator fun invoke(){
        val modifier = Modifier.padding(horizontal = IxlavikTheme.spacing.horizontalEdgeMargin)
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ){
            Text(
                text = "Best Ammo Choice",
                style = IxlavikTheme.textStyles.mediumHeading,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(Modifier.height(IxlavikTheme.spacing.large))
            // The label swatch uses the target's color when this returns true for the current
            // attacker and target counts, and the attacker's color otherwise.
            val useTargetColor = useTargetLineParams(attackers.size, targets.size)
            // Counts only the sections actually drawn, so the fallback message appears when every
            // pair was skipped.
            var sectionCount = 0
            for(attacker in attackers){
                for(target in targets) {
                    // A pair with no computation in the map yet produces no section.
                    val computation = computationByAttackerAndTarget[attacker to target] ?: continue
                    val bestChargeByRange = computation.computeBestAmmoAtRanges()
                    // Skip pairs where no ammo was used at any range
                    if (bestChargeByRange.all { (_, charges) -> charges.all { it == null } })
                        continue
                    sectionCount++
                    val labelColor = if (useTargetColor) target.color else attacker.color
                    val labelString =
                        buildAnnotatedString {
                            withStyle(SpanStyle(color = labelColor)) {
                                // A filled square drawn in the label color, as a colored key
                                // before the plain-text pair name.
                                append("\u25a0")
                            }
                            append(" ${attacker.name} on ${target.name}")
                        }
                    Text(
                        labelString,
                        style = IxlavikTheme.textStyles.smallHeading,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Spacer(Modifier.height(IxlavikTheme.spacing.xxxsmall))
                    for ((range, charges) in bestChargeByRange){
                        val validCharges = charges.filterNotNull()
                        // A band ending at 250_000 is shown as its start followed by "+". Any
                        // other band is shown as "start - end", with narrow no-break spaces so the
                        // dash stays on the same line as both numbers.
                        val rangeString = if(range.endExclusive == 250_000){
                            asDistance(range.start) + "+"
                        } else  {
                            asDistance(range.start) + "\u202F-\u202F" + asDistance(range.endExclusive)
                        }
                        // Charges are joined with ", ". A band whose charges are all null still
                        // prints its range, with nothing after the colon.
                        Text(rangeString + ": " + validCharges.joinToString { it.shortName() })
                    }
                    Spacer(Modifier.height(IxlavikTheme.spacing.medium))
                }
            }
            if(sectionCount == 0){
                Text(
                    "No ammo used",
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}
