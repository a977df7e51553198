// Replacement for the game data library (eve.data): categories, groups, market groups, meta groups and races.
package eve.data

class Category internal constructor(val id: Int, val name: String, val iconId: Int?) {
    override fun toString() = name
}

/**
 * An item type group (e.g. "Projectile Weapon").
 */
class TypeGroup internal constructor(val id: Int, val name: String, val category: Category) {
    override fun toString() = name
}

internal class Categories(all: Collection<Category>) {
    private val byId = all.associateBy { it.id }

    operator fun get(id: Int): Category = byId.getValue(id)
}

/**
 * The type groups, with the ones read by name.
 */
class Groups internal constructor(all: Collection<TypeGroup>) {
    private val byId = all.associateBy { it.id }

    operator fun get(id: Int): TypeGroup = byId.getValue(id)

    val logistics = get(832)
    val armorPlate = get(329)
    val shieldExtender = get(38)
    val remoteCapacitorTransmitter = get(67)
    val ancillaryShieldBooster = get(1156)
    val warpDisruptFieldGenerator = get(899)
    val advancedPulseLaserCrystal = get(374)
    val advancedAutocannonAmmo = get(373)
}

/**
 * A node of the market group tree.
 */
class MarketGroup internal constructor(
    val id: Int,
    val name: String,
    val iconId: Int?,
    internal val parentId: Int?,
) {
    var parent: MarketGroup? = null
        internal set

    var children: List<MarketGroup> = emptyList()
        internal set

    override fun toString() = name
}

/**
 * The market group tree, with the groups read by name.
 */
class MarketGroups internal constructor(all: Collection<MarketGroup>) {
    private val byId = all.associateBy { it.id }

    init {
        for (group in all) group.parent = group.parentId?.let(byId::get)
        val childrenById = all.groupBy { it.parentId }
        for (group in all) group.children = childrenById[group.id].orEmpty()
    }

    /** The groups with no parent. */
    val rootGroups: List<MarketGroup> = all.filter { it.parent == null }

    operator fun get(id: Int): MarketGroup = byId.getValue(id)

    /** Whether [ancestor] is [group] or one of its ancestors. */
    fun isAncestorOf(ancestor: MarketGroup, group: MarketGroup): Boolean {
        var current: MarketGroup? = group
        while (current != null) {
            if (current == ancestor) return true
            current = current.parent
        }
        return false
    }

    val logistics = get(437)
    val logisticsFrigates = get(2528)
    val forceAuxiliaries = get(2271)
    val filaments = get(2456)
    val attributeEnhancers = get(2487)
}

class MetaGroup internal constructor(val id: Int, val name: String) {
    override fun toString() = name
}

class MetaGroups internal constructor(all: Collection<MetaGroup>) {
    private val byId = all.associateBy { it.id }

    operator fun get(id: Int): MetaGroup = byId.getValue(id)

    val tech1 = get(1)
    val tech2 = get(2)
    val storyline = get(3)
    val faction = get(4)
    val officer = get(5)
    val deadspace = get(6)
}

class Race internal constructor(val id: Int, val name: String) {
    override fun toString() = name
}

class Races internal constructor(all: Collection<Race>) {
    private val byId = all.associateBy { it.id }

    operator fun get(id: Int): Race = byId.getValue(id)

    val caldari = get(1)
    val minmatar = get(2)
    val amarr = get(4)
    val gallente = get(8)
    val jove = get(16)
    val pirate = get(32)
    val ore = get(128)
    val triglavian = get(135)
}
