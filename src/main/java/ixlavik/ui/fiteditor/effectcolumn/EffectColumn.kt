package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import eve.data.Attribute
import eve.data.AttributeModifier
import eve.data.AttributeUnit
import eve.data.DamageType
import eve.data.EveItemType
import eve.data.SensorType
import eve.data.SubsystemType
import eve.data.asCapacitorEnergy
import eve.data.asCapacitorEnergyPerSecond
import eve.data.asDamage
import eve.data.asDistance
import eve.data.asDps
import eve.data.asHitPoints
import eve.data.asHitpointsPerSecond
import eve.data.asIntNumber
import eve.data.asPercentage
import eve.data.asSensorStrength
import eve.data.asVolume
import eve.data.fractionAsPercentage
import eve.data.millisAsTime
import eve.data.typeid.*
import eve.data.withUnitsAndSign
import ixlavik.IxlavikContext
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Booster
import ixlavik.fitting.Charge
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Environment
import ixlavik.fitting.EveItem
import ixlavik.fitting.Fit
import ixlavik.fitting.Implant
import ixlavik.fitting.ItemDefense
import ixlavik.fitting.Module
import ixlavik.fitting.RemoteEffect
import ixlavik.fitting.Ship
import ixlavik.fitting.Subsystem
import ixlavik.fitting.TacticalMode
import ixlavik.fitting.WarfareBuffs

/**
 * The effect column text of [module] (of [fit], or of another fit affecting [fit]), with its tooltip.
 */
@Composable
fun displayedModuleEffect(fit: Fit, module: Module): TextAndTooltip? {
    // A module whose fit is not the displayed one is another fit's module acting on this fit; that
    // flag selects the remote value lists and the projected effects of its type.
    val isRemote = module.fit != fit
    // The kind-specific list wins; only when ModuleEffectSources.of returns null is the column
    // filled from the modifiers of the module's type, using the same remote flag so local and
    // projected effects are not mixed.
    val sources = ModuleEffectSources.of(module, isRemote) ?: appliedEffectSources(module.type, isRemote)
    return textAndTooltip(ItemInfo(fit, module), sources)
}

/**
 * Charges are never treated as remote here: appliedEffectSources gets its default isRemote of
 * false, so only the non-projected effects of the charge type are used when no charge table
 * matches.
 */
@Composable
fun displayedChargeEffect(fit: Fit, charge: Charge): TextAndTooltip? =
    textAndTooltip(ItemInfo(fit, charge), ChargeEffectSources.of(charge) ?: appliedEffectSources(charge.type))

/**
 * Drone groups follow the same path as modules: the drone table first, then the modifiers of the
 * drone type.
 */
@Composable
fun displayedDroneGroupEffect(fit: Fit, droneGroup: DroneGroup): TextAndTooltip? {
    // True when the drones belong to another fit, as when displayedRemoteEffect lists the drones
    // affecting this fit.
    val isRemote = droneGroup.fit != fit
    val sources = DroneEffectSources.of(droneGroup, isRemote) ?: appliedEffectSources(droneGroup.type, isRemote)
    return textAndTooltip(ItemInfo(fit, droneGroup), sources)
}

/**
 * Implants have no value table; the default filter drops SELF-domain modifiers, so only what the
 * implant does to other items of the fit is shown.
 */
@Composable
fun displayedImplantEffect(fit: Fit, implant: Implant): TextAndTooltip? =
    textAndTooltip(ItemInfo(fit, implant), appliedEffectSources(implant.type))

/**
 * Boosters are handled like implants: only the non-self modifiers of their type.
 */
@Composable
fun displayedBoosterEffect(fit: Fit, booster: Booster): TextAndTooltip? =
    textAndTooltip(ItemInfo(fit, booster), appliedEffectSources(booster.type))

/**
 * The subsystem's bonuses (the ones that grow with the subsystem skill), then the attributes it sets.
 */
@Composable
fun displayedSubsystemEffect(fit: Fit, subsystem: Subsystem): TextAndTooltip? =
    textAndTooltip(
        ItemInfo(fit, subsystem),
        appliedEffectSources(subsystem.type) { it.perLevelOfSkillId != null } + SUBSYSTEM_VALUES
    )

/**
 * The fitting resources and slots a subsystem of [subsystemType] gives the ship; the cell shows the first of them.
 */
fun displayedSubsystemFitResources(subsystemType: SubsystemType): TextAndTooltip? {
    // Attributes are found by name; a name missing from the data drops its line instead of
    // failing.
    val attributes = IxlavikContext.eveData.attributes
    // The order of these pairs is the tooltip order and decides the cell: the first attribute with
    // a non-zero value is the one shown. For example, a subsystem with no powergrid or CPU value
    // and 2 high slots shows its high slot line in the cell.
    val lines = listOf(
        "powerOutput" to "powergrid output", "cpuOutput" to "CPU output", "hiSlotModifier" to "high slots",
        "medSlotModifier" to "medium slots", "lowSlotModifier" to "low slots",
        "turretHardPointModifier" to "turret hardpoints", "launcherHardPointModifier" to "launcher hardpoints",
    ).mapNotNull { (name, description) ->
        val attribute = attributes.named(name) ?: return@mapNotNull null
        // A zero value is dropped like an absent one, so slot kinds the subsystem does not change
        // never appear; the two true flags ask for units and a sign.
        subsystemType.attributeValueOrNull(attribute)?.takeIf { it != 0.0 }
            ?.let { attributeValueText(attribute)(it, true, true) to description }
    }
    // Each line reads as the formatted value followed by its description.
    val texts = lines.map { (value, description) -> "$value $description" }
    // With no non-zero resource the function returns null, leaving the cell empty; otherwise the
    // tooltip holds every line, one per row.
    return TextAndTooltip(texts.firstOrNull() ?: return null, texts.joinToString("\n"))
}

/**
 * The race comes from the ship of the mode's own fit; a ship with no race falls through to the
 * default branch of tacticalModeSources.
 */
@Composable
fun displayedTacticalModeEffect(fit: Fit, tacticalMode: TacticalMode): TextAndTooltip? =
    textAndTooltip(ItemInfo(fit, tacticalMode), tacticalModeSources(tacticalMode.fit.ship.type.race?.name))

/**
 * Environments use EnvironmentInfo rather than ItemInfo, since their sources read the environment
 * and not an item.
 */
@Composable
fun displayedEnvironmentEffect(fit: Fit, environment: Environment): TextAndTooltip? =
    textAndTooltip(EnvironmentInfo(fit, environment), ENVIRONMENT_SOURCES)

/**
 * The effect of another fit on [fit]: the command burst bonuses it gets, or the effects of the modules and drones
 * that affect it.
 */
