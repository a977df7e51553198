// Replacement for the game data library (eve.data): the game data and its loader.
package eve.data

import eve.data.utils.ValueByEnum
import eve.data.utils.groupByEnum
import eve.data.utils.valueByEnum
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The game data: attributes, effects, groups, market groups, meta groups, races and item types.
 */
class EveData private constructor(json: JsonObject) {
    val races = Races(json.rows("races").map { Race(it.int(0), it.str(1)) })
    val metaGroups = MetaGroups(json.rows("metaGroups").map { MetaGroup(it.int(0), it.str(1)) })
    private val categories = Categories(json.rows("categories").map { Category(it.int(0), it.str(1), it.intOrNull(2)) })
    val groups = Groups(json.rows("groups").map { TypeGroup(it.int(0), it.str(2), categories[it.int(1)]) })
    val marketGroups = MarketGroups(json.rows("marketGroups").map { MarketGroup(it.int(0), it.str(2), it.intOrNull(3), it.intOrNull(1)) })
    val attributes = Attributes(
        json.rows("attributes").associate {
            it.int(0) to AttributeRow(it.int(0), it.str(1), it.strOrNull(2), it.int(3), it.int(4) != 0, it.int(5) != 0, it.double(6))
        }
    )
    val effects = Effects(
        json.rows("effects").map { row ->
            Effect(
                id = row.int(0),
                name = row.str(1),
                category = Effect.Category.entries[row.int(2)],
                isOffensive = row.int(3) and 1 != 0,
                isAssistance = row.int(3) and 2 != 0,
                modifiers = row[4].jsonArray.map { modifierRow ->
                    modifierRow as JsonArray
                    val func = AttributeModifier.Func.entries[modifierRow.int(1)]
                    AttributeModifier(
                        modifiedAttribute = attributes[modifierRow.int(2)],
                        modifyingAttribute = attributes[modifierRow.int(3)],
                        operation = AttributeModifier.Operation.byId(modifierRow.int(4)),
                        domain = AttributeModifier.Domain.entries[modifierRow.int(0)],
                        func = func,
                        groupId = modifierRow.intOrNull(5).takeIf { func == AttributeModifier.Func.LOCATION_GROUP },
                        skillTypeId = modifierRow.intOrNull(5).takeIf { func == AttributeModifier.Func.LOCATION_REQUIRED_SKILL || func == AttributeModifier.Func.OWNER_REQUIRED_SKILL },
                        perLevelOfSkillId = modifierRow.intOrNull(6),
                    )
                }
            )
        }
    )

    private val allTypes: List<EveItemType> = json.rows("types").map(::itemTypeOf)

    private val typeById = allTypes.associateBy { it.itemId }

    init {
        typeNamesById = allTypes.associate { it.itemId to it.name }
        groupNamesById = json.rows("groups").associate { it.int(0) to it.str(2) }
    }
    private val shipTypeByName = HashMap<String, ShipType>()

    val shipTypes: List<ShipType> = allTypes.filterIsInstance<ShipType>().onEach { shipTypeByName[it.name] = it }
    val moduleTypes: List<ModuleType> = allTypes.filterIsInstance<ModuleType>()
    val chargeTypes: List<ChargeType> = allTypes.filterIsInstance<ChargeType>()
    val droneTypes: List<DroneType> = allTypes.filterIsInstance<DroneType>()
    val implantTypes = ImplantTypes(allTypes.filterIsInstance<ImplantType>())
    val boosterTypes: List<BoosterType> = allTypes.filterIsInstance<BoosterType>()
    val skillTypes: List<SkillType> = allTypes.filterIsInstance<SkillType>()
    val subsystemTypes: List<SubsystemType> = allTypes.filterIsInstance<SubsystemType>()
    val tacticalModeTypes: List<TacticalModeType> = allTypes.filterIsInstance<TacticalModeType>()
    val environmentTypes: List<EnvironmentType> = allTypes.filterIsInstance<EnvironmentType>()
    val mutaplasmids: List<Mutaplasmid> = allTypes.filterIsInstance<Mutaplasmid>()

