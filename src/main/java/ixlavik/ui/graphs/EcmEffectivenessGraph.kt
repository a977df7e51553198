/*
 * Plots how well one or more jamming fits jam ECM targets as a function of distance, either as the
 * chance of an immediate jam or as the fraction of time spent jammed. EcmEffectivenessGraphPane
 * holds the jammer and target lists and the settings states, and passes the same objects to both
 * the graph and the parameter editor. The editor changes those lists and states, and the graph
 * then recomposes with them. For each source and target pair, the graph builds a computation that
 * calls chanceToJam or timeSpentJammed with the jamming modules, the drone groups and the
 * distance.
 */
package ixlavik.ui.graphs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import compose.widgets.GridScope
import compose.widgets.RaisedButtonWithText
import compose.widgets.rememberAppendSuffixTransformation

import eve.data.SensorType
import eve.data.asSensorStrength
import eve.data.fractionAsPercentageWithPrecisionAtMost

import org.jetbrains.skiko.OS
import org.jetbrains.skiko.hostOs

import ixlavik.FitHandle
import ixlavik.IxlavikContext
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Module
import ixlavik.fitting.ModuleOrDrone
import ixlavik.fitting.effectAtDistance
import ixlavik.fitting.jamChance
import ixlavik.fitting.timeFractionJammed
import ixlavik.ui.IxlavikTheme
import compose.utils.tooltip
import ixlavik.ui.widgets.CheckboxedText
import ixlavik.ui.widgets.DoubleTextField
import ixlavik.ui.widgets.RadioButtonWithText
import ixlavik.ui.widgets.maxPrecisionFormatter
import ixlavik.utils.TextDropdownField

@Composable
fun EcmEffectivenessGraphPane(initialFitHandle: FitHandle?) {
    // Only the jammer list receives initialFitHandle. Both lists are handed as the same objects to
    // the graph and to the editor, so adding or removing an entry in the editor changes what the
    // graph plots.
    val jammers = rememberSaveableListOfGraphSources<GraphFit>(initialFitHandle)
    val targets = rememberSaveableListOfGraphSources<EcmTarget>()
    // These values are MutableStates kept in the app settings, so the mode, the drone toggle and
    // the virtual target defaults chosen in the editor are written back there.
    val settings = IxlavikContext.settings.graphs.ecm
    val showChanceToJam = settings.showChanceToJam
    val includeDrones = settings.includeDrones
    // The color is requested for an empty list, and the `!!` assumes that an empty list always
    // gets a color.
    val firstColor = nextGraphSourceColor(emptyList<EcmTarget>())!!

    // This effect runs on first composition and whenever initialFitHandle changes. It adds the
    // default virtual target only when there are no targets, so targets the user has added are
    // kept.
    LaunchedEffect(initialFitHandle) {
        if (targets.isEmpty()) {
            targets += EcmTarget.Virtual(firstColor, settings.virtualTargetSensorType.value,
                settings.virtualTargetSensorStrength.value)
        }
    }

    GraphPaneScaffold(
        graph = { modifier ->
            EcmEffectivenessGraph(jammers, targets, includeDrones.value, showChanceToJam.value, modifier)
        },
        paramsEditor = { modifier ->
            EcmEffectivenessGraphParams(jammers, targets, showChanceToJam, includeDrones,
                settings.virtualTargetSensorType, settings.virtualTargetSensorStrength, modifier)
        },
    )
}

@Composable
private fun EcmEffectivenessGraph(
    jammers: List<GraphFit>,
    targets: List<EcmTarget>,
    includeDrones: Boolean,
    showChanceToJam: Boolean,
    modifier: Modifier,
) {
    // hasAttribute and droneHasAttribute admit only modules and drones that have a non-null ECM
    // strength for at least one sensor type.
    CumulativeRemoteEffectsGraph(
        sources = jammers,
        targets = targets,
        hasAttribute = { it.ecmStrength.values.any { strength -> strength != null } },
        droneHasAttribute = { it.ecmStrength.values.any { strength -> strength != null } },
        includeDrones = includeDrones,
        computationFactory = { _, _, source, target ->
            CumulativeEffectComputation { modules, droneGroups, distance ->
                if (showChanceToJam) {
                    chanceToJam(modules, droneGroups, source, target, distance)
                } else {
                    timeSpentJammed(modules, droneGroups, source, target, distance)
                }
            }
        },
        valueFormatter = { value -> value.fractionAsPercentageWithPrecisionAtMost(1) },
        maxValueFactor = 1.05,
        modifier = modifier,
    )
}

