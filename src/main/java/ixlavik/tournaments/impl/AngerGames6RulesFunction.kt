/*
 * Wraps angerGames6Rules as a function from EveData to TournamentRules.
 */
package ixlavik.tournaments.impl

import eve.data.EveData
import ixlavik.tournaments.TournamentRules

private object AngerGames6RulesFunction : (EveData) -> TournamentRules {
    override fun invoke(eveData: EveData): TournamentRules = angerGames6Rules(eveData)
}
