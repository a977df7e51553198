package ixlavik.ui.tournaments

import androidx.compose.runtime.State
import ixlavik.FitHandle
import ixlavik.FitsContext
import ixlavik.fitting.Fit
import ixlavik.tournaments.Composition

/**
 * The state is read once. Order follows the list, and a repeated ship keeps its first position but
 * the last fit.
 */
internal suspend fun fitByShip(
	fits: FitsContext,
	shipsWithFitHandles: State<List<Pair<Composition.Ship, FitHandle>>>
): Map<Composition.Ship, Fit> = buildMap {
	// Maps each ship whose fit is not deleted to its engine fit
	shipsWithFitHandles.value.forEach { (ship, fitHandle) ->
		if (fitHandle.isDeleted) return@forEach
		put(ship, fits.engineFitOf(fitHandle))
	}
}
