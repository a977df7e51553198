/*
 * Writes EveSsoTokens as a fixed sequence of fields and reads them back, so reads must follow the
 * same order as writes.
 */
package ixlavik.storage

import java.io.DataInput
import java.io.DataOutput
import ixlavik.esi.EveSsoTokens
import ixlavik.utils.StoredCollection

object EveSsoTokensSerializer : StoredCollection.Serializer<EveSsoTokens> {
    override val itemFormatVersion: Int = 2

    override fun readItem(input: DataInput, formatVersion: Int): EveSsoTokens {
        return EveSsoTokens(
            accessToken = input.readUTF(),
            expirationUtcMillis = input.readLong(),
            refreshToken = input.readUTF(),
            lastRefreshedUtcMillis = if (formatVersion >= 2) input.readLong() else 0
        )
    }

    override fun writeItem(output: DataOutput, item: EveSsoTokens) {
        output.writeUTF(item.accessToken)
        output.writeLong(item.expirationUtcMillis)
        output.writeUTF(item.refreshToken)
        output.writeLong(item.lastRefreshedUtcMillis)
    }
}