@Composable
fun displayedRemoteEffect(fit: Fit, remoteEffect: RemoteEffect): TextAndTooltip? {
    // A command effect from another fit is displayed as the buffs this fit receives, not as the
    // other fit's modules; checking it first keeps burst modules out of the module listing below.
    if (remoteEffect in fit.commandEffects)
        // The ship is passed only to satisfy ItemInfo; the warfare buff values read
        // fit.warfareBuffs and ignore the item.
        return textAndTooltip(ItemInfo(fit, fit.ship), WARFARE_BUFF_VALUES)
    // The affecting modules and drones belong to the other fit, so their display functions see
    // them as remote and use projected effects and remote value lists.
    val effects = remoteEffect.affectingModules.map { displayedModuleEffect(fit, it) } +
        remoteEffect.affectingDrones.map { displayedDroneGroupEffect(fit, it) }
    // Items with nothing to show are dropped and an empty result gives null. The cell joins the
    // remaining texts with commas, e.g. two modules showing "A" and "B" give "A, B", while the
    // tooltip puts each item's tooltip on its own line, an absent tooltip becoming an empty line.
    return effects.filterNotNull().takeIf { it.isNotEmpty() }?.let { shown ->
        TextAndTooltip(shown.joinToString(", ") { it.text }, shown.joinToString("\n") { it.tooltip.orEmpty() })
    }
}

/**
 * The text and tooltip of [sources] for [info]: the cell shows the first value, the tooltip each value followed by
 * its description; with no values, both show the first missing text.
 */
@Composable
private fun <T : AffectingItemInfo> textAndTooltip(info: T, sources: List<DisplayedEffectSource<T>>): TextAndTooltip? {
    // Every source is evaluated in tooltip mode (isCellDisplay false); sources returning null are
    // dropped and each result stays paired with its source so its description can be added later.
    val shown = sources.mapNotNull { source -> source.valueOrMissingText(info.fit, info, false)?.let { source to it } }
    // Only real values go into the tooltip; a Missing result is used only when no source has a
    // value.
    val values = shown.filter { it.second is Value }
    // The first value wins; with none, the first missing text; with neither, null. For example,
    // [Missing "no turrets fitted", Value] picks the value from the second source.
    val (source, value) = values.firstOrNull() ?: shown.firstOrNull() ?: return null
    // When nothing has a value, the missing text fills both the cell and the tooltip, e.g. "no
    // drones fitted".
    if (value is Missing)
        return TextAndTooltip(value.text, value.text)
    // The chosen source is evaluated again in cell mode so it can give a different cell text; if
    // it returns null there, the tooltip-mode text is kept.
    val cellText = source.valueOrMissingText(info.fit, info, true)?.text ?: value.text
    // trim removes the trailing space left by an empty description, so sources such as DPS with
    // description "" show the bare value.
    val tooltip = values.joinToString("\n") { (shownSource, shownValue) -> "${shownValue.text} ${shownSource.description}".trim() }
    return TextAndTooltip(cellText, tooltip)
}

/**
 * A value of an item, computed by [text]; shown when not null.
 */
private class ItemValue<I : EveItem<*>>(
    description: String,
    private val text: @Composable (Fit, I) -> String?,
) : DisplayedEffectSource<ItemInfo<I>>(description) {
    /**
     * The cell-display flag is ignored, so an item value reads the same in the cell and the
     * tooltip; a null text means the value is not shown and the source is skipped by
     * textAndTooltip.
     */
    @Composable
    override fun valueOrMissingText(fit: Fit, affectingItemInfo: ItemInfo<I>, isCellDisplay: Boolean) =
        text(fit, affectingItemInfo.item).valueOr(null)
}

/**
 * One decimal place with an explicit sign, for bonuses and penalties stored as percentages.
 */
private fun Double.signedPercentage() = asPercentage(1, signed = true)

/** Formats an amount of [attribute] with its units, signed if asked. */
private fun attributeValueText(attribute: Attribute<*>): (Double, Boolean, Boolean) -> String = { value, withSign, _ ->
    if (attribute.unit == AttributeUnit.MILLISECONDS) withUnitsAndSign(value / 1000, "s", true, withSign)
    else withUnitsAndSign(value, attribute.unit?.symbol.orEmpty(), true, withSign)
}

/** The values shown for modules, by kind; the fit is the one the module affects. */
private object ModuleEffectSources {
    /**
     * Shortens the table entries below; the Fit passed to each lambda is the affected fit, the
     * Module the item itself.
     */
    private fun value(description: String, text: @Composable (Fit, Module) -> String?) = ItemValue(description, text)

    /**
     * Divides by the activation duration in milliseconds and multiplies by 1000 to get a
     * per-second amount, e.g. 300 per cycle with a 10000 ms cycle gives 30 per second. A missing
     * amount, or a duration of zero or less, gives null rather than dividing by zero.
     */
    private fun perSecond(module: Module, amount: Double?) =
        amount?.let { module.activationDuration.value.takeIf { it > 0 }?.let { duration -> amount * 1000 / duration } }

    /**
     * Empty description, so the tooltip line is the DPS value alone.
     */
    val DPS = value("") { fit, module -> TotalDpsPropertyFunction(fit, module)?.asDps(true) }
    val VOLLEY_DAMAGE = value("volley damage") { fit, module -> TotalVolleyDamagePropertyFunction(fit, module)?.asDamage(true) }
    val SPOOLUP_CYCLES = value("spool-up cycles") { fit, module -> SpoolupCyclesPropertyFunction(fit, module)?.value?.asIntNumber() }
    /**
     * Only used together with SPOOLUP_CYCLES, for modules whose spoolupCycles is not null.
     */
    val SPOOLUP_TIME = value("to spool up") { fit, module -> SpoolupTimePropertyFunction(fit, module)?.millisAsTime() }

    /**
     * The first entry is HP repaired per second, which the cell shows whenever it has a value; EHP
     * and per-cycle lines follow, and the per-clip entries return null for non-ancillary boosters
     * and drop out of the tooltip.
     */
    val SHIELD_BOOSTER = listOf(
        value("") { fit, module -> ShieldHpBoostRate(fit, module)?.asHitpointsPerSecond() },
        value("") { fit, module -> ShieldEhpBoostRate(fit, module)?.asHitpointsPerSecond(ehp = true) },
        value("per cycle") { fit, module -> ShieldHpBoostedPerActivation(fit, module)?.asHitPoints() },
        value("per cycle") { fit, module -> ShieldEhpBoostedPerActivation(fit, module)?.asHitPoints(ehp = true) },
        value("per clip") { fit, module -> ModuleEffectSourcesAncillaryBoostedShieldHpPerClip(fit, module)?.value?.asHitPoints() },
        value("per clip") { fit, module -> ModuleEffectSourcesAncillaryBoostedShieldEhpPerClip(fit, module)?.value?.asHitPoints(ehp = true) },
        value("activations per clip") { fit, module -> ModuleEffectSourcesAncillaryShieldBoosterActivationsPerClip(fit, module)?.activations?.toString() },
        value("to use a clip") { fit, module -> ModuleEffectSourcesAncillaryShieldBoosterTimePerClip(fit, module)?.duration?.millisAsTime() },
    )

