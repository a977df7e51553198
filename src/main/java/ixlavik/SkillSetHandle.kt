/*
 * Handles for skill sets. Built-in handles give every skill one fixed level, while user handles
 * read levels from their stored skill set, which becomes null once deleted. The engine's copy is
 * kept on the handle and read or set through getEngineSkillSet and setEngineSkillSet.
 */
package ixlavik

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import eve.data.SkillType
import ixlavik.esi.EveSsoTokens
import ixlavik.fitting.SkillSet
import ixlavik.storage.StoredSkillSet

/**
 * A skill set: built into the program, or the user's own (custom, or a character's).
 */
@Stable
sealed class SkillSetHandle {
    abstract val skillSetId: Int
    abstract val name: String
    /**
     * The level the fit engine gives the skill.
     */
    abstract fun levelOfSkill(skillType: SkillType): Int

    /**
     * The engine's copy of this skill set, once one was asked for.
     */
    var engineSkillSet: SkillSet? = null

    /**
     * The sign-in tokens of a character skill set.
     */
    val ssoTokens: EveSsoTokens
        get() = (this as UserSkillSetHandle).requireStoredSkillSet().lastEveSsoTokens
            ?: error("$name is not a character skill set")
}

/**
 * A skill set with every skill at the same level.
 */
class BuiltInSkillSetHandle(
    override val skillSetId: Int,
    override val name: String,
    private val level: Int
) : SkillSetHandle() {
    override fun levelOfSkill(skillType: SkillType) = level
}

class UserSkillSetHandle(storedSkillSet: StoredSkillSet) : SkillSetHandle() {
    /**
     * Compose state, so the UI follows edits and deletion. Null once deleted, after which name and
     * levelOfSkill throw.
     */
    var storedSkillSet: StoredSkillSet? by mutableStateOf(storedSkillSet)

    /**
     * The !! requires the stored skill set to have an id already.
     */
    override val skillSetId = storedSkillSet.id!!

    override val name: String
        get() = requireStoredSkillSet().name

    fun requireStoredSkillSet() = storedSkillSet ?: error("Skill set $skillSetId has been deleted")

    /**
     * Skills the set does not list are at level 0.
     */
    override fun levelOfSkill(skillType: SkillType) = requireStoredSkillSet().levelBySkillId[skillType.itemId] ?: 0
}

object BuiltInSkillSets {
    /**
     * Built-in sets use negative ids.
     */
    val allLevel0 = BuiltInSkillSetHandle(-1, "All Skills 0", 0)
    val allLevel5 = BuiltInSkillSetHandle(-5, "All Skills V", 5)
    /**
     * Offered in this order, level V first.
     */
    val all: List<SkillSetHandle> = listOf(allLevel5, allLevel0)
    val default: SkillSetHandle = allLevel5
}

fun isBuiltInSkillSet(handle: SkillSetHandle) = handle is BuiltInSkillSetHandle

/**
 * False for built-in sets, for deleted sets and for user sets without sign-in tokens.
 */
fun isCharacterSkillSet(handle: SkillSetHandle) =
    handle is UserSkillSetHandle && handle.storedSkillSet?.lastEveSsoTokens != null

internal fun getEngineSkillSet(handle: SkillSetHandle) = handle.engineSkillSet

internal fun setEngineSkillSet(handle: SkillSetHandle, skillSet: SkillSet) {
    handle.engineSkillSet = skillSet
}
