package ixlavik.fitting

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import eve.data.ModuleSlot
import eve.data.ModuleSlotType
import eve.data.ShipType
import eve.data.bandwidthUsed
import eve.data.SkillType
import eve.data.SubsystemType
import eve.data.utils.ValueByEnum
import eve.data.utils.valueByEnum

/**
 * A fit: a ship with its modules, drones, implants, boosters, cargo, subsystems and tactical mode,
 * the pilot's skills, and the effects of other fits and of the environment on it. Change it only
 * through [FittingEngine.modify]; its values follow every change.
 */
class Fit internal constructor(
    internal val engine: FittingEngine,
    shipType: ShipType,
    skillSet: SkillSet,
    /** Whether the fit only carries a module or drones that affect another fit. */
    internal val isAuxiliary: Boolean = false,
) {
    internal val attributes get() = engine.eveData.attributes

    /**
     * The ship must be created before drones and cargohold, whose resources read its properties
     * when constructed.
     */
    val ship = Ship(this, shipType)
    val character = Character(skillSet)
    val modules = Modules()
    val drones = Drones()
    val implants = Implants()
    val boosters = Boosters()
    val cargohold = Cargohold()

    internal val subsystemList = mutableStateListOf<Subsystem>()
    internal val environmentList = mutableStateListOf<Environment>()
    internal val remoteEffects = mutableStateListOf<RemoteEffect>()

    val subsystems: List<Subsystem> get() = subsystemList

    /** The fitted subsystem of each kind, or null if the ship doesn't use subsystems. */
    val subsystemByKind: ValueByEnum<SubsystemType.Kind, Subsystem?>?
        get() = if (!ship.type.usesSubsystems) null else valueByEnum { kind -> subsystemList.firstOrNull { it.type.kind == kind } }

    /** The subsystem of each kind, or null unless the ship has one of every kind. */
    val requiredSubsystemByKind: ValueByEnum<SubsystemType.Kind, Subsystem>?
        get() = subsystemByKind?.takeIf { byKind -> byKind.values.all { it != null } }?.let { byKind -> valueByEnum { byKind[it]!! } }

    var tacticalMode: TacticalMode? by mutableStateOf(null)
        internal set

    val environments: List<Environment> get() = environmentList

    val commandEffects: List<RemoteEffect> get() = remoteEffects.filter { it.kind == RemoteEffect.Kind.COMMAND }
    val hostileEffects: List<RemoteEffect> get() = remoteEffects.filter { it.kind == RemoteEffect.Kind.HOSTILE }
    val friendlyEffects: List<RemoteEffect> get() = remoteEffects.filter { it.kind == RemoteEffect.Kind.FRIENDLY }

    /** The strongest command burst bonuses on this fit. */
    val warfareBuffs = WarfareBuffs(this)

    /** Changes whenever the fit is modified. */
    var changeKey: Int by mutableIntStateOf(0)
        internal set

    val fitting = Fitting(this)
    val defenses = Defenses(ship, this)
    val firepower = Firepower(this)
    val capacitor = Capacitor(this)
    val propulsion = Propulsion(this)
    val targeting = Targeting(this)
    val electronicWarfare = ElectronicWarfare(this)
    val remoteRepairs = RemoteRepairs(this)

    /** Every item of the fit whose properties the engine computes. */
    internal val items: List<EveItem<*>>
        get() = buildList {
            // Cargo items and skills are left out; each charge follows its module.
            add(ship)
            for (module in modules.all) {
                add(module)
                module.loadedCharge?.let(::add)
            }
            addAll(drones.all)
            addAll(implants.fitted)
            addAll(boosters.fitted)
            addAll(subsystemList)
            tacticalMode?.let(::add)
            addAll(environmentList)
        }

    inner class Modules internal constructor() {
        /**
         * A rack may be shorter than the ship's slot count. Missing tail slots and nulls are both
         * empty slots.
         */
        internal val racks = ModuleSlotType.entries.associateWith { mutableStateListOf<Module?>() }

        /** The slots of the rack, empty ones as null. */
        fun slotsInRack(slotType: ModuleSlotType): List<Module?> {
            val rack = racks.getValue(slotType)
            // Modules past the ship's slot count stay visible. With 3 slots and modules at indexes
            // 0 and 4, this gives 5 entries, with indexes 1–3 null.
            val size = maxOf(ship.slotCount(slotType), rack.indexOfLast { it != null } + 1)
            return List(size) { rack.getOrNull(it) }
        }

        fun inRack(slotType: ModuleSlotType): List<Module> = racks.getValue(slotType).filterNotNull()

        /**
         * Slot indexes beyond the rack read as empty.
         */
        fun inSlot(slot: ModuleSlot): Module? = racks.getValue(slot.type).getOrNull(slot.index)

        /**
         * In ModuleSlotType order, each rack by slot index.
         */
        val all: List<Module> get() = ModuleSlotType.entries.flatMap(::inRack)
        val high: List<Module> get() = inRack(ModuleSlotType.HIGH)
        val medium: List<Module> get() = inRack(ModuleSlotType.MEDIUM)
        val low: List<Module> get() = inRack(ModuleSlotType.LOW)
        val rigs: List<Module> get() = inRack(ModuleSlotType.RIG)
    }

    inner class Drones internal constructor() {
        internal val list = mutableStateListOf<DroneGroup>()

        val all: List<DroneGroup> get() = list
        val active: List<DroneGroup> get() = list.filter { it.active }

        /**
         * Bandwidth counts only active drone groups, while capacity counts every drone carried.
         */
        val bandwidth = ItemResource(ship.property(attributes.droneBandwidth)) {
            active.sumOf { it.type.bandwidthUsed * it.amount }
        }
        val capacity = ItemResource(ship.property(attributes.droneCapacity)) {
            list.sumOf { it.type.volume * it.amount }
        }

        /** The number of drones that can be active at once, and how many are. */
        val activeCount = ResourceUse({ ship.property(attributes.maxActiveDrones).doubleValue }) {
            active.sumOf { it.amount }.toDouble()
        }

        val controlRange: AttributeProperty<Double> get() = ship.property(attributes.droneControlDistance)

        /**
         * Ships with zero drone capacity can't carry drones.
         */
        val canFitDrones: Boolean get() = capacity.total > 0.0
    }

    inner class Implants internal constructor() {
        internal val list = mutableStateListOf<Implant>()
        val fitted: List<Implant> get() = list
    }

    inner class Boosters internal constructor() {
        internal val list = mutableStateListOf<Booster>()
        val fitted: List<Booster> get() = list
    }

    inner class Cargohold internal constructor() {
        internal val list = mutableStateListOf<CargoItem>()
        val contents: List<CargoItem> get() = list
        val capacity = ItemResource(ship.property(attributes.capacity)) { list.sumOf { it.volume } }
    }

    override fun toString() = "Fit(${ship.type.name})"
}