    /**
     * EHP values convert the HP amount through the armor of the fit passed in, which is the
     * affected fit, so a remote repairer's EHP uses the target's armor and not its owner's.
     */
    val ARMOR_REPAIRER = listOf(
        value("") { _, module -> module.armorHpRepairedPerSecond?.asHitpointsPerSecond() },
        value("") { fit, module -> module.armorHpRepairedPerSecond?.let { fit.defenses.armor.toEhp(it).asHitpointsPerSecond(ehp = true) } },
        value("per cycle") { _, module -> module.armorHpRepairedValue?.asHitPoints() },
        value("per cycle") { fit, module -> module.armorHpRepairedValue?.let { fit.defenses.armor.toEhp(it).asHitPoints(ehp = true) } },
        value("per clip") { fit, module -> ModuleEffectSourcesAncillaryRepairedArmorHpPerClip(fit, module)?.value?.asHitPoints() },
        value("per clip") { fit, module -> ModuleEffectSourcesAncillaryRepairedArmorEhpPerClip(fit, module)?.value?.asHitPoints(ehp = true) },
        value("activations per clip") { fit, module -> ModuleEffectSourcesAncillaryArmorRepairerActivationsPerClip(fit, module)?.activations?.toString() },
        value("to use a clip") { fit, module -> ModuleEffectSourcesAncillaryArmorRepairerTimePerClip(fit, module)?.duration?.millisAsTime() },
    )

    /**
     * Same order as the other repairers: HP per second first, then EHP per second, then per-cycle
     * amounts.
     */
    val STRUCTURE_REPAIRER = listOf(
        value("") { fit, module -> StructureHpRepairRateFunction(fit, module)?.asHitpointsPerSecond() },
        value("") { fit, module -> StructureEhpRepairRateFunction(fit, module)?.asHitpointsPerSecond(ehp = true) },
        value("per cycle") { fit, module -> StructureHpRepairedPerActivationFunction(fit, module)?.asHitPoints() },
        value("per cycle") { fit, module -> StructureEhpRepairedPerActivationFunction(fit, module)?.asHitPoints(ehp = true) },
    )

    /**
     * The per-second rate is derived from the per-cycle amount through perSecond, so it is null
     * when the module has no positive activation duration.
     */
    val CAPACITOR_TRANSMITTER = listOf(
        value("") { _, module -> perSecond(module, module.energyTransferred?.value)?.asCapacitorEnergyPerSecond() },
        value("per cycle") { _, module -> module.energyTransferred?.value?.asCapacitorEnergy() },
    )

    /**
     * Same derivation as the capacitor transmitter, from the neutralized amount per cycle.
     */
    val ENERGY_NEUTRALIZER = listOf(
        value("") { _, module -> perSecond(module, module.energyNeutralized?.value)?.asCapacitorEnergyPerSecond() },
        value("per cycle") { _, module -> module.energyNeutralized?.value?.asCapacitorEnergy() },
    )

    /**
     * Shows the strongest of the module's per-sensor-type ECM strengths; with no entries maxOrNull
     * is null and the value is hidden.
     */
    val ECM_STRENGTH = value("ECM strength") { _, module ->
        SensorType.entries.mapNotNull { module.ecmStrength[it]?.value }.maxOrNull()?.asSensorStrength()
    }
    /**
     * Jam chance against the fit the module affects, as a percentage with one decimal; used only
     * for remote ECM.
     */
    val JAM_CHANCE = value("jam chance") { fit, module -> JamChanceSource(fit, module).fractionAsPercentage(1) }
    /**
     * ECM strength against the affected fit, shown after the jam chance for remote ECM.
     */
    val ECM_STRENGTH_TOWARD_FIT = value("ECM strength") { fit, module -> EcmStrengthTowardFit(fit, module)?.value?.asSensorStrength() }

    /**
     * Shared by propulsion modules, webifiers and grapplers: all show their speed factor as a
     * signed percentage change of max. velocity.
     */
    val SPEED_FACTOR = value("max. velocity") { fit, module -> SpeedFactorPropertyFunction(fit, module).value.signedPercentage() }
    /**
     * Shown as a whole number.
     */
    val WARP_DISRUPTION_STRENGTH = value("warp disruption strength") { fit, module -> WarpDisruptionStrengthProperty(fit, module).value.asIntNumber() }
    /**
     * Null from the property function hides the value.
     */
    val SIGNATURE_RADIUS_BONUS = value("signature radius") { fit, module -> SignatureRadiusBonusProperty(fit, module)?.value?.signedPercentage() }
    /**
     * Used for both remote sensor dampeners and remote sensor boosters; the scan resolution value
     * comes from the module alone, without the fit.
     */
    val SENSOR_DAMPENING = listOf(
        value("targeting range") { fit, module -> TargetingRangeBonusPropertyFunction(fit, module).value.signedPercentage() },
        value("scan resolution") { _, module -> moduleScanResolutionBonus(module)?.value?.signedPercentage() },
    )
    /**
     * Used for tracking disruptors and remote tracking computers; the first non-null bonus becomes
     * the cell text.
     */
    val TRACKING_DISRUPTION = listOf(
        value("tracking speed") { fit, module -> TrackingSpeedBonusPropertyFunction(fit, module)?.value?.signedPercentage() },
        value("optimal range") { fit, module -> OptimalRangeBonusSource(fit, module)?.value?.signedPercentage() },
        value("falloff") { _, module -> moduleFalloffBonus(module)?.value?.signedPercentage() },
    )
    /**
     * Guidance disruptors show missile velocity first, then flight time.
     */
    val GUIDANCE_DISRUPTION = listOf(
        value("missile velocity") { fit, module -> MissileVelocityBonusSource(fit, module)?.value?.signedPercentage() },
        value("missile flight time") { fit, module -> MissileFlightTimeBonusSource(fit, module)?.value?.signedPercentage() },
    )
    /**
     * The burst's buff duration, formatted as a time from milliseconds.
     */
    val BUFF_DURATION = value("buff duration") { fit, module -> CommandBurstDuration(fit, module).value.millisAsTime() }
    /**
     * Data miners show coherence, strength, element slots and access difficulty, in that tooltip
     * order.
     */
    val DATA_MINER = listOf(
        value("virus coherence") { fit, module -> VirusCoherenceProperty(fit, module).value.asIntNumber() },
        value("virus strength") { fit, module -> VirusStrengthProperty(fit, module).value.asIntNumber() },
        value("virus element slots") { fit, module -> VirusElementSlotsProperty(fit, module).value.toString() },
        value("access difficulty") { fit, module -> ModuleEffectSourcesAccessDifficultyBonusProperty(fit, module)?.value?.signedPercentage() },
    )
    /**
     * The radius is shown first, then how many ships the field jumps.
     */
    val MICRO_JUMP_FIELD = listOf(
        value("radius") { fit, module -> MjfgRadiusSource(fit, module).value.asDistance(true) },
        value("ships jumped") { fit, module -> MjfgShipJumpCapSource(fit, module)?.value?.toString() },
    )
    /**
     * Volume mined per cycle first; residue chance as a whole-number percentage.
     */
    val MINING = listOf(
        value("per cycle") { fit, module -> MiningInfoSource(fit, module)?.volumePerCycle?.asVolume(true) },
        value("residue chance") { fit, module -> MiningResidueSource(fit, module)?.residueProbability?.fractionAsPercentage(0) },
    )
    /**
     * Shared by cynosural field, jump portal and covert jump portal generators.
     */
    val FUEL_CONSUMPTION = value("fuel units per activation") { fit, module -> ConsumptionQuantityProperty(fit, module)?.value?.asIntNumber() }
    /**
     * Shared by cargo and survey scanners.
     */
    val SCAN_TIME = value("scan time") { fit, module -> ScanTimeProperty(fit, module)?.value?.millisAsTime() }

