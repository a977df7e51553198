/*
 * Plots lock time against signature radius for a list of targeting fits, with an editor beside the
 * graph for managing those fits. One saveable list of Locker entries is shared by the graph and
 * the editor. The graph draws one curve per locker, and the editor lists the entries and appends
 * virtual fits. Each new entry takes its colour from nextGraphSourceColor, and a null colour
 * blocks adding. The scan resolution of an added virtual fit is written back to a shared settings
 * state.
 */
package ixlavik.ui.graphs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import compose.widgets.GraphLine
import compose.widgets.GridScope
import compose.widgets.RaisedButtonWithText
import compose.widgets.rememberAppendSuffixTransformation
import eve.data.asScanResolution
import ixlavik.FitHandle
import ixlavik.IxlavikContext
import ixlavik.fitting.lockTime
import ixlavik.ui.IxlavikTheme
import compose.utils.tooltip
import ixlavik.ui.widgets.DoubleTextField
import ixlavik.ui.widgets.maxPrecisionFormatter
import kotlin.math.roundToInt

@Composable
fun LockTimeGraphPane(
    initialFitHandle: FitHandle?
) {
    // The same list instance goes to both the graph and the editor, so a fit added in the editor
    // is one the graph then plots.
    val lockers = rememberSaveableListOfGraphSources<Locker>(initialFitHandle)
    GraphPaneScaffold(
        graph = { modifier -> LockTimeGraph(lockers, modifier) },
        paramsEditor = { modifier -> LockersEditor(lockers, IxlavikContext.settings.graphs.virtualFitScanResolution, modifier) }
    )
}

@Composable
private fun LockTimeGraph(
    lockers: List<Locker>,
    modifier: Modifier
) {
    // The x-axis domain, in metres, which matches the "m" suffix on the radius labels.
    val sigRadiusRange = 15.0..2000.0
    // The smallest signature radius gives the longest lock time
    val maxDisplayedLockTime = lockers.maxOfOrNull { locker -> lockTime(locker.scanResolution, sigRadiusRange.start) } ?: 10000.0
    val range = 0.0..maxDisplayedLockTime
    // Wrapping the label lambdas in remember keeps the same instances across recompositions.
    val sigRadiusLabel = remember { { value: Double -> "${value.roundToInt()}m" } }
    val lockTimeLabel = remember { { value: Double -> "${value.roundToInt()}s" } }
    val lines = lockers.map { locker ->
        val curve = remember(locker) {
            { signatureRadius: Double -> lockTime(locker.scanResolution, signatureRadius) }
        }
        GraphLine(locker.name, curve, 2f, lineStyle = locker.lineStyle)
    }
    BasicGraph(modifier, sigRadiusRange, range, sigRadiusLabel, lockTimeLabel, lines = lines)
}

@Composable
private fun LockersEditor(lockers: MutableList<Locker>, virtualFitScanResolution: MutableState<Double>, modifier: Modifier) {
    // Computed once and passed to both children, so the list and the add button work from the same
    // colour.
    val nextLockerColor = nextGraphSourceColor(lockers)
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xxlarge), verticalAlignment = Alignment.Top) {
        // With fill set to false, the list takes at most the width left beside the fixed 200.dp
        // add column, not all of it.
        LockersList(lockers, nextLockerColor, Modifier.weight(1f, fill = false))
        AddVirtualLocker(lockers, nextLockerColor, virtualFitScanResolution, Modifier.width(200.dp))
    }
}

@Composable
private fun LockersList(lockers: MutableList<Locker>, nextLockerColor: Color?, modifier: Modifier = Modifier) {
    GraphSourceList(
        "Targeting Fits",
        lockers,
        lockers,
        listOf(100.dp),
        { locker, firstColumnIndex ->
            LockerRowInfoCells(locker, firstColumnIndex)
        },
        nextLockerColor,
        modifier
    )
}

@Composable
internal fun GridScope.GridRowScope.LockerRowInfoCells(locker: Locker, firstColumnIndex: Int) {
    // The scan resolution cell goes at the column index that GraphSourceList passes in, and
    // LockersList gives it one extra 100.dp column.
    cell(firstColumnIndex, contentAlignment = Alignment.CenterEnd) {
        Text(
            locker.scanResolution.asScanResolution(),
            Modifier.tooltip("Scan Resolution"),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

@Composable
private fun AddVirtualLocker(lockers: MutableList<Locker>, nextLockerColor: Color?, virtualFitScanResolution: MutableState<Double>, modifier: Modifier) {
    Column(
        modifier.height(160.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        Text("Virtual Fit", style = IxlavikTheme.textStyles.mediumHeading)
        Spacer(Modifier.height(IxlavikTheme.spacing.small))
        // The field starts from the shared setting, and rememberSaveable keeps what the user typed
        // across recreation. The validator only accepts values above zero.
        var scanResolution by rememberSaveable { mutableStateOf<Double?>(virtualFitScanResolution.value) }
        val transformation = rememberAppendSuffixTransformation { "\u202fmm" }
        DoubleTextField(
            scanResolution, { scanResolution = it }, maxPrecisionFormatter(1), { it > 0 }, Modifier.fillMaxWidth(),
            label = { Text("Scan Resolution") }, visualTransformation = transformation
        )
        Spacer(Modifier.height(IxlavikTheme.spacing.medium).weight(1f))
        // The button is enabled only when both a colour and a value exist. The when below checks
        // the colour first, so the max-fits tooltip wins when both are missing.
        val hasValue = nextLockerColor != null && scanResolution != null
        RaisedButtonWithText(
            "Add Virtual Fit", modifier = Modifier.fillMaxWidth().then(
                when {
                    nextLockerColor == null -> Modifier.tooltip("Max. targeting fits reached")
                    scanResolution == null -> Modifier.tooltip("Illegal scan resolution value")
                    else -> Modifier
                }
            ), enabled = hasValue
        ) {
            // These non-null assertions rely on the button being disabled unless both values were
            // non-null at composition.
            val definiteScanResolution = scanResolution!!
            lockers.add(Locker.Virtual(nextLockerColor!!, definiteScanResolution))
            // Writing the value back makes the next Virtual Fit field start from the last
            // resolution that was added.
            virtualFitScanResolution.value = definiteScanResolution
        }
    }
}
