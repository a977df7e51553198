/*
 * Deletes a single composition from a tournament by passing it to deleteCompositions as a
 * one-element list.
 */
package ixlavik.ui.tournaments

import ixlavik.tournaments.Composition
import ixlavik.tournaments.Tournament

internal suspend fun deleteCompositionFromTournament(
	tournament: Tournament,
	composition: Composition
) = tournament.deleteCompositions(listOf(composition))
