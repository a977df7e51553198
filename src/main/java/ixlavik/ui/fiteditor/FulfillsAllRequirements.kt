package ixlavik.ui.fiteditor

import eve.data.EveItemType
import ixlavik.fitting.SkillSet

/**
 * Whether the skill set has every skill the item type requires, at its required level.
 */
internal fun fulfillsAllRequirements(skillSet: SkillSet, itemType: EveItemType): Boolean =
    itemType.requiredSkills.all { skillSet.levelOf(it.skillId) >= it.level }