    /** The item types that can be put into a ship's cargohold. */
    val cargoItemTypes: List<EveItemType> = allTypes.filter {
        it is ChargeType || it is ModuleType || it is DroneType || it is ImplantType || it is BoosterType || it is MiscItemType
    }

    /** The item types sold on the market, by market group. */
    val itemTypesByMarketGroup: Map<MarketGroup, List<EveItemType>> =
        allTypes.filter { it.marketGroup != null }.groupBy { it.marketGroup!! }

    val tacticalModeTypesByShipType: Map<ShipType, ValueByEnum<TacticalModeType.Kind, TacticalModeType>> =
        tacticalModeTypes.groupBy { shipType(it.shipTypeId) }.mapValues { (_, modes) ->
            valueByEnum { kind -> modes.first { it.kind == kind } }
        }

    val subsystemTypeByShipType: Map<ShipType, ValueByEnum<SubsystemType.Kind, List<SubsystemType>>> =
        subsystemTypes.groupBy { shipType(it.shipTypeId) }.mapValues { (_, subsystems) -> subsystems.groupByEnum { it.kind } }

    private val chargesByGroupId: Map<Int, List<ChargeType>> = chargeTypes.groupBy { it.groupId }

    fun itemType(itemId: Int): EveItemType = typeById[itemId] ?: throw IllegalArgumentException("No item type with id $itemId")

    fun shipType(itemId: Int): ShipType = itemType(itemId) as ShipType

    fun shipTypeOrNull(itemId: Int): ShipType? = typeById[itemId] as? ShipType

    fun shipType(name: String): ShipType = shipTypeByName[name] ?: throw IllegalArgumentException("No ship type named '$name'")

    fun shipTypeOrNull(name: String): ShipType? = shipTypeByName[name]

    fun moduleType(itemId: Int): ModuleType = itemType(itemId) as ModuleType

    fun chargeType(itemId: Int): ChargeType = itemType(itemId) as ChargeType

    fun droneType(itemId: Int): DroneType = itemType(itemId) as DroneType

    fun skillType(itemId: Int): SkillType = itemType(itemId) as SkillType

    /** The charges that can be loaded into the given module type. */
    fun chargesForModule(moduleType: ModuleType): List<ChargeType> =
        moduleType.chargeGroupIds.flatMap { chargesByGroupId[it].orEmpty() }.filter(moduleType::canLoadCharge)

    /** The module types that are variations of the given type (including it), by its variation parent id. */
    fun moduleTypesByVariationParentTypeId(variationParentTypeId: Int?): List<ModuleType> =
        if (variationParentTypeId == null) emptyList()
        else moduleTypes.filter { it.itemId == variationParentTypeId || it.variationParentTypeId == variationParentTypeId }

    /** The mutaplasmids that can mutate the given item type. */
    fun mutaplasmidsMutating(itemType: EveItemType): List<Mutaplasmid> =
        mutaplasmids.filter { itemType.itemId in it.targetTypeIds }

    /** Whether the item has an effect meant for hostile targets. */
    fun isOffensive(itemType: EveItemType): Boolean = itemType.effectReferences.any { effects[it].isOffensive }

    /** Whether the item has an effect meant for friendly targets. */
    fun isAssistive(itemType: EveItemType): Boolean = itemType.effectReferences.any { effects[it].isAssistance }

    val EveItemType.isOffensive: Boolean
        @JvmName("isOffensiveProp") get() = isOffensive(this)

    val EveItemType.isAssistive: Boolean
        @JvmName("isAssistiveProp") get() = isAssistive(this)

