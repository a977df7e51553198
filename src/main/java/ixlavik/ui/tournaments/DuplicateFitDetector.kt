/*
 * Creates a duplicate-fit detector built from the fits held by IxlavikContext.
 */
package ixlavik.ui.tournaments

import ixlavik.IxlavikContext
import ixlavik.storage.DuplicateFitDetector
import ixlavik.storage.createDuplicateFitDetector

internal suspend fun duplicateFitDetector(): DuplicateFitDetector = createDuplicateFitDetector(IxlavikContext.fits)
