/*
 * Plots the damage that each attacking fit applies to each target over distance. The fit may use
 * its loaded charges, or the ammo of a chosen selection, in which case each weapon takes whichever
 * candidate charge does the most at each distance. DamageGraphPane keeps the attacker and target
 * lists and a shared target-velocity state, and builds one DamageComputation per attacker–target
 * pair. CumulativeRemoteEffectsGraph samples these computations by distance. A computation
 * rebuilds each weapon's damage attributes for a candidate charge (damageAttrs and its
 * charge-scaling helpers), then cuts the damage down by turret hit chance, missile explosion and
 * flight range, or smartbomb and vorton range. Candidate charge lists are cached per selection and
 * module type. When the ammo is not the loaded charge, a side panel lists the best charges in
 * distance bands.
 */
package ixlavik.ui.graphs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import compose.utils.tooltip
import compose.widgets.GridScope
import compose.widgets.RaisedButtonWithText
import compose.widgets.rememberAppendSuffixTransformation

import eve.data.Attribute
import eve.data.ChargeType
import eve.data.DamageType
import eve.data.ModuleType
import eve.data.asDamage
import eve.data.asDps
import eve.data.asSignatureRadius
import eve.data.typeid.isElitePirateFactionItem
import eve.data.typeid.isEmpireNavyFactionItem
import eve.data.typeid.isLowTierPirateFactionItem
import eve.data.typeid.isMissileLauncher
import eve.data.typeid.isSmartbomb
import eve.data.typeid.isTech1Item
import eve.data.typeid.isTech2Item
import eve.data.typeid.isTurret
import eve.data.typeid.isVortonProjector

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.pow

import java.util.concurrent.ConcurrentHashMap

import ixlavik.FitHandle
import ixlavik.IxlavikContext
import ixlavik.IxlavikSettings
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.MissileRange
import ixlavik.fitting.Module
import ixlavik.fitting.optional
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.widgets.CheckboxedText
import ixlavik.ui.widgets.DoubleTextField
import ixlavik.ui.widgets.RadioButtonWithText
import ixlavik.ui.widgets.maxPrecisionFormatter
import ixlavik.utils.TextDropdownField

/**
 * What the damage a weapon applies depends on; [baseDamage] is its volley or its damage per second.
 */
internal sealed interface DamageAttrs {
    /**
     * damage() treats a null baseDamage as zero.
     */
    val baseDamage: Double?
}

// The best ammo is found in bands of this width, up to the last distance (shown as open-ended)
private const val BestAmmoBandWidth = 1_000
/**
 * With 1000 m bands, this gives 250 bands, each sampled at its middle. For example, the band
 * 3000–4000 is judged at 3500 m.
 */
private const val BestAmmoMaxDistance = 250_000

/**
 * The best-ammo panel is shown only when the ammo selection is not CurrentlyLoaded.
 */
private val BestAmmoPanelWidth = 260.dp

