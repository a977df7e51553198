/*
 * Lists every graph pane the graphs window can show, pairing each display title with a composable
 * that draws it. The content lambda is called with the currently chosen fit handle, which may be
 * null, so every pane must cope with having no fit. Through PaneDescriptor, the title and icon of
 * each entry are exposed to the shared pane widgets. The order of entries and their ordinal values
 * follow the order of declaration here.
 */
package ixlavik.ui.graphs

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import ixlavik.FitHandle
import ixlavik.ui.widgets.PaneDescriptor

/**
 * Content takes a nullable FitHandle, so any new pane lambda has to accept null input.
 */
enum class GraphsWindowPane(
    override val title: String,
    val content: @Composable (FitHandle?) -> Unit,
) : PaneDescriptor {
    Damage(
        title = "Inflicted Damage",
        content = { DamageGraphPane(it) },
    ),
    RemoteRepairs(
        title = "Remote Repairs",
        content = { RemoteRepairsGraphPane(it) },
    ),
    EnergyNeutralization(
        title = "Energy Neutralization",
        content = { EnergyNeutralizationGraphPane(it) },
    ),
    EcmEffectiveness(
        title = "ECM Effectiveness",
        content = { EcmEffectivenessGraphPane(it) },
    ),
    Webification(
        title = "Webification",
        content = { WebificationGraphPane(it) },
    ),
    TargetingRangeDampening(
        title = "Targeting Range Dampening",
        content = { TargetingRangeDampeningGraphPane(it) },
    ),
    ScanResolutionDampening(
        title = "Scan Resolution Dampening",
        content = { ScanResolutionDampeningGraphPane(it) },
    ),
    TurretRangeDisruption(
        title = "Turret Range Disruption",
        content = { TurretRangeDisruptionGraphPane(it) },
    ),
    MissileRangeDisruption(
        title = "Missile Range Disruption",
        content = { MissileRangeDisruptionGraphPane(it) },
    ),
    TargetPainting(
        title = "Target Painting",
        content = { TargetPaintingGraphPane(it) },
    ),
    CapacitorLevel(
        title = "Capacitor Level",
        content = { CapacitorLevelGraphPane(it) },
    ),
    CapacitorRegeneration(
        title = "Capacitor Regeneration",
        content = { CapacitorRegenerationGraphPane(it) },
    ),
    ShieldRegeneration(
        title = "Shield Regeneration",
        content = { ShieldRegenerationGraphPane(it) },
    ),
    Speed(
        title = "Speed",
        content = { SpeedGraphPane(it) },
    ),
    DistanceTravelled(
        title = "Distance Travelled",
        content = { DistanceTravelledGraphPane(it) },
    ),
    LockTime(
        title = "Lock Time",
        content = { LockTimeGraphPane(it) },
    ),
    /**
     * This is the only entry whose content ignores the fit argument: GenericEffectGraphPane is
     * called with no parameters.
     */
    GenericEffect(
        title = "Generic Effect",
        content = { GenericEffectGraphPane() },
    );

    /**
     * The getter returns null for every entry, so no graph pane supplies an icon through
     * PaneDescriptor.
     */
    override val icon: (@Composable (Modifier) -> Unit)?
        get() = null
}
