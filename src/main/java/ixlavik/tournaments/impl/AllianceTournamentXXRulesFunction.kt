/*
 * Adapts allianceTournamentXXRules to a function from EveData to TournamentRules.
 */
package ixlavik.tournaments.impl

import eve.data.EveData
import ixlavik.tournaments.TournamentRules

private object AllianceTournamentXXRulesFunction : (EveData) -> TournamentRules {
    override fun invoke(eveData: EveData): TournamentRules = allianceTournamentXXRules(eveData)
}