@Composable
private fun EcmEffectivenessGraphParams(
    jammers: MutableList<GraphFit>,
    targets: MutableList<EcmTarget>,
    showChanceToJam: MutableState<Boolean>,
    includeDrones: MutableState<Boolean>,
    virtualTargetSensorType: MutableState<SensorType>,
    virtualTargetSensorStrength: MutableState<Double>,
    modifier: Modifier,
) {
    Row(
        modifier,
        horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.larger, Alignment.Start),
        verticalAlignment = Alignment.Top,
    ) {
        // Only one side (jammers or targets) may contain more than one entry
        val nextJammerColor = nextGraphSourceColor(jammers)
        // The jammer list gets no next color when there is at least one jammer and more than one
        // target. For example, with 1 jammer and 2 targets no second jammer can be added. The same
        // list is passed both as the displayed sources and as the mutable sources.
        GraphSourceList("Jamming Fits", jammers, mutableSources = jammers, infoColumnWidths = emptyList(),
            infoCells = { _, _ -> },
            nextColor = if (jammers.isNotEmpty() && targets.size > 1) null else nextJammerColor,
            modifier = Modifier.fillMaxHeight().weight(1f, fill = false))

        // This mirrors the jammer rule. With 2 jammers and at least 1 target the color is null, so
        // no further target can be added here or through the virtual target form below.
        val nextTargetColor = if (targets.isNotEmpty() && jammers.size > 1) null else nextGraphSourceColor(targets)
        GraphSourceList("ECM Targets", targets, mutableSources = targets, infoColumnWidths = listOf(60.dp, 50.dp),
            infoCells = { target, firstColumnIndex -> EcmTargetRowInfoCells(target, firstColumnIndex) },
            nextColor = nextTargetColor,
            modifier = Modifier.fillMaxHeight().weight(1.2f, fill = false))

        // The virtual target form receives the same nextTargetColor, so it follows the same limit
        // as the target list.
        AddVirtualEcmTarget(targets, nextTargetColor, virtualTargetSensorType, virtualTargetSensorStrength)

        // The radio buttons and the checkbox write straight to the shared states, which
        // EcmEffectivenessGraphPane reads to drive the graph.
        Column(Modifier.width(IntrinsicSize.Max).fillMaxHeight(), verticalArrangement = Arrangement.Bottom,
            horizontalAlignment = Alignment.Start) {
            Text("Show:")
            Spacer(Modifier.height(IxlavikTheme.spacing.xxsmall))
            RadioButtonWithText("Chance of immediate jam", selected = showChanceToJam.value,
                onClick = { showChanceToJam.value = true }, modifier = Modifier.fillMaxWidth())
            RadioButtonWithText("Percentage of time jammed", selected = !showChanceToJam.value,
                onClick = { showChanceToJam.value = false }, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(IxlavikTheme.spacing.large))
            CheckboxedText("Include ECM drones", includeDrones, modifier = Modifier.fillMaxWidth())
        }
    }
}

/**
 * Fills two cells starting at firstColumnIndex, matching the two info column widths (60dp and
 * 50dp) that the target list declares.
 */
@Composable
fun GridScope.GridRowScope.EcmTargetRowInfoCells(target: EcmTarget, firstColumnIndex: Int) {
    cell(firstColumnIndex, contentAlignment = Alignment.CenterStart) {
        Text(target.sensorType.shortDisplayName, modifier = Modifier.tooltip("Sensor Type"))
    }
    cell(firstColumnIndex + 1, contentAlignment = Alignment.CenterEnd) {
        Text(target.sensorStrength.asSensorStrength(), modifier = Modifier.tooltip("Sensor Strength"))
    }
}

/**
 * The form edits local draft values seeded from the settings. It writes them back to the settings
 * only when a target is added.
 */