    /** The values of [module], or null if it shows the effects it applies. */
    fun of(module: Module, isRemote: Boolean): List<DisplayedEffectSource<ItemInfo<Module>>>? = with(IxlavikContext.eveData) {
        // The category checks run on the module's type, while some branches test values of the
        // module itself.
        val type = module.type
        // The first matching branch wins, so order matters: any module with volley damage shows
        // DPS even if a later category would also match it.
        when {
            // Spool-up cycles and time are appended only when the module has spoolupCycles.
            module.volleyDamage != null ->
                listOf(DPS, VOLLEY_DAMAGE) + if (module.spoolupCycles != null) listOf(SPOOLUP_CYCLES, SPOOLUP_TIME) else emptyList()
            // Local and remote shield boosters share one list; the fit passed in decides whose
            // shield the EHP values use.
            isShieldBoosterInclAncillary(type) || isRemoteShieldBoosterInclAncillary(type) -> SHIELD_BOOSTER
            // Local and remote armor repairers likewise share one list.
            isArmorRepairerInclAncillary(type) || isRemoteArmorRepairerInclAncillaryAndMutadaptive(type) -> ARMOR_REPAIRER
            isStructureRepairer(type) || isRemoteStructureRepairer(type) -> STRUCTURE_REPAIRER
            // Checked before the neutralizer branch, which matches on energyNeutralized instead of
            // type.
            isRemoteCapacitorTransmitter(type) -> CAPACITOR_TRANSMITTER
            module.energyNeutralized != null -> ENERGY_NEUTRALIZER
            // Remote ECM shows the chance to jam the displayed fit and its strength toward it; a
            // local ECM shows only its raw strength.
            isEcm(type) || isBurstJammer(type) -> if (isRemote) listOf(JAM_CHANCE, ECM_STRENGTH_TOWARD_FIT) else listOf(ECM_STRENGTH)
            isPropulsionModule(type) || isStasisWebifier(type) || isStasisGrappler(type) -> listOf(SPEED_FACTOR)
            isWarpScrambler(type) -> listOf(WARP_DISRUPTION_STRENGTH)
            isTargetPainter(type) -> listOf(SIGNATURE_RADIUS_BONUS)
            isRemoteSensorDampener(type) || isRemoteSensorBooster(type) -> SENSOR_DAMPENING
            isTrackingDisruptor(type) || isRemoteTrackingComputer(type) -> TRACKING_DISRUPTION
            isGuidanceDisruptor(type) -> GUIDANCE_DISRUPTION
            isCommandBurst(type) -> listOf(BUFF_DURATION)
            isDataMiner(type) -> DATA_MINER
            isMicroJumpFieldGenerator(type) -> MICRO_JUMP_FIELD
            // Mining is detected by miningInfo and placed after the specific categories, so those
            // categories take precedence.
            module.miningInfo != null -> MINING
            isCynosuralFieldGenerator(type) || isJumpPortalGenerator(type) || isCovertJumpPortalGenerator(type) -> listOf(FUEL_CONSUMPTION)
            isCargoScanner(type) || isSurveyScanner(type) -> listOf(SCAN_TIME)
            else -> null
        }
    }
}

/** The values shown for drone groups, by kind; the fit is the one the drones affect. */
private object DroneEffectSources {
    /**
     * Same helper as for modules, typed for drone groups.
     */
    private fun value(description: String, text: @Composable (Fit, DroneGroup) -> String?) = ItemValue(description, text)

    /**
     * DPS uses the affected fit, while volley damage is read straight from the drone group.
     */
    val DAMAGE = listOf(
        value("") { fit, drones -> Dps(fit, drones)?.asDps(true) },
        value("volley damage") { _, drones -> drones.volleyDamage?.asDamage(true) },
    )
    val ECM_STRENGTH = value("ECM strength") { fit, drones -> EcmStrength(fit, drones)?.value?.asSensorStrength() }
    /**
     * Cycle time is shown only for the drones' own fit.
     */
    val ECM_CYCLE_TIME = value("cycle time") { fit, drones -> Duration(fit, drones)?.value?.millisAsTime() }
    val JAM_CHANCE = value("jam chance") { fit, drones -> JamChance(fit, drones).fractionAsPercentage(1) }
    /**
     * Local neutralizing drones show a per-second rate and the amount per drone and cycle; the
     * remote case uses PROJECTED_ENERGY_NEUTRALIZED instead.
     */
    val ENERGY_NEUTRALIZED = listOf(
        value("") { fit, drones -> EnergyNeutralizedPerSecond(fit, drones)?.asCapacitorEnergyPerSecond() },
        value("per drone and cycle") { fit, drones -> EnergyNeutralized(fit, drones)?.value?.asCapacitorEnergy() },
    )
    /**
     * What each drone neutralizes per cycle on the affected fit.
     */
    val PROJECTED_ENERGY_NEUTRALIZED = value("per drone and cycle") { fit, drones -> ProjectedEnergyNeutralized(fit, drones)?.asCapacitorEnergy() }
    /**
     * Armor repair rate depends on the fit, unlike the shield and structure rates below, which are
     * read from the drone group.
     */
    val ARMOR_REPAIR = value("") { fit, drones -> ArmorHpRepairRate(fit, drones)?.asHitpointsPerSecond() }
    val SHIELD_REPAIR = value("") { _, drones -> drones.shieldHpRepairedPerSecond?.asHitpointsPerSecond() }
    val STRUCTURE_REPAIR = value("") { _, drones -> drones.structureHpRepairedPerSecond?.asHitpointsPerSecond() }
    /**
     * Tracking-disrupting drones show optimal range first, then falloff.
     */
    val TRACKING_DISRUPTION = listOf(
        value("optimal range") { fit, drones -> OptimalRangeBonus(fit, drones)?.value?.signedPercentage() },
        value("falloff") { fit, drones -> FalloffBonus(fit, drones)?.value?.signedPercentage() },
    )
    /**
     * Volume per cycle first, then residue chance as a whole-number percentage.
     */
    val MINING = listOf(
        value("per cycle") { fit, drones -> MiningInfoProperty(fit, drones)?.volumePerCycle?.asVolume(true) },
        value("residue chance") { fit, drones -> MiningResidueProperty(fit, drones)?.residueProbability?.fractionAsPercentage(0) },
    )

