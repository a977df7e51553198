/*
 * Keeps one FitHandle for each stored fit of the repository and makes engine fits only when a fit
 * is first opened. engineFitOf builds the requested fit together with every fit it receives remote
 * effects from, all in one engine modification. modifyAndSave and the other changes write through
 * the repository and bump handlesKey. _handles, handleByFitId and handleByEngineFit are updated
 * together, and FitHandle.lastStoredFit is the stored version that later changes are compared
 * against and handed to repo.updateFit.
 */
package ixlavik

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import eve.data.BoosterType
import eve.data.EnvironmentType
import eve.data.ImplantType
import eve.data.ModuleSlotType
import eve.data.Mutaplasmid
import eve.data.ShipType
import eve.data.SubsystemType
import eve.data.TacticalModeType
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.Module
import ixlavik.fitting.RemoteEffect
import ixlavik.storage.ExtraAttributes
import ixlavik.storage.FittingRepository
import ixlavik.storage.StoredFit
import ixlavik.storage.StoredFit.StoredRemoteEffect

/**
 * A fit of the repository, as the UI refers to it. It outlives the fit's deletion, after which it
 * has no stored fit.
 */
@Stable
class FitHandle internal constructor(storedFit: StoredFit) {
    /**
     * The !! means a handle can only be made from a stored fit that already has an id, which is
     * why addAll creates the handle after repo.addFit.
     */
    val fitId: Int = storedFit.id!!

    /**
     * Kept after deletion so that name and shipTypeId still read. replace sets it only after
     * repo.updateFit succeeds, and as Compose state the UI recomposes on it.
     */
    internal var lastStoredFit: StoredFit by mutableStateOf(storedFit)

    /**
     * Once true, storedFit returns null and storedFitOf throws, but the handle itself stays usable
     * for display.
     */
    var isDeleted: Boolean by mutableStateOf(false)
        internal set

    val storedFit: StoredFit?
        get() = lastStoredFit.takeUnless { isDeleted }

    val name: String
        get() = lastStoredFit.name

    val shipTypeId: Int
        get() = lastStoredFit.shipTypeId

    /**
     * The engine's fit, once the fit was opened.
     */
    internal var engineFit: Fit? = null
}

/**
 * The fits of the repository: their handles, and their engine fits, made when first opened.
 * Changes are stored as they are made.
 */
