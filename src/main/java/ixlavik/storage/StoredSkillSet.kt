/*
 * Defines the stored form of a skill set and its binary serializer. Levels are written as pairs of
 * a skill id and a byte. Tokens are nested behind a presence flag, together with their own format
 * version. The update time is read only from version 2.
 */
package ixlavik.storage

import java.io.DataInput
import java.io.DataOutput
import ixlavik.esi.EveSsoTokens
import ixlavik.utils.StoredCollection

/**
 * A user's skill set; the tokens are those of the character it was imported from, if any.
 */
data class StoredSkillSet(
    val name: String,
    val levelBySkillId: Map<Int, Int>,
    val lastEveSsoTokens: EveSsoTokens? = null,
    val lastUpdateTime: Long? = null,
    var id: Int? = null,
) {
    /**
     * Version 1 has no last update time.
     */
    object Serializer : StoredCollection.Serializer<StoredSkillSet> {
        override val itemFormatVersion: Int = 2

        override fun readItem(input: DataInput, formatVersion: Int): StoredSkillSet = with(input) {
            val id = readInt()
            val name = readUTF()
            // Each entry is a skill id followed by a level byte.
            val levels = readList { readEveId() to readByte().toInt() }.toMap()
            // The tokens carry their own version int before them, so their layout can change
            // without changing the skill set version.
            val tokens = if (readBoolean()) EveSsoTokensSerializer.readItem(this, readInt()) else null
            StoredSkillSet(
                name = name,
                levelBySkillId = levels,
                lastEveSsoTokens = tokens,
                lastUpdateTime = if (formatVersion >= 2 && readBoolean()) readLong() else null,
                id = id
            )
        }

        override fun writeItem(output: DataOutput, item: StoredSkillSet): Unit = with(output) {
            // Writing requires an assigned id; a skill set without one throws here.
            writeInt(item.id!!)
            writeUTF(item.name)
            writeList(item.levelBySkillId.entries) { (skillId, level) ->
                writeEveId(skillId)
                writeByte(level)
            }
            writeBoolean(item.lastEveSsoTokens != null)
            item.lastEveSsoTokens?.let {
                writeInt(EveSsoTokensSerializer.itemFormatVersion)
                EveSsoTokensSerializer.writeItem(this, it)
            }
            writeBoolean(item.lastUpdateTime != null)
            item.lastUpdateTime?.let { writeLong(it) }
        }
    }
}