    /** The values of [drones], or null if they show the effects they apply. */
    fun of(drones: DroneGroup, isRemote: Boolean): List<DisplayedEffectSource<ItemInfo<DroneGroup>>>? = with(IxlavikContext.eveData) {
        // Category checks use the drone type; the damage and mining checks use the group's own
        // values.
        val type = drones.type
        when {
            // Any drone group with volley damage shows damage, before any type check.
            drones.volleyDamage != null -> DAMAGE
            // Remote ECM drones show jam chance, then strength; local ones show strength, then
            // cycle time.
            isEcmDrone(type) -> if (isRemote) listOf(JAM_CHANCE, ECM_STRENGTH) else listOf(ECM_STRENGTH, ECM_CYCLE_TIME)
            // Remote neutralizing drones show only the projected amount per drone and cycle.
            isEnergyNeutralizerDrone(type) -> if (isRemote) listOf(PROJECTED_ENERGY_NEUTRALIZED) else ENERGY_NEUTRALIZED
            isArmorMaintenanceBot(type) -> listOf(ARMOR_REPAIR)
            isShieldMaintenanceBot(type) -> listOf(SHIELD_REPAIR)
            isHullMaintenanceBot(type) -> listOf(STRUCTURE_REPAIR)
            isTrackingDisruptingDrone(type) -> TRACKING_DISRUPTION
            // Mining drones come last; other drones return null and are shown through their type's
            // modifiers.
            drones.miningInfo != null -> MINING
            else -> null
        }
    }
}

/** The values shown for charges, by kind. */
private object ChargeEffectSources {
    /**
     * Same helper as for modules and drones, typed for charges.
     */
    private fun value(description: String, text: @Composable (Fit, Charge) -> String?) = ItemValue(description, text)

    /**
     * Adds the volley damage of every damage type; a total of 0 gives null, so charges without
     * damage show nothing.
     */
    val DAMAGE = value("damage per charge") { _, charge ->
        charge.volleyDamageByType.values.sumOf { it.value }.takeIf { it > 0 }?.asDamage(true)
    }
    /**
     * Missiles start with DAMAGE, so the cell shows damage per charge; range, flight time and
     * explosion radius follow in the tooltip.
     */
    val MISSILE = listOf(
        DAMAGE,
        value("range") { _, charge -> charge.module.missileRange?.averageRange?.asDistance(true) },
        value("flight time") { _, charge -> MissileFlightTimeSource(charge).value.millisAsTime() },
        value("explosion radius") { _, charge -> MissileExplosionRadiusSource(charge).value.asDistance(true) },
    )
    /**
     * Also used by the of check below: a positive ECM strength is what selects this entry.
     */
    val ECM_BOMB = value("ECM strength") { _, charge -> ChargeEcmStrength(charge).value.asSensorStrength() }
    val ENERGY_NEUTRALIZER_BOMB = value("energy neutralized") { _, charge -> ChargeEnergyNeutralized(charge).value.asCapacitorEnergy() }
    /**
     * Probes show scan strength first, then max. scan deviation.
     */
    val SCANNER_PROBE = listOf(
        value("scan strength") { _, charge -> charge.baseScanSensorStrength?.value?.asSensorStrength() },
        value("max. scan deviation") { _, charge -> MaxScanDeviationSource(charge).value.asDistance(true) },
    )
    /**
     * The bonus is the charge's warfareBuff1Value property; the buff duration is that of the
     * module holding the charge.
     */
    val COMMAND_BURST = listOf(
        value("command burst bonus") { _, charge ->
            charge.propertyOrNull(IxlavikContext.eveData.attributes.warfareBuff1Value)?.value?.signedPercentage()
        },
        value("buff duration") { fit, charge -> CommandBurstDuration(fit, charge.module).value.millisAsTime() },
    )
    /**
     * The capacitor bonus per charge, taken from the charge type.
     */
    val CAPACITOR_BOOST = value("per charge") { _, charge -> charge.type.capacitorBonus?.asCapacitorEnergy() }

    /** The values of [charge], or null if it shows the effects it applies. */
    @Composable
    fun of(charge: Charge): List<DisplayedEffectSource<ItemInfo<Charge>>>? = with(IxlavikContext.eveData) {
        // Missiles are checked by type, while bombs are recognised by their computed values.
        val type = charge.type
        // The first match wins: missiles, then ECM and neutralizer bombs, then any other charge
        // with damage, then burst charges, capacitor boosters and probes.
        when {
            isMissile(type) -> MISSILE
            // The ECM and neutralizer bomb checks evaluate composable property functions, which is
            // why of is itself composable.
            ChargeEcmStrength(charge).value > 0 -> listOf(ECM_BOMB)
            ChargeEnergyNeutralized(charge).value > 0 -> listOf(ENERGY_NEUTRALIZER_BOMB)
            type.totalDamage != null -> listOf(DAMAGE)
            type.isCommandBurstCharge() -> COMMAND_BURST
            type.isCapBooster() -> listOf(CAPACITOR_BOOST)
            // Other charges return null and are shown through their type's modifiers.
            type.isScannerProbe() -> SCANNER_PROBE
            else -> null
        }
    }
}

/** The attributes a subsystem sets, shown when it sets them. */
private val SUBSYSTEM_VALUES: List<ItemValue<Subsystem>> = with(SubsystemEffectSources) {
    // A zero value is treated as "not set" and hidden; other values get the attribute's units and
    // a sign.
    fun value(description: String, property: @Composable (Subsystem) -> AttributeProperty<*>) = ItemValue<Subsystem>(description) { _, subsystem ->
        property(subsystem).let { it.doubleValue.takeIf { value -> value != 0.0 }?.let { value -> attributeValueText(it.attribute)(value, true, true) } }
    }
    // Tooltip and cell order for the subsystem's own attributes. In displayedSubsystemEffect these
    // follow the skill-level bonuses, so one of them fills the cell only when no bonus has a
    // value.
    listOf(
        value("CPU output", CPU_OUTPUT_PCT_BONUS), value("CPU output", CPU_OUTPUT_FLAT_BONUS),
        value("capacitor capacity", CAPACITOR_CAPACITY_FLAT_BONUS), value("max. locked targets", MAX_LOCKED_TARGET_BONUS),
        value("armor hitpoints", ARMOR_HITPOINTS_FLAT_BONUS), value("shield hitpoints") { it.ShieldHitpointsFlatBonus() },
        value("structure hitpoints") { it.StructureHitpointsFlatBonus() }, value("signature radius") { it.SignatureRadiusPenalty() },
        value("cloak reactivation delay", CLOAK_REACTIVATION_DELAY), value("cargo capacity", CARGO_CAPACITY_BONUS),
        value("drone bandwidth", DRONE_BANDWIDTH_BONUS), value("drone capacity", DRONE_CAPACITY_BONUS),
        value("command burst range", COMMAND_BURST_RANGE_BONUS),
        value("interdiction nullifier duration", INTERDICTION_NULLIFIER_DURATION_BONUS),
        value("inertia modifier", INERTIA_MODIFIER_PENALTY), value("targeting range", MAX_TARGETING_RANGE_BONUS),
        value("remote armor repairer optimal range") { it.RemoteArmorRepairerOptimalBonus() },
        value("remote armor repairer falloff") { it.RemoteArmorRepairerFalloffBonus() },
        value("remote shield booster falloff") { it.RemoteShieldBoosterFalloffBonus() },
        value("medium remote armor repairer fitting") { it.ReductionInMedRemoteArmorRepairerFitting() },
        value("medium remote shield booster fitting") { it.ReductionInMedRemoteShieldBoosterFitting() },
    )
}

