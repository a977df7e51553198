package ixlavik.fitting

import androidx.compose.runtime.snapshots.Snapshot
import eve.data.Attribute
import eve.data.BoosterType
import eve.data.ChargeType
import eve.data.DroneType
import eve.data.EnvironmentType
import eve.data.EveData
import eve.data.EveItemType
import eve.data.ImplantType
import eve.data.ModuleSlot
import eve.data.ModuleType
import eve.data.ShipType
import eve.data.SkillType
import eve.data.SubsystemType
import eve.data.TacticalModeType
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Holds fits and skill sets and computes their values. All changes go through [modify].
 *
 * @param trackChanges whether each fit's [Fit.changeKey] follows its changes.
 * @param dispatcher where modifications run, one at a time.
 */
class FittingEngine(
    val eveData: EveData,
    private val trackChanges: Boolean = true,
    private val dispatcher: CoroutineDispatcher = Dispatchers.Default.limitedParallelism(1),
) {
    /**
     * Serializes modifications even when the dispatcher runs tasks in parallel.
     */
    private val mutex = Mutex()

    /** The fits that exist in the engine. */
    internal val fits = LinkedHashSet<Fit>()

    /** The attribute values set on mutated module types. */
    internal val mutatedValues = HashMap<ModuleType, Map<Attribute<*>, Double>>()

    /** The skill set of fits that get no other; all skills at level 5 until set otherwise. */
    val defaultSkillSet: SkillSet = SkillSet(this) { 5 }

    /**
     * Runs [block] to modify fits and skill sets, then recomputes the values of the fits it changed
     * (and of the fits they affect). The changes become visible together, when [modify] returns;
     * [commitImmediately] is accepted for callers that read the values right after, which they
     * always can.
     */
    @Suppress("UNUSED_PARAMETER")
    suspend fun <T> modify(commitImmediately: Boolean = false, block: ModificationScope.() -> T): T =
        withContext(dispatcher) {
            mutex.withLock {
                // The block's changes and the recomputed values stay in this snapshot until it is
                // applied, so readers never see a half-done modification.
                val snapshot = Snapshot.takeMutableSnapshot()
                try {
                    snapshot.enter {
                        val scope = ModificationScope()
                        try {
                            scope.block()
                        } finally {
                            // Values are recomputed even if the block throws, so the changes made
                            // before the failure are applied with matching values.
                            scope.recomputePropertyValues()
                        }
                    }
                } finally {
                    // Applying publishes all changes at once; check throws if they conflict with
                    // another write.
                    snapshot.apply().check()
                    snapshot.dispose()
                }
            }
        }

    /** What [modify] blocks can do. Values are recomputed at the end of the block, or on [recomputePropertyValues]. */
    inner class ModificationScope internal constructor() {
        private val changedFits = LinkedHashSet<Fit>()

        private fun changed(fit: Fit) {
            changedFits += fit
        }

        /** Recomputes the values of the fits changed so far (and of the fits they affect). */
        fun recomputePropertyValues() {
            if (changedFits.isEmpty()) return
            // The session includes the fits the changed ones affect, since their values depend on
            // them.
            val recomputed = Calculation(this@FittingEngine, affectedFits(changedFits)).run()
            // Every recomputed fit gets a new key, not just the changed ones.
            if (trackChanges) recomputed.forEach { it.changeKey++ }
            // Later calls only recompute fits changed after this one.
            changedFits.clear()
        }

        fun newFit(shipType: ShipType, skillSet: SkillSet = defaultSkillSet): Fit =
            Fit(this@FittingEngine, shipType, skillSet).also { fits += it; changed(it) }

        /** Removes the fit, with its effects on other fits. */
        fun remove(fit: Fit) {
            fits -= fit
            // Auxiliary fits that only existed to affect this fit leave with it.
            fit.remoteEffects.filter { it.source.isAuxiliary }.forEach { fits -= it.source }
            for (other in fits) {
                // Fits affected by the removed fit lose those effects and are recomputed.
                if (other.remoteEffects.removeAll { it.source == fit }) changed(other)
            }
        }

        fun setSkillSet(fit: Fit, skillSet: SkillSet) {
            fit.character.skillSet = skillSet
            changed(fit)
        }

        /** Fits a module of [moduleType] into the slot [slotIndex] of its rack; throws IllegalArgumentException if it can't be. */
        fun fitModule(fit: Fit, moduleType: ModuleType, slotIndex: Int): Module {
            val rack = fit.modules.racks.getValue(moduleType.slotType)
            require(rack.getOrNull(slotIndex) == null) { "Slot $slotIndex is taken" }
            // Auxiliary fits skip the checks: they hold one module at slot 0 whatever slots their
            // ship has.
            if (!fit.isAuxiliary) {
                // Slots and hardpoints may come from subsystems fitted in this same modification
                val problem = cannotFitReason(fit, moduleType, slotIndex)
                    ?.also { if (fit in changedFits) recomputePropertyValues() }
                    ?.let { cannotFitReason(fit, moduleType, slotIndex) }
                require(problem == null) { problem!! }
            }
            // Pads the rack with empty slots up to the index.
            while (rack.size <= slotIndex) rack.add(null)
            val module = Module(fit, moduleType, ModuleSlot(moduleType.slotType, slotIndex))
            // New modules of a mutated type start from its mutated values.
            mutatedValues[moduleType]?.let { setBaseValues(module, it) }
            rack[slotIndex] = module
            changed(fit)
            return module
        }

        private fun cannotFitReason(fit: Fit, moduleType: ModuleType, slotIndex: Int): String? {
            val hardpoints = fit.fitting.run {
                when {
                    moduleType.takesTurretHardpoint -> turretHardpoints
                    moduleType.takesLauncherHardpoint -> launcherHardpoints
                    else -> null
                }
            }
            // When maxGroupFitted is absent from the data or the type, there is no group limit.
            val maxFitted = eveData.attributes.named("maxGroupFitted")?.let(moduleType::attributeValueOrNull)
            return when {
                // The checks run in this order, so the first failing rule is the reason given.
                slotIndex !in 0 until fit.ship.slotCount(moduleType.slotType) -> "No slot $slotIndex for $moduleType"
                !fit.ship.canFit(moduleType) -> "$moduleType can't be fitted to ${fit.ship.type}"
                hardpoints != null && hardpoints.available < 1 -> "No free hardpoint for $moduleType"
                // With maxGroupFitted 1 and one module of the group already fitted, another is
                // refused.
                maxFitted != null && fit.modules.all.count { it.type.groupId == moduleType.groupId } >= maxFitted -> "Too many modules of ${moduleType.group}"
                else -> null
            }
        }

        fun removeModule(fit: Fit, module: Module) {
            val rack = fit.modules.racks.getValue(module.slot.type)
            require(rack.getOrNull(module.slot.index) == module) { "$module is not fitted to $fit" }
            // The slot is left null, so other modules keep their indexes.
            rack[module.slot.index] = null
            changed(fit)
        }

        fun setCharge(module: Module, chargeType: ChargeType): Charge =
            Charge(module, chargeType).also { module.loadedCharge = it; changed(module.fit) }

        fun removeCharge(module: Module) {
            module.loadedCharge = null
            changed(module.fit)
        }

        fun setState(item: Module, state: Module.State) {
            item.state = state
            changed(item.fit)
        }

        fun setSpoolupCycles(module: Module, cycles: Double) {
            // Modules without spool-up keep no cycles, but the fit is still marked changed.
            module.spoolupCycles?.baseDoubleValue = cycles
            changed(module.fit)
        }

        /** Sets the mutated values of the attributes of a mutated module type, for every module of that type. */
        fun setMutatedAttributeValues(moduleType: ModuleType, vararg values: Pair<Attribute<*>, Double>) {
            // New values replace earlier ones for the same attribute and keep the others.
            val mutated = mutatedValues.getOrElse(moduleType) { emptyMap() } + values
            mutatedValues[moduleType] = mutated
            for (fit in fits) {
                // Modules already fitted get the new values; later ones get them in fitModule.
                for (module in fit.modules.all.filter { it.type == moduleType }) {
                    setBaseValues(module, mutated)
                    changed(fit)
                }
            }
        }

        private fun setBaseValues(module: Module, values: Map<Attribute<*>, Double>) {
            for ((attribute, value) in values) module.property(attribute).baseDoubleValue = value
        }

        fun addDroneGroup(fit: Fit, droneType: DroneType, amount: Int): DroneGroup =
            DroneGroup(fit, droneType, amount).also { fit.drones.list.add(it); changed(fit) }

        fun setAmount(droneGroup: DroneGroup, amount: Int) {
            droneGroup.amount = amount
            changed(droneGroup.fit)
        }

        fun setActive(droneGroup: DroneGroup, active: Boolean) {
            droneGroup.active = active
            changed(droneGroup.fit)
        }

        fun remove(droneGroup: DroneGroup) {
            droneGroup.fit.drones.list.remove(droneGroup)
            changed(droneGroup.fit)
        }

        /** Fits an implant, replacing the one in the same slot. */
        fun fitImplant(fit: Fit, implantType: ImplantType): Implant {
            // At most one implant per slot.
            fit.implants.list.removeAll { it.type.slot == implantType.slot }
            return Implant(fit, implantType).also { fit.implants.list.add(it); changed(fit) }
        }

        fun remove(implant: Implant) {
            implant.fit.implants.list.remove(implant)
            changed(implant.fit)
        }

        fun setEnabled(implant: Implant, enabled: Boolean) {
            implant.enabled = enabled
            changed(implant.fit)
        }

        /** Fits a booster, replacing the one in the same slot. */
        fun fitBooster(fit: Fit, boosterType: BoosterType): Booster {
            fit.boosters.list.removeAll { it.type.slot == boosterType.slot }
            return Booster(fit, boosterType).also { fit.boosters.list.add(it); changed(fit) }
        }

        fun remove(booster: Booster) {
            booster.fit.boosters.list.remove(booster)
            changed(booster.fit)
        }

        fun setEnabled(booster: Booster, enabled: Boolean) {
            booster.enabled = enabled
            changed(booster.fit)
        }

        fun addCargoItem(fit: Fit, itemType: EveItemType, amount: Int): CargoItem =
            CargoItem(fit, itemType, amount).also { fit.cargohold.list.add(it); changed(fit) }

        fun setAmount(cargoItem: CargoItem, amount: Int) {
            cargoItem.amount = amount
            changed(cargoItem.fit)
        }

        fun remove(cargoItem: CargoItem) {
            cargoItem.fit.cargohold.list.remove(cargoItem)
            changed(cargoItem.fit)
        }

        /** Fits a subsystem, replacing the one of the same kind. */
        fun setSubsystem(fit: Fit, subsystemType: SubsystemType): Subsystem {
            // At most one subsystem per kind.
            fit.subsystemList.removeAll { it.type.kind == subsystemType.kind }
            return Subsystem(fit, subsystemType).also { fit.subsystemList.add(it); changed(fit) }
        }

        fun setTacticalMode(fit: Fit, tacticalModeType: TacticalModeType): TacticalMode =
            TacticalMode(fit, tacticalModeType).also { fit.tacticalMode = it; changed(fit) }

        fun addEnvironment(fit: Fit, environmentType: EnvironmentType): Environment =
            Environment(fit, environmentType).also { fit.environmentList.add(it); changed(fit) }

        fun remove(environment: Environment) {
            environment.fit.environmentList.remove(environment)
            changed(environment.fit)
        }

        private fun addRemoteEffect(fit: Fit, source: Fit, kind: RemoteEffect.Kind) =
            RemoteEffect(fit, source, kind).also { fit.remoteEffects.add(it); changed(fit) }

        /** Makes the command bursts of [source] affect [fit]. */
        fun addCommandEffect(fit: Fit, source: Fit) = addRemoteEffect(fit, source, RemoteEffect.Kind.COMMAND)

        /** Makes the hostile modules and drones of [source] affect [fit]. */
        fun addHostileEffect(fit: Fit, source: Fit) = addRemoteEffect(fit, source, RemoteEffect.Kind.HOSTILE)

        /** Makes the friendly modules and drones of [source] affect [fit]. */
        fun addFriendlyEffect(fit: Fit, source: Fit) = addRemoteEffect(fit, source, RemoteEffect.Kind.FRIENDLY)

        /**
         * An auxiliary fit borrows the target's ship type and the default skill set, so its module
         * or drones use that set's levels.
         */
        private fun auxiliaryFit(fit: Fit) = Fit(this@FittingEngine, fit.ship.type, defaultSkillSet, isAuxiliary = true).also { fits += it }

        /** Makes an active module of [moduleType] affect [fit], as a hostile or friendly effect. */
        fun addModuleEffect(fit: Fit, moduleType: ModuleType, isHostile: Boolean): RemoteEffect {
            val source = auxiliaryFit(fit)
            // Set active so its projected effects apply; fitModule skips slot checks for auxiliary
            // fits.
            setState(fitModule(source, moduleType, 0), Module.State.ACTIVE)
            return addRemoteEffect(fit, source, if (isHostile) RemoteEffect.Kind.HOSTILE else RemoteEffect.Kind.FRIENDLY)
        }

        /** Makes [amount] drones of [droneType] affect [fit], as a hostile or friendly effect. */
        fun addDroneEffect(fit: Fit, droneType: DroneType, amount: Int, isHostile: Boolean): RemoteEffect {
            val source = auxiliaryFit(fit)
            addDroneGroup(source, droneType, amount)
            return addRemoteEffect(fit, source, if (isHostile) RemoteEffect.Kind.HOSTILE else RemoteEffect.Kind.FRIENDLY)
        }

        fun remove(remoteEffect: RemoteEffect) {
            remoteEffect.target.remoteEffects.remove(remoteEffect)
            // Auxiliary sources exist only for this effect and leave with it.
            if (remoteEffect.source.isAuxiliary) fits -= remoteEffect.source
            changed(remoteEffect.target)
        }

        fun newSkillSet(levelOfSkill: (SkillType) -> Int): SkillSet = SkillSet(this@FittingEngine, levelOfSkill)

        /** Forgets the skill set; the fits that used it must have been given another. */
        @Suppress("UNUSED_PARAMETER")
        fun remove(skillSet: SkillSet) = Unit

        fun setLevel(skillSet: SkillSet, skillType: SkillType, level: Int) = setLevels(skillSet, listOf(skillType to level))

        fun setLevels(skillSet: SkillSet, skillAndLevelList: Collection<Pair<SkillType, Int>>) {
            for ((skillType, level) in skillAndLevelList) skillSet.skill(skillType).level = level
            // Skill sets are shared, so every fit using this one is recomputed.
            fits.filter { it.character.skillSet == skillSet }.forEach(::changed)
        }
    }

    /** The given fits, the fits they affect (transitively) and the fits that affect those. */
    private fun affectedFits(changed: Set<Fit>): Set<Fit> {
        // Fits no longer in the engine are dropped.
        val result = changed.filterTo(LinkedHashSet()) { it in fits }
        do {
            // Repeats until no fit is added: if B is affected by A and C by B, changing A
            // recomputes B and C.
            val added = fits.filter { fit -> fit !in result && fit.remoteEffects.any { it.source in result } }
            result += added
        } while (added.isNotEmpty())
        // Sources are added one level deep, so their values are recomputed in the same session
        // rather than read as published.
        result += result.flatMap { fit -> fit.remoteEffects.map { it.source } }.filter { it in fits }
        return result
    }
}
