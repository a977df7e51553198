// Stand-in for the game's web API client models (eve.esi.models): the answers the program reads.
package eve.esi.models

import kotlinx.serialization.Serializable

class GetStatusOk(val players: Int)

class GetCharactersCharacterIdSkillsOk(val skills: List<GetCharactersCharacterIdSkillsSkill>)

@Serializable
class GetCharactersCharacterIdSkillsSkill(val skillId: Int, val activeSkillLevel: Int)