/**
 * The tactical mode effects of a ship of [race]: the race's own resistance, weapon and speed bonuses, then the
 * common ones; each shows when the mode has its property.
 */
private fun tacticalModeSources(race: String?): List<TacticalModePropertyEffectSource<Double>> = with(TacticalModeEffectSources) {
    // Caldari, Minmatar and Gallente get their own first four entries; any other race name, and a
    // null race, get the last list. The eight common entries are appended in every case.
    when (race) {
        "Caldari" -> listOf(
            SHIELD_RESISTANCE_BONUS_PROPERTY, ROCKET_AND_LIGHT_MISSILE_DAMAGE_BONUS_PROPERTY,
            ROCKET_AND_LIGHT_MISSILE_VELOCITY_BONUS_PROPERTY, MICROWARPDRIVE_SPEED_BOOST_BONUS_PROPERTY,
        )
        "Minmatar" -> listOf(
            SHIELD_AND_ARMOR_RESISTANCE_BONUS_PROPERTY, SMALL_PROJECTILE_TURRET_DAMAGE_BONUS_PROPERTY,
            SMALL_PROJECTILE_TURRET_TRACKING_BONUS_PROPERTY, AFTERBURNER_AND_MICROWARPDRIVE_SPEED_BOOST_BONUS_PROPERTY,
        )
        "Gallente" -> listOf(
            ARMOR_AND_HULL_RESISTANCE_BONUS_PROPERTY, SMALL_HYBRID_TURRET_DAMAGE_BONUS_PROPERTY,
            SMALL_HYBRID_TURRET_OPTIMAL_RANGE_BONUS_PROPERTY, MAX_VELOCITY_BONUS_PROPERTY,
        )
        else -> listOf(
            ARMOR_RESISTANCE_BONUS_PROPERTY, SMALL_ENERGY_TURRET_DAMAGE_BONUS_PROPERTY,
            SMALL_ENERGY_TURRET_OPTIMAL_RANGE_BONUS_PROPERTY, MAX_VELOCITY_BONUS_PROPERTY,
        )
    } + listOf(
        SIGNATURE_RADIUS_BONUS_PROPERTY, SENSOR_STRENGTH_BONUS_PROPERTY, TARGETING_RANGE_BONUS_PROPERTY, EWAR_RESISTANCE_BONUS_PROPERTY,
        INERTIA_MODIFIER_BONUS_PROPERTY, MICROWARPDRIVE_SIGNATURE_RADIUS_BONUS_PROPERTY, ARMOR_REPAIRER_DURATION_BONUS_PROPERTY,
        MICROWARPDRIVE_CAPACITOR_NEED_BONUS_PROPERTY,
    )
}

/** The environment effects; each shows when the environment has its property. */
private val ENVIRONMENT_SOURCES: List<DisplayedEffectSource<EnvironmentInfo>> = with(EnvironmentEffectSources) {
    // The order here is the tooltip order; the first property the environment has becomes the cell
    // text.
    listOf(
        SHIELD_HP_MULTIPLIER_PROPERTY, ARMOR_HP_MULTIPLIER_PROPERTY, SHIELD_RESISTANCES_MULTIPLIER_PROPERTY, ARMOR_RESISTANCES_PENALTY_PROPERTY,
        CAPACITOR_RECHARGE_TIME_MULTIPLIER_PROPERTY, SIGNATURE_RADIUS_MULTIPLIER_PROPERTY, NEUT_AMOUNT_MULTIPLIER_PROPERTY,
        MISSILE_VELOCITY_MULTIPLIER_PROPERTY, EXPLOSION_VELOCITY_MULTIPLIER_PROPERTY, MAX_VELOCITY_MULTIPLIER_PROPERTY,
        STASIS_WEB_STRENGTH_MULTIPLIER_PROPERTY, AGILITY_MULTIPLIER_PROPERTY, MAX_TARGETING_RANGE_MULTIPLIER_PROPERTY,
        LOCAL_ARMOR_REPAIR_AMOUNT_MULTIPLIER_PROPERTY, REMOTE_ARMOR_REPAIR_AMOUNT_MULTIPLIER_PROPERTY,
        LOCAL_SHIELD_BOOST_AMOUNT_MULTIPLIER_PROPERTY, REMOTE_SHIELD_BOOST_AMOUNT_MULTIPLIER_PROPERTY,
        CAPACITOR_CAPACITY_MULTIPLIER_PROPERTY, CAP_TRANSFERRED_MULTIPLIER_PROPERTY, WEAPON_DAMAGE_MULTIPLIER_PROPERTY,
        MISSILE_AND_VORTON_PROJECTOR_EXPLOSION_RADIUS_MULTIPLIER, TRACKING_SPEED_MULTIPLIER_PROPERTY,
        TARGET_PAINTER_EFFECTIVENESS_MULTIPLIER, HEAT_DAMAGE_MULTIPLIER_PROPERTY, OVERLOAD_BONUS_MULTIPLIER_PROPERTY,
        SMARTBOMB_RANGE_MULTIPLIER_PROPERTY, SMARTBOMB_DAMAGE_MULTIPLIER_PROPERTY, BOMB_EFFECTIVENESS_MULTIPLIER_PROPERTY,
        SMALL_WEAPONS_DAMAGE_MULTIPLIER_PROPERTY, EM_RESISTANCE_BONUS_PROPERTY, THERMAL_RESISTANCE_BONUS_PROPERTY,
        KINETIC_RESISTANCE_BONUS_PROPERTY, EXPLOSIVE_RESISTANCE_BONUS_PROPERTY, VIRUS_COHERENCE_BONUS_PROPERTY,
        SCAN_PROBE_STRENGTH_MULTIPLIER_PROPERTY, SCAN_RESOLUTION_BONUS_PROPERTY, MINING_LASER_DURATION_MULTIPLIER_PROPERTY,
        WARP_SPEED_BONUS_PROPERTY, LOCAL_SHIELD_BOOSTER_DURATION_BONUS_PROPERTY, LOCAL_ARMOR_REPAIRER_DURATION_BONUS_PROPERTY,
        TURRET_OPTIMAL_RANGE_BONUS_PROPERTY, TURRET_FALLOFF_BONUS_PROPERTY, MAX_VELOCITY_BONUS_PROPERTY,
        CAPACITOR_RECHARGE_TIME_BONUS_PROPERTY, ARMOR_HP_BONUS_PROPERTY, SHIELD_HP_BONUS_PROPERTY, CLOAKING_DISALLOWED_PROPERTY,
    )
}

