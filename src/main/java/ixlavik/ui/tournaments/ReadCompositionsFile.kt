/*
 * Parses a composition file as XML against the shared EVE data.
 */
package ixlavik.ui.tournaments

import java.io.File
import ixlavik.IxlavikContext
import ixlavik.formats.loadCompositionFromXml

/**
 * The reader uses UTF-8 and is closed by use even when parsing throws.
 */
internal suspend fun readCompositionsFile(file: File) = file.reader().use { reader ->
	loadCompositionFromXml(IxlavikContext.eveData, reader)
}
