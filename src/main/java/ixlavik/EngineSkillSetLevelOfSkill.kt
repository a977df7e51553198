/*
 * Wraps a BuiltInSkillSetHandle as a function that asks the handle for each skill type's level.
 */
package ixlavik

import eve.data.SkillType

private class EngineSkillSetLevelOfSkill(
    private val handle: BuiltInSkillSetHandle,
): (SkillType) -> Int {
    override fun invoke(skillType: SkillType): Int {
        return handle.levelOfSkill(skillType)
    }
}