/** The command burst bonuses a fit gets, by burst charge; shown when not 0. */
private val WARFARE_BUFF_VALUES: List<ItemValue<Ship>> = listOf<Pair<(WarfareBuffs) -> AttributeProperty<Double>, String>>(
    shieldHarmonizingResistance to "shield harmonizing", ModuleEffectSourcesActiveShieldingBoosterDuration to "active shielding",
    shieldExtensionHitpoints to "shield extension", WarfareBuffs::warfareArmorResonanceBonus to "armor energizing",
    WarfareBuffs::warfareArmorRepairersBonus to "rapid repair", WarfareBuffs::warfareArmorHitpointsBonus to "armor reinforcement",
    sensorOptimizationScanResolution to "sensor optimization", ElectronicSuperiorityTargetedEcmEffectiveness to "electronic superiority",
    ElectronicHardeningSensorStrength to "electronic hardening", WarfareBuffs::warfareSignatureRadiusBonus to "evasive maneuvers",
    WarfareBuffs::warfareTackleRangeBonus to "interdiction maneuvers", WarfareBuffs::warfareSpeedFactorBonus to "rapid deployment",
).map { (buff, description) ->
    ItemValue(description) { fit, _ -> buff(fit.warfareBuffs).value.takeIf { it != 0.0 }?.signedPercentage() }
}

/**
 * What the modifiers of [type] (those of the effects that apply to a fit other than the item's own if [isRemote],
 * and passing [filter]) do to the fit: one effect per modified attribute, shown by the source of that attribute, or
 * as the change of the first affected property of it.
 */
@Composable
private fun appliedEffectSources(
    type: EveItemType,
    isRemote: Boolean = false,
    filter: (AttributeModifier) -> Boolean = { it.domain != AttributeModifier.Domain.SELF },
): List<GenericDisplayedEffectSource> = remember(type, isRemote) {
    // Effects and attributes are looked up in the shared static data.
    val eveData = IxlavikContext.eveData
    // Only effects whose projected flag matches isRemote are kept, so local items show
    // non-projected effects and remote ones projected effects; the filter then removes unwanted
    // modifiers, such as SELF-domain ones by default.
    val modifiers = type.effectReferences.map { eveData.effects[it] }
        .filter { it.isProjected == isRemote }
        .flatMap { effect -> effect.modifiers.filter(filter) }
    // Attribute names let the code recognise the damage-and-rate-of-fire pair below.
    val names = modifiers.map { it.modifiedAttribute.name }
    // True only when both damageMultiplier and speed are modified.
    val changesDps = "damageMultiplier" in names && "speed" in names
    // Modules changing both damage and rate of fire show the change of their dps
    val dps = if (changesDps) listOf(
        CommonEffectSources.dpsEffect("dps", "no affected weapons") { fit, affectedProperties ->
            TurretDamageEffectSource(fit, affectedProperties)
        }
    ) else emptyList()
    // When the DPS source is used, the damage and speed modifiers are dropped so they are not
    // shown again. distinctBy keeps only the first source per description, so several modifiers of
    // one attribute, or attributes sharing a description such as the four owner missile damage
    // types, yield one entry.
    dps + modifiers.filterNot { changesDps && it.modifiedAttribute.name in DPS_ATTRIBUTES }
        .map(::appliedEffectSource)
        .distinctBy { it.description }
}

/**
 * The attributes already covered by the combined DPS source.
 */
private val DPS_ATTRIBUTES = setOf("damageMultiplier", "speed")

/**
 * Maps one modifier to a source by the name of the attribute it changes; unknown attributes fall
 * to a generic source.
 */