@Composable
fun DamageGraphPane(initialFitHandle: FitHandle?) {
    val settings = IxlavikContext.settings.graphs.damage
    val attackers = rememberSaveableListOfGraphSources<GraphFit>(initialFitHandle)
    val targets = rememberSaveableListOfGraphSources<DamageTarget>()
    // The targets' velocity, as a fraction of their max velocity, at an angle to the line of sight
    val targetVelocity = remember { ShipRelativeVelocityVectorState(magnitude = 1.0, direction = PI / 2) }
    // The non-null assertion relies on nextGraphSourceColor giving a color for an empty list.
    val firstColor = nextGraphSourceColor(emptyList<DamageTarget>())!!

    // As in the ECM pane, an empty list of targets starts with a virtual target of the last-used values
    LaunchedEffect(initialFitHandle) {
        // Only an empty list gets the virtual target, so targets that were restored or already
        // added are left alone.
        if (targets.isEmpty()) {
            targets += DamageTarget.Virtual(firstColor, settings.virtualTargetSignatureRadius.value,
                settings.virtualTargetMaxVelocity.value)
        }
    }

    val showVolley = settings.showVolley.value
    val includeWreckingShots = settings.includeWreckingShots.value
    val ammoSelection = settings.ammoSelection.value
    // The keys are snapshots of the lists and the three settings, so adding or removing a fit or
    // target, or changing a setting, rebuilds every computation. targetVelocity is not a key
    // because each computation reads that state object on every call, so velocity edits apply
    // without a rebuild.
    val computations = remember(attackers.toList(), targets.toList(), showVolley, includeWreckingShots, ammoSelection) {
        mutableStateMapOf<Pair<GraphFit, DamageTarget>, DamageComputation>().apply {
            for (attacker in attackers) for (target in targets)
                put(attacker to target, DamageComputation(attacker, target, showVolley, includeWreckingShots, ammoSelection, targetVelocity))
        }
    }

    GraphPaneScaffold(
        graph = { modifier ->
            Row(modifier) {
                // computationFactory ignores the module and drone lists it is given and looks up
                // the prebuilt computation. getValue finds each pair because the map is built from
                // the same attacker and target lists. moduleReach takes the longest reach over all
                // candidate charges, so the distance axis covers the farthest-reaching ammo.
                CumulativeRemoteEffectsGraph(
                    sources = attackers,
                    targets = targets,
                    hasAttribute = { it.isWeapon() },
                    droneHasAttribute = { it.volleyDamage != null },
                    includeDrones = settings.includeDrones.value,
                    computationFactory = { _, _, attacker, target -> computations.getValue(attacker to target) },
                    valueFormatter = { if (showVolley) it.asDamage(true) else it.asDps(true) },
                    maxValueFactor = 1.1,
                    modifier = Modifier.fillMaxHeight().weight(1f),
                    moduleReach = { module ->
                        ammoCandidates(module, ammoSelection).maxOf { module.damageAttrs(it, showVolley)?.reach() ?: 0.0 }
                    },
                )
                if (ammoSelection != AmmoSelection.CurrentlyLoaded) {
                    Box(Modifier.width(BestAmmoPanelWidth)) {
                        // BestAmmoChoicePanelContent returns a composable lambda, which the
                        // trailing () invokes inside the fixed-width box.
                        BestAmmoChoicePanelContent(attackers, targets, computations)()
                    }
                }
            }
        },
        paramsEditor = { modifier -> DamageGraphParams(attackers, targets, targetVelocity, settings, modifier) },
    )
}

@Composable
private fun DamageGraphParams(
    attackers: MutableList<GraphFit>,
    targets: MutableList<DamageTarget>,
    targetVelocity: ShipRelativeVelocityVectorState,
    settings: IxlavikSettings.GraphSettings.DamageGraphSettings,
    modifier: Modifier,
) {
    // Every control writes straight into the damage settings. Those settings are keys of the
    // computation map in the pane, so a change rebuilds the computations.
    Row(
        modifier,
        horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.larger, Alignment.Start),
        verticalAlignment = Alignment.Top,
    ) {
        // The two widths belong to the signature radius and max-velocity cells that
        // DamageTargetRowInfoCells places at firstColumnIndex and firstColumnIndex + 1.
        AttackersAndTargetsLists(attackers, targets, targets, listOf(60.dp, 70.dp)) { target, firstColumnIndex ->
            DamageTargetRowInfoCells(target, firstColumnIndex)
        }

        // The color is null once no more targets can be added, and that null disables the add
        // button.
        AddVirtualDamageTarget(targets, nextGraphSourceColor(targets), settings)

        Column(Modifier.width(IntrinsicSize.Max).fillMaxHeight(), verticalArrangement = Arrangement.Bottom,
            horizontalAlignment = Alignment.Start) {
            RadioButtonWithText("Damage per second", selected = !settings.showVolley.value,
                onClick = { settings.showVolley.value = false }, modifier = Modifier.fillMaxWidth())
            RadioButtonWithText("Volley damage", selected = settings.showVolley.value,
                onClick = { settings.showVolley.value = true }, modifier = Modifier.fillMaxWidth())
            CheckboxedText("Include drones", settings.includeDrones, modifier = Modifier.fillMaxWidth())
            CheckboxedText("Include wrecking shots", settings.includeWreckingShots, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(IxlavikTheme.spacing.small))
            TextDropdownField(AmmoSelection.entries, chosenItem = settings.ammoSelection.value,
                onChosenItemChange = { _, selection -> settings.ammoSelection.value = selection }, label = "Ammo",
                itemToString = AmmoSelection::displayName)
        }

        Column(Modifier.width(170.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("Target Velocity", style = IxlavikTheme.textStyles.mediumHeading)
            Spacer(Modifier.height(IxlavikTheme.spacing.small))
            // Speed is edited as a percentage but stored as a fraction: typing 50 stores 0.5. A
            // null (unparsable) entry leaves the stored value unchanged.
            DoubleTextField(targetVelocity.magnitude * 100, { speed -> speed?.let { targetVelocity.magnitude = it / 100 } },
                maxPrecisionFormatter(0), { it in 0.0..100.0 }, label = { Text("Speed") },
                visualTransformation = rememberAppendSuffixTransformation { "\u202F% of max." })
            // The angle is edited in degrees and stored in radians. For example, 90° becomes π/2,
            // the starting direction, which is straight across the line of sight.
            DoubleTextField(Math.toDegrees(targetVelocity.direction), { angle -> angle?.let { targetVelocity.direction = Math.toRadians(it) } },
                maxPrecisionFormatter(0), label = { Text("Angle to line of sight") },
                visualTransformation = rememberAppendSuffixTransformation { "\u00B0" })
        }
    }
}

