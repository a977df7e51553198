/*
 * Tracks built-in and user-made skill sets, saving user ones through the repository and lazily
 * creating matching fitting-engine skill sets for them. User handles sit in a Compose state list
 * plus an id map, and add and delete update both together. The default handle is Compose state,
 * and the engine's single default skill set gets its levels rewritten whenever the default changes
 * or the default user set is edited. Edits reach engine skill sets first and then storage, through
 * copy-and-replace of the stored record.
 */
package ixlavik

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList

import eve.data.SkillType
import eve.esi.models.GetCharactersCharacterIdSkillsOk

import ixlavik.esi.EveSsoTokens
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.SkillSet
import ixlavik.storage.FittingRepository
import ixlavik.storage.StoredSkillSet
import ixlavik.utils.addNotNull

class SkillSetsContext(
  private val repo: FittingRepository,
  private val fittingEngine: FittingEngine
) {
  /**
   * Reads the builtInHandles getter declared below, so it indexes BuiltInSkillSets.all by id.
   */
  private val builtInHandleById = builtInHandles.associateBy { it.skillSetId }
  
  private var _defaultSkillSetHandle by mutableStateOf<SkillSetHandle?>(null)
  private val _userHandles = repo
    .skillSets
    .sortedBy { it.id }
    .map { UserSkillSetHandle(it) }
    .toMutableStateList()
  /**
   * Built once from the loaded list, so add and delete must keep it in step with _userHandles.
   */
  private val userHandleById = _userHandles.associateBy { it.skillSetId }.toMutableMap()
  
  val builtInHandles: List<SkillSetHandle>
    get() = BuiltInSkillSets.all
  
  /**
   * A null stored handle means the built-in default is in effect.
   */
  val default: SkillSetHandle
    get() = _defaultSkillSetHandle ?: BuiltInSkillSets.default
  
  val userHandles: List<SkillSetHandle>
    get() = _userHandles
  
  /**
   * The repository gets both the old and the new record; the handle is updated only after that
   * call returns, so a throwing repository leaves the handle unchanged.
   */
  private suspend fun replaceStoredSkillSet(
    handle: UserSkillSetHandle,
    replacement: (StoredSkillSet) -> StoredSkillSet
  ) {
    val current = handle.requireStoredSkillSet()
    val updated = replacement(current)
    repo.replaceSkillSet(current, updated)
    handle.storedSkillSet = updated
  }
  
  private suspend fun add(skillSet: StoredSkillSet): SkillSetHandle {
    repo.addSkillSet(skillSet)
    return UserSkillSetHandle(skillSet).also {
      _userHandles.add(it)
      userHandleById[it.skillSetId] = it
    }
  }
  
  /**
   * The stored map covers every skill type in the engine's data, with levelOfSkill asked once per
   * type.
   */
  suspend fun add(name: String, levelOfSkill: (SkillType) -> Int): SkillSetHandle {
    val levels = fittingEngine.eveData.skillTypes.associate { skillType ->
      skillType.itemId to levelOfSkill(skillType)
    }
    
    return add(StoredSkillSet(
      name = name,
      levelBySkillId = levels
    ))
  }
  
  suspend fun add(
    ssoTokens: EveSsoTokens,
    characterSkillsInfo: GetCharactersCharacterIdSkillsOk
  ): SkillSetHandle {
    val skillLevelById = characterSkillsInfo
      .skills
      .associate { it.skillId to it.activeSkillLevel }
    
    val characterName = ssoTokens.characterName
    // Skills the character lacks are stored as level 0, so the map still holds every skill type.
    val levels = fittingEngine.eveData.skillTypes.associate { skillType ->
      skillType.itemId to (skillLevelById[skillType.itemId] ?: 0)
    }
    
    return add(StoredSkillSet(
      name = characterName,
      levelBySkillId = levels,
      lastEveSsoTokens = ssoTokens,
      lastUpdateTime = System.currentTimeMillis()
    ))
  }
  
  suspend fun setName(handle: SkillSetHandle, name: String) {
    if (isBuiltInSkillSet(handle))
      throw IllegalArgumentException("Built-in skill sets can't be renamed")
    // The cast holds because every handle that is not built-in is expected to be a
    // UserSkillSetHandle.
    replaceStoredSkillSet(handle as UserSkillSetHandle) { it.copy(name = name) }
  }
  
  suspend fun setEveSsoTokens(handle: SkillSetHandle, eveSsoTokens: EveSsoTokens) {
    if (!isCharacterSkillSet(handle))
      throw IllegalArgumentException("Only character skill sets have EVE SSO tokens")
    replaceStoredSkillSet(handle as UserSkillSetHandle) { it.copy(lastEveSsoTokens = eveSsoTokens) }
  }
  
  suspend fun delete(handle: SkillSetHandle) {
    if (isBuiltInSkillSet(handle))
      throw IllegalArgumentException("Built-in skill sets can't be deleted")
    handle as UserSkillSetHandle
    // The default falls back to the built-in one while the handle still has its levels.
    if (handle == _defaultSkillSetHandle) setDefaultSkillSet(null)
    
    handle.storedSkillSet?.let { repo.deleteSkillSets(listOf(it)) }
    val fits = IxlavikContext.fits
    // Fits pointing at this id are switched to no skill set before the handle disappears from the
    // lookups.
    val usingFits = fits.handles.filter { it.storedFit?.skillSetId == handle.skillSetId }
    fits.setSkillSet(usingFits, null)
    
    _userHandles.remove(handle)
    userHandleById.remove(handle.skillSetId)
    
    // The engine skill set, if one was ever created, is removed, and the handle's fields are
    // cleared so later use fails.
    handle.engineSkillSet?.let { fittingEngine.modify { remove(it) } }
    handle.storedSkillSet = null
    handle.engineSkillSet = null
  }
  
  /**
   * The trailing also binds only to the when branch, so setEngineSkillSet records a newly created
   * engine skill set, never one already found by getEngineSkillSet.
   */
  suspend fun engineSkillSetOf(handle: SkillSetHandle?): SkillSet =
    if (handle == null) fittingEngine.defaultSkillSet
    else getEngineSkillSet(handle) ?: when (handle) {
      is BuiltInSkillSetHandle ->
        fittingEngine.modify { newSkillSet(handle::levelOfSkill) }
      
      is UserSkillSetHandle -> {
        // A user skill type missing from the stored map gets level 0 in the engine.
        val storedSkillSet = handle.requireStoredSkillSet()
        fittingEngine.modify {
          newSkillSet { skillType -> storedSkillSet.levelBySkillId[skillType.itemId] ?: 0 }
        }
      }
    }.also { setEngineSkillSet(handle, it) }
  
  fun handleByIdOrNull(id: Int): SkillSetHandle? =
    builtInHandleById[id] ?: userHandleById[id]
  
  /**
   * Built-in ids are checked first, so a user id equal to a built-in id never resolves.
   */
  fun handleById(id: Int): SkillSetHandle =
    builtInHandleById[id] ?: userHandleById[id] ?: throw IllegalArgumentException("Unknown skill set id: $id")
  
  fun skillSetHandleOfFit(fitHandle: FitHandle): SkillSetHandle? =
    IxlavikContext.fits.storedFitOf(fitHandle).skillSetId?.let { handleById(it) }
  
  suspend fun setDefaultSkillSet(handle: SkillSetHandle?) {
    // Engine levels change before the state does, so observers never see a default handle whose
    // levels are not yet in the engine.
    setEngineDefaultSkillSetLevelsFrom(handle ?: BuiltInSkillSets.default)
    _defaultSkillSetHandle = handle
  }
  
  private suspend fun setEngineDefaultSkillSetLevelsFrom(handle: SkillSetHandle) {
    val defaultSkillSet = fittingEngine.defaultSkillSet
    fittingEngine.modify {
      fittingEngine.eveData.skillTypes.forEach { skillType ->
        setLevel(defaultSkillSet, skillType, handle.levelOfSkill(skillType))
      }
    }
  }
  
  suspend fun setSkillLevel(handle: SkillSetHandle, skillType: SkillType, level: Int) {
    setSkillLevels(handle, listOf(skillType to level))
  }
  
  suspend fun setSkillLevels(
    handle: SkillSetHandle,
    skillAndLevelList: Collection<Pair<SkillType, Int>>
  ) {
    if (handle is BuiltInSkillSetHandle)
      throw IllegalArgumentException("Built-in skill sets cannot be edited")
    handle as UserSkillSetHandle
    
    // The engine's default skill set mirrors the default handle, so it must be updated too
    val engineSkillSetsToModify = buildList {
      addNotNull(handle.engineSkillSet)
      // Editing the current default must also update the engine default, which holds a copy of its
      // levels.
      if (handle == _defaultSkillSetHandle) add(fittingEngine.defaultSkillSet)
    }
    if (engineSkillSetsToModify.isNotEmpty()) {
      fittingEngine.modify {
        engineSkillSetsToModify.forEach { engineSkillSet -> setLevels(engineSkillSet, skillAndLevelList) }
      }
    }
    
    val updateTime =
      if (isCharacterSkillSet(handle)) System.currentTimeMillis()
      else null
    val skillIdsAndLevels = skillAndLevelList.map { it.first.itemId to it.second }
    replaceStoredSkillSet(handle) {
      // Map plus pairs lets the new levels win: stored {1 to 3} plus [(1 to 5)] gives {1 to 5}.
      it.copy(levelBySkillId = it.levelBySkillId + skillIdsAndLevels, lastUpdateTime = updateTime)
    }
  }
}