private fun appliedEffectSource(modifier: AttributeModifier): GenericDisplayedEffectSource = with(CommonEffectSources) {
    // The attribute decides both the source and, through valueText, the units of the shown value.
    val attribute = modifier.modifiedAttribute
    val name = attribute.name
    val valueText = attributeValueText(attribute)
    // Optional sources search the set of affected properties and show missingText when none is
    // found.
    fun optional(description: String, missingText: String, property: @Composable (Fit, Set<AttributeProperty<*>>) -> AttributeProperty<*>?) =
        AppliedEffectSource.fromOptionalProperty(property, false, description, valueText, missingText)
    // Mandatory sources read one property of the fit itself, which always exists.
    fun mandatory(description: String, property: @Composable (Fit) -> AttributeProperty<*>?) =
        AppliedEffectSource.fromMandatoryProperty(property, false, description, valueText)
    // For shield and armor hitpoints, an additive modifier is shown as a change in EHP rather than
    // as a hitpoint property.
    val isAdded = modifier.operation == AttributeModifier.Operation.ADD
    // Every resonance attribute is handled by resonanceSource before the name table is consulted.
    if (name.endsWith("DamageResonance"))
        return resonanceSource(name)
    // Modifiers of the OWNER_REQUIRED_SKILL kind get an "owner " prefix, so they map to drone and
    // missile sources instead of the ship's attribute of the same name; for example maxRange gives
    // turret optimal range, "owner maxRange" gives drone optimal range.
    when (if (modifier.func == AttributeModifier.Func.OWNER_REQUIRED_SKILL) "owner $name" else name) {
        "cpu" -> optional("CPU need", "no affected modules", cpuNeed)
        "power" -> optional("powergrid need", "no affected modules") { fit, properties -> PowerNeedEffectSource(fit, properties) }
        "cpuOutput" -> mandatory("CPU output") { CommonEffectSources_CPU_OUTPUT(it) }
        "powerOutput" -> mandatory("powergrid output") { PowerOutputSource(it) }
        "capacitorCapacity" -> mandatory("capacitor capacity") { CommonEffectSources_CAPACITOR_CAPACITY(it) }
        "rechargeRate" -> mandatory("capacitor recharge time") { CommonEffectSources_CAPACITOR_RECHARGE_TIME(it) }
        "shieldCapacity" ->
            if (isAdded) CommonEffectSourcesAbsoluteEhpEffect("shield EHP") { it.defenses.shield } else mandatory("shield hitpoints", SHIELD_HP)
        "armorHP" ->
            if (isAdded) CommonEffectSourcesAbsoluteEhpEffect("armor EHP") { it.defenses.armor }
            else mandatory("armor hitpoints") { CommonEffectSources_ARMOR_HP(it) }
        "hp" -> mandatory("structure hitpoints", STRUCTURE_HP)
        "shieldRechargeRate" -> mandatory("shield recharge time", SHIELD_RECHARGE_TIME)
        "signatureRadius" -> mandatory("signature radius", SIGNATURE_RADIUS)
        "maxVelocity" -> mandatory("max. velocity") { MaxVelocitySource(it) }
        "speedLimit" -> mandatory("speed limit", SPEED_LIMIT)
        "agility" -> mandatory("inertia modifier") { InertiaModifierSource(it) }
        "mass" -> mandatory("mass") { MassSource(it) }
        "maxTargetRange" -> mandatory("targeting range") { CommonEffectSourcesTargetingRange(it) }
        "scanResolution" -> mandatory("scan resolution") { ScanResolutionSource(it) }
        "maxLockedTargets" -> mandatory("max. locked targets") { MaxLockedTargetsSource(it) }
        "capacity" -> mandatory("cargo capacity") { CommonEffectSources_CARGO_CAPACITY(it) }
        "droneBandwidth" -> mandatory("drone bandwidth") { CommonEffectSources_DRONE_BANDWIDTH(it) }
        "warpSpeedMultiplier" -> mandatory("warp speed", CommonEffectSourcesWarpSpeed)
        "warpCapacitorNeed" -> mandatory("warp capacitor need") { CommonEffectSourcesWarpCapacitorNeed(it) }
        "damageMultiplier" -> optional("turret damage", "no turrets fitted") { fit, properties -> TurretDamageEffectSource(fit, properties) }
        "trackingSpeed" -> optional("turret tracking speed", "no turrets fitted") { fit, properties -> TurretTrackingSpeedEffectSource(fit, properties) }
        "maxRange" -> optional("turret optimal range", "no turrets fitted") { fit, properties ->
            fit.anyAffectedModuleProperty(properties, CommonEffectSourcesTurretOptimalRange, moduleOptimalRange)
        }
        "falloff" -> optional("turret falloff", "no turrets fitted", filteredFalloff(CommonEffectSourcesTurretFalloff))
        "speed" -> AppliedEffectSource.fromOptionalProperty(
            filteredModuleDuration { eveData, moduleType ->
                CommonEffectSourcesTurretRateOfFire(eveData, moduleType) || IsMissileLauncherReference(eveData, moduleType) ||
                    CommonEffectSourcesVortonProjectorRateOfFire(eveData, moduleType)
            },
            isInvertedProperty = true, description = "rate of fire", absoluteValue = valueText, missingText = "no weapons fitted"
        )
        "shieldBonus" -> optional("shield boost amount", "no shield boosters fitted", SHIELD_BOOST_AMOUNT)
        "armorDamageAmount" -> optional("armor repair amount", "no armor repairers fitted") { fit, properties ->
            CommonEffectSources_ARMOR_REPAIR_AMOUNT(fit, properties)
        }
        "virusStrength" -> optional("virus strength", "no data analyzers fitted") { fit, properties ->
            CommonEffectSources_DATA_ANALYSER_VIRUS_STRENGTH(fit, properties)
        }
        "virusCoherence" -> optional("virus coherence", "no data analyzers fitted") { fit, properties -> VirusCoherenceEffectSource(fit, properties) }
        "accessDifficultyBonus" -> optional("access difficulty", "no data analyzers fitted", CommonEffectSourcesAccessDifficultyBonus)
        "droneControlDistance" -> optional("drone control range", "no drones fitted") { fit, properties -> CommonEffectSourcesDroneControlRange(fit, properties) }
        "buffDuration" -> {
            // Restricts the bonus to command bursts that require the modifier's skill; a modifier
            // without a skill applies to every burst.
            val bursts = ImplantEffectSourcesMindlinkBonus { _, moduleType ->
                modifier.skillTypeId.let { it == null || moduleType.requiredSkillLevel(it) != null }
            }
            // Shows the first affected command burst's duration, or the missing text when none is
            // fitted.
            optional("command burst duration", "no affected command bursts fitted") { fit, properties -> bursts(fit, properties) }
        }
        "owner damageMultiplier" -> optional("drone damage", "no drones fitted") { fit, properties -> CommonEffectSourcesDroneDamageMultiplier(fit, properties) }
        "owner maxRange" -> optional("drone optimal range", "no drones fitted") { fit, properties -> CommonEffectSourcesDroneOptimalRange(fit, properties) }
        "owner falloff" -> optional("drone falloff", "no drones fitted") { fit, properties -> CommonEffectSourcesDroneFalloffRange(fit, properties) }
        "owner emDamage", "owner thermalDamage", "owner kineticDamage", "owner explosiveDamage" ->
            optional("missile damage", "no missiles loaded", SiegeModuleMissileDamage)
        "owner explosionDelay" -> optional("missile flight time", "no missiles loaded") { fit, properties ->
            MissileFlightTimeEffectSource(fit, properties)
        }
        "owner aoeCloudSize" -> optional("missile explosion radius", "no missiles loaded") { fit, properties ->
            ImplantEffectSourcesAutoTargetingMissilesExplosionRadius(fit, properties)
        }
        else -> optional(attribute.displayName?.lowercase() ?: name, "no affected items") { _, properties ->
            properties.firstOrNull { it.attribute == attribute }
        }
    }
}

/** Shows the change of the resonance of the fit's [name]d resonance attribute, e.g. "armorEmDamageResonance". */
private fun resonanceSource(name: String): GenericDisplayedEffectSource {
    // Picks the layer from the name's prefix; a name starting with neither shield nor armor leaves
    // it null, meaning structure.
    val layer = listOf("shield", "armor").firstOrNull { name.startsWith(it) }
    // After removing the layer prefix, the rest must start with a damage type's display name,
    // ignoring case, e.g. "armorEmDamageResonance" leaves "EmDamageResonance". first throws when
    // no damage type matches.
    val damageType = DamageType.entries.first { name.removePrefix(layer.orEmpty()).startsWith(it.displayName, ignoreCase = true) }
    // Maps the layer to the fit's matching defense; the null layer maps to structure.
    val defense: (Fit) -> ItemDefense = { fit ->
        when (layer) {
            "shield" -> fit.defenses.shield
            "armor" -> fit.defenses.armor
            else -> fit.defenses.structure
        }
    }
    // The property source for that defense and damage type.
    val resonance = ResistanceEffectSource(defense, damageType)
    // The description names the layer, with "hull" standing for structure, and the damage type;
    // the value is formatted without units.
    return AppliedEffectSource.fromMandatoryProperty(
        { resonance(it) },
        description = "${layer ?: "hull"} ${damageType.displayNameLowercase} resonance",
        absoluteValue = { value, withSign, _ -> withUnitsAndSign(value, "", false, withSign) },
    )
}