@Composable
private fun GridScope.GridRowScope.DamageTargetRowInfoCells(target: DamageTarget, firstColumnIndex: Int) {
    // Signature radius goes in the first info column and max velocity in the second, matching the
    // widths given to AttackersAndTargetsLists.
    cell(firstColumnIndex, contentAlignment = Alignment.CenterEnd) {
        Text(target.signatureRadius.asSignatureRadius(true), modifier = Modifier.tooltip("Signature Radius"))
    }
    cell(firstColumnIndex + 1, contentAlignment = Alignment.CenterEnd) {
        Text(speedAxisLabel(target.maxVelocity), modifier = Modifier.tooltip("Max. Velocity"))
    }
}

@Composable
private fun AddVirtualDamageTarget(
    targets: MutableList<DamageTarget>,
    nextTargetColor: Color?,
    settings: IxlavikSettings.GraphSettings.DamageGraphSettings,
) {
    Column(Modifier.width(200.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("Virtual Target", style = IxlavikTheme.textStyles.mediumHeading)
        Spacer(Modifier.height(IxlavikTheme.spacing.small))
        // Edits stay local until a target is added, as in the ECM pane
        var signatureRadius by rememberSaveable { mutableStateOf<Double?>(settings.virtualTargetSignatureRadius.value) }
        DoubleTextField(signatureRadius, onValueChange = { signatureRadius = it }, formatter = maxPrecisionFormatter(0),
            valueCheck = { it > 0 }, label = { Text("Signature Radius") },
            visualTransformation = rememberAppendSuffixTransformation { "\u202Fm" })
        var maxVelocity by rememberSaveable { mutableStateOf<Double?>(settings.virtualTargetMaxVelocity.value) }
        DoubleTextField(maxVelocity, onValueChange = { maxVelocity = it }, formatter = maxPrecisionFormatter(0),
            valueCheck = { it >= 0 }, label = { Text("Max. Velocity") },
            visualTransformation = rememberAppendSuffixTransformation { "\u202Fm/s" })
        Spacer(Modifier.height(IxlavikTheme.spacing.medium))
        // When both problems apply, the tooltip reports the target limit before invalid values.
        RaisedButtonWithText(text = "Add Virtual Target", modifier = Modifier.fillMaxWidth()
            .then(if (nextTargetColor == null) Modifier.tooltip("Max. targets reached") else
                if ((signatureRadius == null) || (maxVelocity == null)) Modifier.tooltip("Illegal target values") else Modifier),
            enabled = (nextTargetColor != null) && (signatureRadius != null) && (maxVelocity != null)) {
            // These non-null assertions hold because the button is enabled only when the color and
            // both values are non-null.
            targets += DamageTarget.Virtual(nextTargetColor!!, signatureRadius!!, maxVelocity!!)
            // Storing the values makes them the defaults for the next virtual target and for the
            // one added to an empty list when the pane opens.
            settings.virtualTargetSignatureRadius.value = signatureRadius!!
            settings.virtualTargetMaxVelocity.value = maxVelocity!!
        }
    }
}

/**
 * The damage [attacker] applies to [target] by distance, with the ammo of [ammoSelection] (the best
 * one at each distance) and the target moving at [targetVelocity].
 */
class DamageComputation internal constructor(
    private val attacker: GraphFit,
    private val target: DamageTarget,
    private val showVolley: Boolean,
    private val includeWreckingShots: Boolean,
    private val ammoSelection: AmmoSelection,
    private val targetVelocity: ShipRelativeVelocityVectorState,
) : CumulativeEffectComputation {
    /**
     * Each module counts only its best candidate charge at this distance, so the chosen ammo can
     * change along the graph. Drone damage does not depend on distance or the target here. The
     * caller has already removed drones beyond control range.
     */
    override fun valueAt(modules: List<Module>, droneGroups: List<DroneGroup>, distance: Double): Double =
        modules.sumOf { module -> ammoCandidates(module, ammoSelection).maxOf { damage(module, it, distance) } } +
            droneGroups.sumOf { (if (showVolley) it.volleyDamage else it.totalDps) ?: 0.0 }

    /**
     * The best charge of each kind of the attacker's ammo-using weapons (null where none does damage),
     * in bands of distance with the same choice.
     */
    fun computeBestAmmoAtRanges(): List<Pair<OpenEndRange<Int>, List<ChargeType?>>> {
        // Weapons are deduplicated by type, so identical modules share one entry in each band's
        // charge list.
        val weapons = attacker.fit.modules.all
            .filter { it.state >= Module.State.ACTIVE && it.canLoadCharges && it.isWeapon() }
            .distinctBy { it.type }
        val bands = mutableListOf<Pair<OpenEndRange<Int>, List<ChargeType?>>>()
        for (start in 0 until BestAmmoMaxDistance step BestAmmoBandWidth) {
            val distance = start + BestAmmoBandWidth / 2.0
            // ammoCandidates never returns an empty list, so maxBy has a value to pick. A best
            // damage of 0 records null for that weapon in the band.
            val bestCharges = weapons.map { weapon ->
                ammoCandidates(weapon, ammoSelection)
                    .map { it to damage(weapon, it, distance) }
                    .maxBy { (_, damage) -> damage }
                    .let { (charge, damage) -> charge.takeIf { damage > 0 } }
            }
            val last = bands.lastOrNull()
            // A band is merged into the previous one when the choices are equal. For example,
            // equal choices in 0–1000 and 1000–2000 become a single band, 0 until 2000.
            if (last?.second == bestCharges)
                bands[bands.lastIndex] = (last.first.start until start + BestAmmoBandWidth) to bestCharges
            else
                bands += (start until start + BestAmmoBandWidth) to bestCharges
        }
        return bands
    }

    private fun damage(module: Module, chargeType: ChargeType?, distance: Double): Double {
        // A weapon that cannot fire this charge, or that lacks a cycle time in DPS mode,
        // contributes 0.
        val attrs = module.damageAttrs(chargeType, showVolley) ?: return 0.0
        return (attrs.baseDamage ?: 0.0) * attrs.appliedFraction(distance)
    }

    /**
     * Turrets use only the transversal part of the target's velocity, its max velocity times |y|.
     * Missiles and vorton projectors use the full speed. A missile deals full damage up to its
     * short range and longRangeProbability times that up to its long range.
     */
    private fun DamageAttrs.appliedFraction(distance: Double): Double {
        val signatureRadius = target.signatureRadius
        val speed = target.maxVelocity * targetVelocity.magnitude
        return when (this) {
            is TurretAttrs -> turretDamageFactor(hitChance(distance, signatureRadius, target.maxVelocity * abs(targetVelocity.y)))
            is MissileAttrs -> explosionFactor(signatureRadius, speed, explosionRadius, explosionVelocity, damageReductionFactor) * when {
                range == null -> 0.0
                distance <= range.shortRange -> 1.0
                distance <= range.longRange -> range.longRangeProbability
                else -> 0.0
            }
            is SmartbombAttrs -> if (distance <= (optimalRange ?: 0.0)) 1.0 else 0.0
            is VortonProjectorAttrs -> if (distance > (optimalRange ?: 0.0)) 0.0 else
                explosionFactor(signatureRadius, speed, explosionRadius, explosionVelocity, damageReductionFactor)
        }
    }

    /**
     * The expected fraction of the damage of a shot with [hitChance]: a shot hits when a roll x (from 0
     * to 1) is under the chance, doing x + 0.49 of the damage, except that rolls under 0.01 are
     * wrecking shots doing 3 times the damage (counted as plain hits unless included).
     */
    private fun turretDamageFactor(hitChance: Double): Double {
        // plainHits(c) is the expected damage of rolls below c, that is, the integral of x + 0.49
        // from 0 to c. At c = 1 it gives 0.99. With wrecking shots included, the 0.01 of rolls
        // below 0.01 are counted at 3 times damage instead: 0.99 − 0.00495 + 0.03 = 1.01505.
        fun plainHits(chance: Double) = (chance * chance + 0.98 * chance) / 2
        val wreckingChance = if (includeWreckingShots) minOf(hitChance, 0.01) else 0.0
        return plainHits(hitChance) - plainHits(wreckingChance) + 3 * wreckingChance
    }
}

/**
 * The chance to hit a target of [signatureRadius] at [distance], moving across the line of sight at
 * [transversalVelocity]: 0.5^(((distance - optimal) / falloff)^2 + (angular velocity * signature
 * resolution / (tracking * signature radius))^2).
 */
private fun TurretAttrs.hitChance(distance: Double, signatureRadius: Double, transversalVelocity: Double): Double {
    // Inside optimal range the range term is zero. At optimal plus one falloff, with no tracking
    // term, the chance is 0.5^1 = 0.5.
    val optimal = optimalRange ?: 0.0
    val rangeTerm = if (distance <= optimal) 0.0 else ((distance - optimal) / (falloffRange ?: 0.0)).pow(2)
    val signatureResolution = signatureResolution ?: 0.0
    // With no transversal velocity, or no signature resolution, tracking does not lower the
    // chance.
    val trackingTerm = if ((transversalVelocity == 0.0) || (signatureResolution == 0.0)) 0.0 else
        (transversalVelocity / distance * signatureResolution / ((trackingSpeed ?: 0.0) * signatureRadius)).pow(2)
    return 0.5.pow(rangeTerm + trackingTerm)
}

/**
 * The fraction of an explosion's damage that a target of [signatureRadius] moving at [speed] takes:
 * min(1, S / E, (S / E * Ve / speed)^drf).
 */
private fun explosionFactor(
    signatureRadius: Double,
    speed: Double,
    explosionRadius: Double?,
    explosionVelocity: Double?,
    damageReductionFactor: Double?,
): Double {
    // A missing or non-positive explosion radius applies full damage. For example, signature 40
    // against explosion 80 gives a size factor of 0.5. With an explosion velocity of 100, target
    // speed 200 and a reduction factor of 0.5, the speed factor is (0.5·100/200)^0.5 = 0.5, so the
    // result is 0.5.
    if ((explosionRadius == null) || (explosionRadius <= 0)) return 1.0
    val sizeFactor = signatureRadius / explosionRadius
    val speedFactor = if ((explosionVelocity == null) || (damageReductionFactor == null) || (speed <= 0)) 1.0 else
        (sizeFactor * explosionVelocity / speed).pow(damageReductionFactor)
    return minOf(1.0, sizeFactor, speedFactor)
}

/**
 * The farthest distance at which the weapon does damage, or about so for turrets.
 */
private fun DamageAttrs.reach(): Double = when (this) {
    is TurretAttrs -> (optimalRange ?: 0.0) + 3 * (falloffRange ?: 0.0)
    is MissileAttrs -> range?.longRange ?: 0.0
    is SmartbombAttrs -> optimalRange ?: 0.0
    is VortonProjectorAttrs -> optimalRange ?: 0.0
}

/**
 * Only turrets, missile launchers and smartbombs, as classed by the game data, are treated as
 * weapons here.
 */
private fun Module.isWeapon() = with(IxlavikContext.eveData) {
    isTurret(type) || isMissileLauncher(type) || isSmartbomb(type)
}

/**
 * The charges the module is simulated with: the loaded one (null if none), or the damaging charges of
 * the [ammoSelection] it can load.
 */
private fun ammoCandidates(module: Module, ammoSelection: AmmoSelection): List<ChargeType?> {
    // The list is never empty. It falls back to the loaded charge, which may be null, when the
    // selection is CurrentlyLoaded, when the module takes no charges, or when no charge passes the
    // filter.
    val loaded = module.loadedCharge?.type
    if ((ammoSelection == AmmoSelection.CurrentlyLoaded) || !module.canLoadCharges) return listOf(loaded)
    // The graph asks for them at each distance it draws
    return ammoBySelectionAndModuleType.getOrPut(ammoSelection to module.type) {
        IxlavikContext.eveData.chargesForModule(module.type).filter { (it.totalDamage != null) && ammoSelection.allows(it) }
    }.ifEmpty { listOf(loaded) }
}

/**
 * The cache is keyed by selection and module type and shared by all fits. It is a concurrent map,
 * so lookups from different threads share it.
 */
private val ammoBySelectionAndModuleType = ConcurrentHashMap<Pair<AmmoSelection, ModuleType>, List<ChargeType>>()

/**
 * Whether the selection includes the charge; each selection includes Tech I charges.
 */
private fun AmmoSelection.allows(chargeType: ChargeType): Boolean = with(IxlavikContext.eveData) {
    val tech2 = isTech2Item(chargeType)
    val empireFaction = isEmpireNavyFactionItem(chargeType)
    isTech1Item(chargeType) || when (this@allows) {
        // The CurrentlyLoaded case never reaches this function, because ammoCandidates returns
        // before filtering. It is listed only to complete the when.
        AmmoSelection.CurrentlyLoaded, AmmoSelection.Tech1 -> false
        AmmoSelection.Tech1Or2 -> tech2
        AmmoSelection.EmpireFaction -> empireFaction
        AmmoSelection.EmpireFactionOrTech2 -> empireFaction || tech2
        AmmoSelection.PirateOrTech2 -> empireFaction || tech2 || isLowTierPirateFactionItem(chargeType) ||
            chargeType.isElitePirateFactionItem()
    }
}

/**
 * The value of [attribute] of [chargeType] loaded in this module: its base value, changed by the fit's
 * effects as the loaded charge's value is.
 */
private fun Module.chargeValue(chargeType: ChargeType, attribute: Attribute<Double>?): Double? {
    // The candidate's base value is scaled by the ratio of the loaded charge's modified value to
    // its base value. For example, a loaded flight time of 5000 modified to 6000 is a ratio of
    // 1.2, which turns a candidate's 4000 into 4800. With no loaded charge, or a base value of 0,
    // the candidate's base value is returned unchanged.
    val base = chargeType.attributeValueOrNull(attribute ?: return null) ?: return null
    val loaded = loadedCharge?.propertyOrNull(attribute)?.takeIf { it.baseValue != 0.0 } ?: return base
    return base * loaded.doubleValue / loaded.baseValue
}

/**
 * The damage of [chargeType] loaded in this module: its base damage, changed by the fit's effects as the
 * loaded charge's damage is, whatever their damage types.
 */
private fun Module.chargeDamage(chargeType: ChargeType): Double {
    // Damage is summed over all damage types, so only the total scales. For example, a loaded
    // charge with 100 base damage and a 150 volley gives a factor of 1.5, and a candidate with 80
    // base damage gets 120.
    val damageByType = IxlavikContext.eveData.attributes.damageByType
    fun ChargeType.baseDamage() = DamageType.entries.sumOf { attributeValueOrNull(damageByType[it]) ?: 0.0 }
    val loaded = loadedCharge?.takeIf { it.type.baseDamage() > 0 } ?: return chargeType.baseDamage()
    return chargeType.baseDamage() * DamageType.entries.sumOf { loaded.volleyDamageByType[it].doubleValue } / loaded.type.baseDamage()
}

/**
 * The module's [property], with the charge's [multiplier] of it in place of the loaded charge's.
 */
private fun Module.withCharge(property: AttributeProperty<Double>?, chargeType: ChargeType?, multiplier: Attribute<Double>?): Double? {
    // The property already includes the loaded charge's multiplier, so that multiplier is divided
    // out and the candidate's is applied. A missing charge or attribute counts as 1. For example,
    // an optimal of 10000 with a loaded multiplier of 2 and a candidate multiplier of 0.5 gives
    // 2500.
    fun ChargeType?.multiplier() = multiplier?.let { this?.attributeValueOrNull(it) } ?: 1.0
    return property?.doubleValue?.times(chargeType.multiplier() / loadedCharge?.type.multiplier())
}

private fun Module.missileRange(chargeType: ChargeType?): MissileRange? {
    // The loaded charge keeps the module's own computed missile range.
    if (chargeType == loadedCharge?.type) return missileRange
    val velocity = chargeType?.let { chargeValue(it, attributes.maxVelocity) } ?: return null
    val flightTime = (chargeValue(chargeType, attributes.missileFlightTime) ?: return null) / 1000
    if ((velocity <= 0) || (flightTime <= 0)) return null
    // Flight time is split into whole seconds and a fraction. With a velocity of 5000 m/s and 4.3
    // s of flight, the short range is 20000 m, the long range 25000 m, and the chance of reaching
    // past the short range is 0.3.
    val whole = floor(flightTime)
    return MissileRange(whole * velocity, (whole + 1) * velocity, flightTime - whole)
}

/**
 * The damage attributes of the module firing [chargeType] (null for its own damage, as smartbombs do),
 * with its volley or, unless [showVolley], its damage per second; null if it does no damage.
 */
private fun Module.damageAttrs(chargeType: ChargeType?, showVolley: Boolean): DamageAttrs? {
    val eveData = IxlavikContext.eveData
    val attributes = eveData.attributes
    // The loaded charge, or no charge with none loaded as for smartbombs, uses the module's own
    // volley. A different charge uses its scaled damage times the module's damage multiplier. A
    // null charge while one is loaded gives null.
    val volley = (if (chargeType == loadedCharge?.type) volleyDamage else chargeType?.let { charge ->
        chargeDamage(charge).takeIf { it > 0 }?.times(damageMultiplier?.doubleValue ?: 1.0)
    }) ?: return null
    // Cycle time is in milliseconds. For example, a 300 volley every 5000 ms is 60 per second.
    val baseDamage = if (showVolley) volley else volley * 1000 / (cycleTime ?: return null)
    fun chargeAttribute(name: String) = chargeType?.let { chargeValue(it, attributes.named(name)) }
    return when {
        // Vorton projectors are checked first, and they take their explosion radius and velocity
        // from the module itself. Their reduction factor comes from the module, or else from the
        // charge. Turrets take range and tracking scaled for the charge and signature resolution
        // from the module. Missiles take range and all explosion values from the charge.
        eveData.isVortonProjector(type) -> VortonProjectorAttrs(baseDamage, optimalRange?.doubleValue,
            propertyOrNull(attributes.aoeCloudSize)?.doubleValue, propertyOrNull(attributes.aoeVelocity)?.doubleValue,
            optional("aoeDamageReductionFactor")?.doubleValue ?: chargeAttribute("aoeDamageReductionFactor"))
        eveData.isTurret(type) -> TurretAttrs(baseDamage,
            trackingSpeed = withCharge(trackingSpeed, chargeType, attributes.trackingSpeedMultiplier),
            signatureResolution = optional("optimalSigRadius")?.doubleValue,
            optimalRange = withCharge(optimalRange, chargeType, attributes.weaponRangeMultiplier),
            falloffRange = withCharge(falloffRange, chargeType, attributes.named("fallofMultiplier")))
        eveData.isMissileLauncher(type) -> MissileAttrs(baseDamage, missileRange(chargeType),
            chargeAttribute("aoeCloudSize"), chargeAttribute("aoeVelocity"), chargeAttribute("aoeDamageReductionFactor"))
        eveData.isSmartbomb(type) -> SmartbombAttrs(baseDamage, optimalRange?.doubleValue)
        else -> null
    }
}