class FitsContext(
    private val repo: FittingRepository,
    private val fittingEngine: FittingEngine,
    private val skillSets: SkillSetsContext
) {
    /**
     * The game data the engine was made with, used to look up every type id of a stored fit.
     */
    private val eveData = fittingEngine.eveData

    /**
     * Built once from the repository's fits. As a state list, the UI follows adds and removals.
     */
    private val _handles = repo.fits.map(::FitHandle).toMutableStateList()
    /**
     * Mirrors _handles by id. addAll and delete update both, so a deleted fit's id no longer
     * resolves.
     */
    private val handleByFitId = _handles.associateByTo(mutableMapOf()) { it.fitId }
    /**
     * Filled only in engineFitOf, so only opened fits are found here.
     */
    private val handleByEngineFit = mutableMapOf<Fit, FitHandle>()

    /**
     * Held while fits are opened, so that a fit is opened only once.
     */
    private val openingMutex = Mutex()

    /**
     * A read-only view; changes go through addAll and delete.
     */
    val handles: List<FitHandle>
        get() = _handles

    /**
     * Changes whenever a fit is added, changed or deleted.
     */
    var handlesKey: Int by mutableIntStateOf(0)
        /**
         * Incremented by addAll, delete and replace.
         */
        private set

    /**
     * Null for an id that was never stored or has been deleted.
     */
    fun handleById(fitId: Int): FitHandle? = handleByFitId[fitId]

    /**
     * Throws for an engine fit that was not opened through engineFitOf, such as the auxiliary fit
     * behind a module or drone effect.
     */
    fun handleOf(fit: Fit): FitHandle = handleByEngineFit[fit] ?: error("$fit is not a stored fit")

    /**
     * Used by rename, setTags, duplicate and setSkillSet, so these throw for a deleted handle.
     */
    fun storedFitOf(handle: FitHandle): StoredFit = handle.storedFit ?: error("Fit ${handle.fitId} has been deleted")

    /**
     * Opens the fit, with the fits whose remote effects it has (and theirs), on the first call.
     */
    suspend fun engineFitOf(handle: FitHandle): Fit = openingMutex.withLock {
        // withLock is inline, so this return leaves engineFitOf and releases the lock. Already
        // opened fits skip all the work below.
        handle.engineFit?.let { return it }
        // Keeps the order of discovery: the requested fit first, then its sources depth-first.
        val opened = LinkedHashSet<FitHandle>()
        fun addWithSources(fitHandle: FitHandle) {
            // Skips fits that are already open or already visited, which also ends cycles. For
            // example, if A has an effect by B and B one by A, B is reached from A, and the path
            // back to A stops here.
            if (fitHandle.engineFit != null || !opened.add(fitHandle)) return
            // Only effects by fits lead to more fits. An id with no handle (a deleted fit) is
            // skipped.
            with(fitHandle.lastStoredFit) { commandEffects + hostileEffects + friendlyEffects }
                .forEach { effect -> (effect as? StoredRemoteEffect.ByFit)?.let { handleById(it.fitId)?.let(::addWithSources) } }
        }
        addWithSources(handle)
        // A missing or unknown skill set id yields null here, which setSkillSet's doc gives as the
        // default skill set.
        val skillSetByHandle = opened.associateWith { fitHandle ->
            skillSets.engineSkillSetOf(fitHandle.lastStoredFit.skillSetId?.let(skillSets::handleByIdOrNull))
        }
        // Two passes, because a remote effect needs its source's engine fit. For example, opening
        // A with a command effect by B: the first pass makes and fills A and B, and the second
        // adds B's effect to A.
        fittingEngine.modify {
            for (fitHandle in opened) {
                val fit = newFit(eveData.shipType(fitHandle.shipTypeId), skillSetByHandle.getValue(fitHandle))
                // Set before filling, so the second pass and addRemoteEffects can find the engine
                // fit through handleById.
                fitHandle.engineFit = fit
                handleByEngineFit[fit] = fitHandle
                fillFit(fit, fitHandle.lastStoredFit)
            }
            for (fitHandle in opened) {
                val fit = fitHandle.engineFit!!
                addRemoteEffects(fit, fitHandle.lastStoredFit.commandEffects, this::addCommandEffect, isHostile = false)
                addRemoteEffects(fit, fitHandle.lastStoredFit.hostileEffects, this::addHostileEffect, isHostile = true)
                addRemoteEffects(fit, fitHandle.lastStoredFit.friendlyEffects, this::addFriendlyEffect, isHostile = false)
            }
        }
        // Not null: the handle was not open at the top, so it was the first entry of opened.
        handle.engineFit!!
    }

    /**
     * Modifies fits in the engine, then stores the opened fits that changed.
     */
    suspend fun <T> modifyAndSave(block: FittingEngine.ModificationScope.() -> T): T =
        fittingEngine.modify(block = block).also {
            // Only opened fits can have changed. Each is rebuilt from its engine fit on top of its
            // last stored version and written only when the two differ, so a block that changes
            // nothing stores nothing.
            for (handle in _handles.toList()) {
                val fit = handle.engineFit ?: continue
                val current = handle.lastStoredFit
                // Fields the engine fit does not hold (id, name, tags, skill set, ship type) come
                // unchanged from current.
                val updated = fit.toStoredFit(current)
                if (updated != current) replace(handle, updated)
            }
        }

    /**
     * One new fit with only a name and ship type, so its racks and lists are StoredFit's defaults.
     */
    suspend fun add(shipType: ShipType, name: String): FitHandle = addAll(listOf(StoredFit(name, shipType.itemId))).single()

    /**
     * Adds the fits (e.g. imported ones) to the repository; it gives them their ids.
     */
    suspend fun addAll(storedFits: Collection<StoredFit>): List<FitHandle> =
        storedFits.map { storedFit ->
            repo.addFit(storedFit)
            // Made after repo.addFit, which gives the fit the id that fitId reads.
            FitHandle(storedFit).also {
                _handles.add(it)
                handleByFitId[it.fitId] = it
            }
        }.also { handlesKey++ }

    /**
     * Goes through storedFitOf, so renaming a deleted fit throws before anything is stored.
     */
    suspend fun rename(handle: FitHandle, name: String) = replace(handle, storedFitOf(handle).copy(name = name))

    suspend fun setTags(handle: FitHandle, tags: List<String>) = replace(handle, storedFitOf(handle).copy(tags = tags))

    /**
     * With the id cleared, the repository gives the copy a new id. The copy is made from the
     * stored fit, not the engine fit.
     */
    suspend fun duplicate(handle: FitHandle, name: String): FitHandle =
        addAll(listOf(storedFitOf(handle).copy(name = name, id = null))).single()

    /**
     * Deletes the fits; their effects on other fits go with them.
     */
    suspend fun delete(handles: Collection<FitHandle>) {
        // Removed from the repository first, by their last stored versions.
        repo.deleteFits(handles.map { it.lastStoredFit })
        for (handle in handles) {
            handle.isDeleted = true
            // Taken out of _handles before modifyAndSave below, so the deleted fits are not
            // written back when the other fits are saved.
            _handles.remove(handle)
            handleByFitId.remove(handle.fitId)
        }
        // Only opened fits exist in the engine; the others need no removal.
        val engineFits = handles.mapNotNull { it.engineFit }
        // Through modifyAndSave, so opened fits that had remote effects by the deleted ones are
        // stored again without them.
        modifyAndSave { engineFits.forEach { remove(it) } }
        handlesKey++
    }

    /**
     * Gives the fits the skill set; null for the default one.
     */
    suspend fun setSkillSet(handles: Collection<FitHandle>, skillSetHandle: SkillSetHandle?) {
        // Resolved once and shared by all the given fits.
        val skillSet = skillSets.engineSkillSetOf(skillSetHandle)
        fittingEngine.modify {
            // Only opened fits change in the engine. Unopened ones get the skill set from their
            // stored skillSetId when engineFitOf opens them.
            handles.forEach { handle -> handle.engineFit?.let { setSkillSet(it, skillSet) } }
        }
        // One repository update per fit. A deleted handle throws here, after the engine was
        // already changed.
        handles.forEach { replace(it, storedFitOf(it).copy(skillSetId = skillSetHandle?.skillSetId)) }
    }

    private suspend fun replace(handle: FitHandle, updated: StoredFit) {
        // The repository gets both the old and the new version.
        repo.updateFit(handle.lastStoredFit, updated)
        handle.lastStoredFit = updated
        handlesKey++
    }

    /**
     * Subsystems and the tactical mode (the first ones, if the stored fit has none) come first, as
     * they give the ship its slots.
     */
    private fun FittingEngine.ModificationScope.fillFit(fit: Fit, storedFit: StoredFit) = with(storedFit) {
        // The ship type, used to pick the default subsystems and tactical mode.
        val shipType = fit.ship.type
        // With no stored subsystems, the first type of each entry for the ship is fitted. A ship
        // with no entry gets none.
        subsystemIds.map { eveData.itemType(it) as SubsystemType }
            .ifEmpty { eveData.subsystemTypeByShipType[shipType]?.values?.map { it.first() }.orEmpty() }
            .forEach { setSubsystem(fit, it) }
        (tacticalModeId?.let { eveData.itemType(it) as TacticalModeType } ?: eveData.tacticalModeTypesByShipType[shipType]?.values?.first())
            ?.let { setTacticalMode(fit, it) }
        // Recomputed here so that the slot counts given by the subsystems and tactical mode exist
        // before modules are fitted by slot index.
        recomputePropertyValues()
        // A null entry is an empty slot, so each module goes back to the index it was stored at.
        for (rack in listOf(highSlotRack, medSlotRack, lowSlotRack, rigs)) {
            rack.forEachIndexed { index, storedModule -> storedModule?.let { fitModule(fit, it, index) } }
        }
        // Each drone group is added, then set active or inactive as stored; the same holds for the
        // enabled flag of implants and boosters below.
        drones.forEach { setActive(addDroneGroup(fit, eveData.droneType(it.itemId), it.amount), it.active) }
        cargoItems.forEach { addCargoItem(fit, eveData.itemType(it.itemId), it.amount) }
        implants.forEach { setEnabled(fitImplant(fit, eveData.itemType(it.itemId) as ImplantType), it.enabled) }
        boosters.forEach { setEnabled(fitBooster(fit, eveData.itemType(it.itemId) as BoosterType), it.enabled) }
        environmentIds.forEach { addEnvironment(fit, eveData.itemType(it) as EnvironmentType) }
    }

    /**
     * Fits a stored module with its mutation, charge, state and extra attributes, in that order.
     */
    private fun FittingEngine.ModificationScope.fitModule(fit: Fit, storedModule: StoredFit.StoredModule, slotIndex: Int): Module {
        val baseType = eveData.moduleType(storedModule.itemId)
        // A mutated type is built from the mutaplasmid, name and stored attribute values. An
        // attribute id the game data lacks makes the !! throw.
        val type = storedModule.mutation?.let { mutation ->
            baseType.mutated(
                eveData.itemType(mutation.mutaplasmidId) as Mutaplasmid,
                mutation.name,
                mutation.attributeIdsAndValues.associate { (id, value) -> eveData.attributes.getOrNull(id)!! to value }
            )
        } ?: baseType
        // The charge, state and extra attributes are applied after the module is in its slot,
        // because each of them acts on the fitted module.
        return fitModule(fit, type, slotIndex).also { module ->
            storedModule.chargeId?.let { setCharge(module, eveData.chargeType(it)) }
            setState(module, storedModule.state)
            storedModule.extraAttributes.forEach { it.applyTo(module) }
        }
    }

    /**
     * Effects by fits that no longer exist are left out.
     */
    private fun FittingEngine.ModificationScope.addRemoteEffects(
        fit: Fit,
        effects: List<StoredRemoteEffect>,
        addEffectByFit: (Fit, Fit) -> RemoteEffect,
        isHostile: Boolean
    ) {
        // Effects are added in stored order within each kind.
        for (effect in effects) {
            when (effect) {
                is StoredRemoteEffect.ByFit -> handleById(effect.fitId)?.engineFit?.let { addEffectByFit(fit, it) }
                is StoredRemoteEffect.ByModule -> {
                    // addModuleEffect makes an auxiliary fit holding one module of the type. That
                    // module is replaced with the stored one at slot 0 so its charge, state,
                    // mutation and extra attributes come back.
                    val source = addModuleEffect(fit, eveData.moduleType(effect.module.itemId), isHostile).source
                    removeModule(source, source.modules.all.single())
                    fitModule(source, effect.module, 0)
                }
                is StoredRemoteEffect.ByDrones -> with(effect.drones) {
                    // The drone effect's auxiliary fit holds a single drone group, which gets its
                    // stored active flag.
                    setActive(addDroneEffect(fit, eveData.droneType(itemId), amount, isHostile).source.drones.all.single(), active)
                }
            }
        }
    }

    /**
     * The reverse of fillFit. Effects are stored in the order the engine fit lists them.
     */
    private fun Fit.toStoredFit(current: StoredFit) = current.copy(
        highSlotRack = storedRack(ModuleSlotType.HIGH),
        medSlotRack = storedRack(ModuleSlotType.MEDIUM),
        lowSlotRack = storedRack(ModuleSlotType.LOW),
        rigs = storedRack(ModuleSlotType.RIG),
        drones = drones.all.map { StoredFit.StoredDroneGroup(it.type.itemId, it.amount, it.active) },
        cargoItems = cargohold.contents.map { StoredFit.StoredCargoItem(it.type.itemId, it.amount) },
        implants = implants.fitted.map { StoredFit.StoredImplant(it.type.itemId, it.enabled) },
        boosters = boosters.fitted.map { StoredFit.StoredBooster(it.type.itemId, it.enabled) },
        subsystemIds = subsystems.map { it.type.itemId },
        tacticalModeId = tacticalMode?.type?.itemId,
        commandEffects = commandEffects.map { it.toStored() },
        hostileEffects = hostileEffects.map { it.toStored() },
        friendlyEffects = friendlyEffects.map { it.toStored() },
        environmentIds = environments.map { it.type.itemId },
    )

    /**
     * Trailing empty slots are dropped while inner ones stay: [A, null, B, null, null] is stored
     * as [A, null, B].
     */
    private fun Fit.storedRack(slotType: ModuleSlotType) =
        modules.slotsInRack(slotType).map { it?.toStored() }.dropLastWhile { it == null }

    /**
     * The mutation's values are merged with the engine's mutated values for the type; for an
     * attribute in both, the engine's value wins.
     */
    private fun Module.toStored() = StoredFit.StoredModule(
        itemId = type.itemId,
        state = state,
        chargeId = loadedCharge?.type?.itemId,
        mutation = type.mutation?.let { mutation ->
            StoredFit.StoredMutation(
                mutation.mutaplasmid.itemId,
                mutation.name,
                (mutation.valueByAttribute + fittingEngine.mutatedValues[type].orEmpty()).map { (attribute, value) -> attribute.id to value }
            )
        },
        extraAttributes = ExtraAttributes.forModule(this)
    )

    /**
     * An effect by a stored fit keeps only that fit's id. An auxiliary fit is stored by the single
     * module or drone group it holds.
     */
    private fun RemoteEffect.toStored(): StoredRemoteEffect = when {
        // Throws if the source fit is not a stored fit that was opened through engineFitOf.
        !isByAuxiliaryFit -> StoredRemoteEffect.ByFit(handleOf(source).fitId)
        // single() throws if the auxiliary fit holds more than one module.
        source.modules.all.isNotEmpty() -> StoredRemoteEffect.ByModule(source.modules.all.single().toStored())
        else -> with(source.drones.all.single()) { StoredRemoteEffect.ByDrones(StoredFit.StoredDroneGroup(type.itemId, amount, active)) }
    }
}