/** The pilot of a fit. */
class Character internal constructor(skillSet: SkillSet) {
    var skillSet: SkillSet by mutableStateOf(skillSet)
        internal set
}

/** A set of skill levels, shared by the fits that use it. */
class SkillSet internal constructor(engine: FittingEngine, levelOfSkill: (SkillType) -> Int) {
    /**
     * Each skill keeps the level given here until setLevels changes it.
     */
    val skills: List<Skill> = engine.eveData.skillTypes.map { Skill(this, it, levelOfSkill(it), engine.eveData.attributes) }

    private val skillById = skills.associateBy { it.type.itemId }

    /**
     * Throws NoSuchElementException for a skill type not among the data's skill types.
     */
    internal fun skill(skillType: SkillType): Skill = skillById.getValue(skillType.itemId)

    fun levelOf(skillType: SkillType): Int = skill(skillType).level

    /**
     * Unknown skill ids count as level 0.
     */
    fun levelOf(skillId: Int): Int = skillById[skillId]?.level ?: 0
}

/**
 * The effect of another fit ([source]) on a fit: its command bursts, or its hostile or friendly
 * modules and drones. Effects of a single module or drone group come from an auxiliary fit.
 */
class RemoteEffect internal constructor(val target: Fit, val source: Fit, internal val kind: Kind) {
    internal enum class Kind { COMMAND, HOSTILE, FRIENDLY }

    val isByAuxiliaryFit: Boolean get() = source.isAuxiliary

    /** The source's modules that affect the target. */
    val affectingModules: List<Module>
        get() = source.modules.all.filter { affects(it) }

    /** The source's drone groups that affect the target. */
    val affectingDrones: List<DroneGroup>
        get() = if (kind == Kind.COMMAND) emptyList() else source.drones.all.filter { affects(it) }

    /**
     * Command effects come only from modules with a buff duration; drones never give them.
     */
    private fun affects(item: ModuleOrDrone<*>): Boolean = with(source.engine.eveData) {
        when (kind) {
            Kind.COMMAND -> item is Module && item.type.hasAttribute(attributes.buffDuration)
            Kind.HOSTILE -> isOffensive(item.type)
            Kind.FRIENDLY -> isAssistive(item.type)
        }
    }
}