    private fun itemTypeOf(row: JsonArray): EveItemType {
        val group = groups[row.int(1)]
        val values = row[8].jsonArray
        val base = TypeBase(
            itemId = row.int(0),
            name = row.str(2),
            group = group,
            race = row.intOrNull(3)?.let(races::get),
            marketGroup = row.intOrNull(4)?.let(marketGroups::get),
            metaGroupId = row.intOrNull(5),
            variationParentTypeId = row.intOrNull(6),
            volume = row.double(7),
            attributeValues = AttributeValues((values.indices step 2).map { AttributeValue(values.int(it), values.double(it + 1)) }),
            effectReferences = row[9].jsonArray.map { EffectRef(it.jsonPrimitive.int) },
            traits = row.getOrNull(10)?.takeIf { it != JsonNull }?.let { traitsOf(it.jsonArray) },
            description = row.getOrNull(11)?.takeIf { it != JsonNull }?.jsonPrimitive?.content,
        )
        val effectNames = base.effectReferences.map { effects[it].name }.toSet()
        return when (group.category.id) {
            6 -> ShipType(base, attributes)
            7 -> ModuleType(base, attributes, moduleSlotTypeOf(effectNames), effectNames, base.effectReferences.map { effects[it].category }.toSet())
            8 -> ChargeType(base, attributes)
            16 -> SkillType(base, attributes)
            18 -> DroneType(base, attributes)
            20 -> if (base.attributeValues.has(attributes.boosterness)) BoosterType(base, attributes) else ImplantType(base, attributes)
            32 -> SubsystemType(base, attributes)
            4 -> MaterialType(base, attributes)
            else -> when (group.id) {
                TACTICAL_MODE_GROUP_ID -> TacticalModeType(base, attributes, base.attributeValues.getDoubleValue(attributes.fitsToShipType).toInt())
                ENVIRONMENT_GROUP_ID -> EnvironmentType(base, attributes)
                MUTAPLASMID_GROUP_ID -> Mutaplasmid(
                    base, attributes,
                    targetTypeIds = row[12].jsonArray.map { it.jsonPrimitive.int }.toSet(),
                    attributeMutations = row[13].jsonArray.associate { mutationRow ->
                        mutationRow as JsonArray
                        attributes[mutationRow.int(0)] to mutationRow.double(1)..mutationRow.double(2)
                    }
                )
                else -> MiscItemType(base, attributes)
            }
        }
    }

    private fun traitsOf(rows: JsonArray): Traits {
        val bonuses = rows.map { it.jsonArray }.map { row ->
            row.int(0) to Bonus(
                value = row.getOrNull(1)?.takeIf { it != JsonNull }?.let { BonusValue(it.jsonPrimitive.double, BonusUnit.entries[row.int(2)]) },
                text = row.str(3)
            )
        }
        return Traits(
            perSkill = bonuses.filter { it.first > 0 }.groupBy({ it.first }, { it.second }),
            role = bonuses.filter { it.first == ROLE_BONUS }.map { it.second },
            misc = bonuses.filter { it.first == MISC_BONUS }.map { it.second },
        )
    }

    companion object {
        private const val ROLE_BONUS = -1
        private const val MISC_BONUS = -2
        internal const val TACTICAL_MODE_GROUP_ID = 1306
        internal const val ENVIRONMENT_GROUP_ID = 920
        internal const val MUTAPLASMID_GROUP_ID = 1964

        private fun moduleSlotTypeOf(effectNames: Set<String>) = when {
            "hiPower" in effectNames -> ModuleSlotType.HIGH
            "medPower" in effectNames -> ModuleSlotType.MEDIUM
            "rigSlot" in effectNames -> ModuleSlotType.RIG
            else -> ModuleSlotType.LOW
        }

        /**
         * Loads the standard game data, from the classpath resource "eve/data/standard.json".
         */
        fun loadStandard(): EveData {
            val text = EveData::class.java.getResourceAsStream("/eve/data/standard.json")!!.use { it.readBytes().decodeToString() }
            return EveData(Json.parseToJsonElement(text).jsonObject)
        }
    }
}

private fun JsonObject.rows(key: String): List<JsonArray> = getValue(key).jsonArray.map { it.jsonArray }
private fun JsonArray.int(index: Int) = get(index).jsonPrimitive.int
private fun JsonArray.intOrNull(index: Int) = getOrNull(index)?.takeIf { it != JsonNull }?.jsonPrimitive?.int
private fun JsonArray.double(index: Int) = get(index).jsonPrimitive.double
private fun JsonArray.str(index: Int) = get(index).jsonPrimitive.content
private fun JsonArray.strOrNull(index: Int) = getOrNull(index)?.takeIf { it != JsonNull }?.jsonPrimitive?.content
