/*
 * Defines the form in which the repository stores a fit, and its binary serializer. readItem and
 * writeItem must keep the same field order: id, name, ship, four racks, drones, cargo, implants,
 * boosters, subsystems, tactical mode, skill set, the three effect lists, environments and tags.
 * The writer always produces the version 11 layout. The reader checks formatVersion so that fields
 * older versions lack are skipped and take their defaults. Module states are written as an index
 * into a fixed list, and remote effects as a kind byte followed by their data.
 */
package ixlavik.storage

import java.io.DataInput
import java.io.DataOutput
import ixlavik.fitting.Module
import ixlavik.utils.StoredCollection

/**
 * A fit as the repository keeps it: eve ids of its items and their settings. Racks hold null for
 * empty slots. Remote effects name their source fits by id.
 */
data class StoredFit(
    val name: String,
    val shipTypeId: Int,
    val highSlotRack: List<StoredModule?> = emptyList(),
    val medSlotRack: List<StoredModule?> = emptyList(),
    val lowSlotRack: List<StoredModule?> = emptyList(),
    val rigs: List<StoredModule?> = emptyList(),
    val drones: List<StoredDroneGroup> = emptyList(),
    val cargoItems: List<StoredCargoItem> = emptyList(),
    val implants: List<StoredImplant> = emptyList(),
    val boosters: List<StoredBooster> = emptyList(),
    val subsystemIds: List<Int> = emptyList(),
    val tacticalModeId: Int? = null,
    val commandEffects: List<StoredRemoteEffect> = emptyList(),
    val hostileEffects: List<StoredRemoteEffect> = emptyList(),
    val friendlyEffects: List<StoredRemoteEffect> = emptyList(),
    val environmentIds: List<Int> = emptyList(),
    val skillSetId: Int? = null,
    val tags: List<String> = emptyList(),
    var id: Int? = null,
) {
    /**
     * Each extra attribute is written with its id, so the reader can find the matching reader for
     * it.
     */
    data class StoredModule(
        val itemId: Int,
        val state: Module.State,
        val chargeId: Int? = null,
        val mutation: StoredMutation? = null,
        val extraAttributes: List<ExtraAttribute<Module>> = emptyList(),
    )

    data class StoredMutation(
        val mutaplasmidId: Int,
        val name: String,
        val attributeIdsAndValues: List<Pair<Int, Double>>,
    )

    /**
     * amount is the number of drones in the group; active is written and read as one boolean after
     * it.
     */
    data class StoredDroneGroup(val itemId: Int, val amount: Int, val active: Boolean)

    data class StoredCargoItem(val itemId: Int, val amount: Int)

    data class StoredImplant(val itemId: Int, val enabled: Boolean = true)

    data class StoredBooster(val itemId: Int, val enabled: Boolean = true)

    /**
     * An effect on the fit: by another fit, or by a single module or drone group.
     */
    sealed interface StoredRemoteEffect {
        data class ByFit(val fitId: Int) : StoredRemoteEffect
        data class ByModule(val module: StoredModule) : StoredRemoteEffect
        data class ByDrones(val drones: StoredDroneGroup) : StoredRemoteEffect
    }

    /**
     * Each fit format version added to the one before it:
     * 2 subsystems, 3 the tactical mode, 4 extra module attributes, 5 the skill set,
     * 6 command effects, 7 hostile and friendly effects (and spoolup cycles as a double),
     * 8 module mutations, 9 implants and boosters that can be disabled,
     * 10 environments and remote effects by single modules and drones, 11 tags.
     */
    object Serializer : StoredCollection.Serializer<StoredFit> {
        /**
         * Raising this requires a guarded read in readItem for each new field, because writeItem
         * writes every field without checking a version.
         */
        override val itemFormatVersion: Int = 11

        /**
         * States are stored as their index in this list, so the order is part of the format: 0 is
         * offline and 3 is overloaded, and reordering the list would misread saved fits.
         */
        private val MODULE_STATES = listOf(Module.State.OFFLINE, Module.State.ONLINE, Module.State.ACTIVE, Module.State.OVERLOADED)

        /**
         * Kind bytes of remote effects, stored only from version 10.
         */
        private const val EFFECT_BY_FIT = 1
        private const val EFFECT_BY_MODULE = 2
        private const val EFFECT_BY_DRONES = 3

        override fun readItem(input: DataInput, formatVersion: Int): StoredFit = with(input) {
            // The id comes first, matching writeItem.
            val id = readInt()
            val name = readUTF()
            val shipTypeId = readEveId()
            // Four racks in the order high, medium, low and rigs; each slot is a presence boolean,
            // followed by the module only when it is true.
            val racks = List(4) { readList { if (readBoolean()) readModule(formatVersion) else null } }
            // The named arguments are evaluated in written order, which is the read order, so
            // skillSetId is read before the effect lists as the writer wrote it. For implants and
            // boosters below version 9, `formatVersion < 9 ||` short-circuits, so no flag is read
            // and the item counts as enabled.
            StoredFit(
                name = name,
                shipTypeId = shipTypeId,
                highSlotRack = racks[0],
                medSlotRack = racks[1],
                lowSlotRack = racks[2],
                rigs = racks[3],
                drones = readList { readDroneGroup() },
                cargoItems = readList { StoredCargoItem(readEveId(), readInt()) },
                implants = readList { StoredImplant(readEveId(), formatVersion < 9 || readBoolean()) },
                boosters = readList { StoredBooster(readEveId(), formatVersion < 9 || readBoolean()) },
                subsystemIds = if (formatVersion >= 2) readList { readEveId() } else emptyList(),
                tacticalModeId = if (formatVersion >= 3) readOptionalEveId() else null,
                skillSetId = if (formatVersion >= 5) readOptionalInt() else null,
                commandEffects = if (formatVersion >= 6) readList { readRemoteEffect(formatVersion) } else emptyList(),
                hostileEffects = if (formatVersion >= 7) readList { readRemoteEffect(formatVersion) } else emptyList(),
                friendlyEffects = if (formatVersion >= 7) readList { readRemoteEffect(formatVersion) } else emptyList(),
                environmentIds = if (formatVersion >= 10) readList { readEveId() } else emptyList(),
                tags = if (formatVersion >= 11) readList { readUTF() } else emptyList(),
                id = id
            )
        }

        override fun writeItem(output: DataOutput, item: StoredFit): Unit = with(output) {
            // Writing requires an assigned id; a fit without one throws here.
            writeInt(item.id!!)
            writeUTF(item.name)
            writeEveId(item.shipTypeId)
            // The same rack order that readItem assumes.
            for (rack in listOf(item.highSlotRack, item.medSlotRack, item.lowSlotRack, item.rigs)) {
                writeList(rack) { module ->
                    writeBoolean(module != null)
                    module?.let { writeModule(it) }
                }
            }
            writeList(item.drones) { writeDroneGroup(it) }
            writeList(item.cargoItems) {
                writeEveId(it.itemId)
                writeInt(it.amount)
            }
            writeList(item.implants) {
                writeEveId(it.itemId)
                writeBoolean(it.enabled)
            }
            writeList(item.boosters) {
                writeEveId(it.itemId)
                writeBoolean(it.enabled)
            }
            writeList(item.subsystemIds) { writeEveId(it) }
            // Tactical mode, then skill set, then the effect lists: the exact order readItem reads
            // them in.
            writeOptionalEveId(item.tacticalModeId)
            writeOptionalInt(item.skillSetId)
            // The lists are written as command, hostile, then friendly effects, and all three use
            // the current kind-byte layout.
            for (effects in listOf(item.commandEffects, item.hostileEffects, item.friendlyEffects)) {
                writeList(effects) { writeRemoteEffect(it) }
            }
            writeList(item.environmentIds) { writeEveId(it) }
            writeList(item.tags) { writeUTF(it) }
        }

        /**
         * Module layout: id, state byte, optional charge, extra attributes from version 4, then a
         * mutation flag and data from version 8. Extra attributes are read before the mutation,
         * matching the writer.
         */
        private fun DataInput.readModule(formatVersion: Int) = StoredModule(
            itemId = readEveId(),
            state = MODULE_STATES[readByte().toInt()],
            chargeId = readOptionalEveId(),
            extraAttributes = if (formatVersion >= 4) readList { ExtraAttributes.readerForModuleById(readInt())(this, formatVersion) } else emptyList(),
            mutation = if (formatVersion >= 8 && readBoolean()) {
                // Mutaplasmid id, name, then a list of attribute id and value pairs.
                StoredMutation(readEveId(), readUTF(), readList { readInt() to readDouble() })
            } else null
        )

        private fun DataOutput.writeModule(module: StoredModule) {
            writeEveId(module.itemId)
            // The state's position in MODULE_STATES, written as one byte.
            writeByte(MODULE_STATES.indexOf(module.state))
            writeOptionalEveId(module.chargeId)
            writeList(module.extraAttributes) {
                writeInt(it.id)
                it.write(this)
            }
            writeBoolean(module.mutation != null)
            module.mutation?.let { mutation ->
                writeEveId(mutation.mutaplasmidId)
                writeUTF(mutation.name)
                writeList(mutation.attributeIdsAndValues) { (attributeId, value) ->
                    writeInt(attributeId)
                    writeDouble(value)
                }
            }
        }

        /**
         * Reads item id, amount and active, in the order writeDroneGroup writes them.
         */
        private fun DataInput.readDroneGroup() = StoredDroneGroup(readEveId(), readInt(), readBoolean())

        private fun DataOutput.writeDroneGroup(drones: StoredDroneGroup) {
            writeEveId(drones.itemId)
            writeInt(drones.amount)
            writeBoolean(drones.active)
        }

        /**
         * Before version 10 every remote effect was by a fit, and no kind was stored.
         */
        private fun DataInput.readRemoteEffect(formatVersion: Int): StoredRemoteEffect =
            when (val kind = if (formatVersion >= 10) readByte().toInt() else EFFECT_BY_FIT) {
                // Source fit ids are plain ints, written by writeInt rather than as eve ids.
                EFFECT_BY_FIT -> StoredRemoteEffect.ByFit(readInt())
                EFFECT_BY_MODULE -> StoredRemoteEffect.ByModule(readModule(formatVersion))
                EFFECT_BY_DRONES -> StoredRemoteEffect.ByDrones(readDroneGroup())
                else -> throw CorruptStoredFit("Bad remote effect kind: $kind")
            }

        private fun DataOutput.writeRemoteEffect(effect: StoredRemoteEffect) {
            when (effect) {
                is StoredRemoteEffect.ByFit -> {
                    // The kind byte is always written, because the writer produces the version 11
                    // layout.
                    writeByte(EFFECT_BY_FIT)
                    writeInt(effect.fitId)
                }
                is StoredRemoteEffect.ByModule -> {
                    writeByte(EFFECT_BY_MODULE)
                    writeModule(effect.module)
                }
                is StoredRemoteEffect.ByDrones -> {
                    writeByte(EFFECT_BY_DRONES)
                    writeDroneGroup(effect.drones)
                }
            }
        }
    }
}