@Composable
private fun AddVirtualEcmTarget(
    ecmTargets: MutableList<EcmTarget>,
    nextTargetColor: Color?,
    virtualTargetSensorType: MutableState<SensorType>,
    virtualTargetSensorStrength: MutableState<Double>,
) {
    // The column is 166dp tall on Windows and 160dp on other systems.
    Column(Modifier.height(if (hostOs == OS.Windows) 166.dp else 160.dp).width(230.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("Virtual ECM Target", style = IxlavikTheme.textStyles.mediumHeading)
        Spacer(Modifier.height(IxlavikTheme.spacing.small))

        // The draft is seeded from the setting only once, so later changes to the setting do not
        // overwrite what the user is editing.
        var sensorType by rememberSaveable { mutableStateOf(virtualTargetSensorType.value) }
        TextDropdownField(SensorType.entries, chosenItem = sensorType,
            onChosenItemChange = { _, newValue -> sensorType = newValue }, label = "Sensor Type")

        Spacer(Modifier.height(IxlavikTheme.spacing.small))

        // The draft is nullable, and the button below treats null as an illegal strength. The
        // field's valueCheck accepts only values greater than zero.
        var sensorStrength by rememberSaveable { mutableStateOf<Double?>(virtualTargetSensorStrength.value) }
        // The suffix "pts", preceded by a narrow no-break space, is shown only visually and is not
        // part of the parsed value.
        val transformation = rememberAppendSuffixTransformation { "\u202Fpts" }
        DoubleTextField(sensorStrength, onValueChange = { sensorStrength = it },
            modifier = Modifier.fillMaxWidth(), formatter = maxPrecisionFormatter(1),
            valueCheck = { it > 0 }, label = { Text("Sensor Strength") }, visualTransformation = transformation)

        // This weighted spacer pushes the button to the bottom of the fixed-height column.
        Spacer(Modifier.height(IxlavikTheme.spacing.medium).weight(1f))

        // The button needs both a free target color and a parsed strength. When it is disabled,
        // the tooltip names which of the two is missing.
        val enabled = nextTargetColor != null && sensorStrength != null
        RaisedButtonWithText(text = "Add Virtual ECM Target", modifier = Modifier.fillMaxWidth()
            .then(if (nextTargetColor == null) Modifier.tooltip("Max. targets reached") else
                if (sensorStrength == null) Modifier.tooltip("Illegal sensor strength value") else Modifier),
            enabled = enabled) {
            // The `!!` rely on the button being enabled only when both values are non-null.
            // Writing the values back to the settings makes them the defaults for the next pane's
            // initial virtual target.
            ecmTargets += EcmTarget.Virtual(nextTargetColor!!, sensorType, sensorStrength!!)
            virtualTargetSensorType.value = sensorType
            virtualTargetSensorStrength.value = sensorStrength!!
        }
    }
}

/**
 * A missing ECM strength for the sensor type falls back to 0.0 before being passed to
 * effectAtDistance together with the distance.
 */
private fun ModuleOrDrone<*>.ecmStrengthAtDistance(distance: Double, sensorType: SensorType): Double {
    return effectAtDistance(distance) {
        ecmStrength[sensorType]?.value ?: 0.0
    }
}

/**
 * Each module's ECM strength is evaluated at the plotted distance, but drone groups are evaluated
 * at distance 0.0, so the drone contribution stays the same along the whole curve.
 */
internal fun chanceToJam(modules: List<Module>, droneGroups: List<DroneGroup>, attacker: GraphFit,
                         target: EcmTarget, distance: Double): Double {
    return jamChance(
        targetSensorType = target.sensorType,
        targetSensorStrength = target.sensorStrength,
        targetEcmResistance = target.ecmResistance,
        jammingModules = modules,
        jammingModuleEffect = { module, sensorType ->
            module.ecmStrengthAtDistance(distance, sensorType)
        },
        jammingDrones = droneGroups,
        jammingDroneGroupEffect = { droneGroup, sensorType ->
            droneGroup.ecmStrengthAtDistance(0.0, sensorType)
        },
    )
}

/**
 * This takes the same inputs and distance handling as chanceToJam but passes them to
 * timeFractionJammed, giving the fraction of time jammed instead of the chance of an immediate
 * jam.
 */
private fun timeSpentJammed(modules: List<Module>, droneGroups: List<DroneGroup>, attacker: GraphFit,
                             target: EcmTarget, distance: Double): Double {
    return timeFractionJammed(
        targetSensorType = target.sensorType,
        targetSensorStrength = target.sensorStrength,
        targetEcmResistance = target.ecmResistance,
        jammingModules = modules,
        jammingModuleEffect = { module, sensorType ->
            module.ecmStrengthAtDistance(distance, sensorType)
        },
        jammingDrones = droneGroups,
        jammingDroneGroupEffect = { droneGroup, sensorType ->
            droneGroup.ecmStrengthAtDistance(0.0, sensorType)
        },
    )
}
