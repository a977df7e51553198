package ixlavik.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.ContentAlpha
import androidx.compose.material.Divider
import androidx.compose.material.LocalContentColor
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import compose.widgets.FlatButtonWithText
import compose.widgets.LazyColumnExt
import ixlavik.BuiltInSkillSets
import ixlavik.IxlavikContext
import ixlavik.SkillSetHandle
import ixlavik.esi.fetchCharacterSkills
import ixlavik.esi.refreshEveSsoTokens
import ixlavik.esi.signInWithEveSso
import ixlavik.isBuiltInSkillSet
import ixlavik.isCharacterSkillSet
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.TextField
import ixlavik.ui.fiteditor.sendCancelRetrievingSignal
import ixlavik.ui.fiteditor.showRetrievingRemoteInfoDialog
import ixlavik.ui.widgets.ActionInProgressDialog
import ixlavik.ui.widgets.CheckboxedText
import ixlavik.ui.widgets.LocalStandardDialogs
import ixlavik.ui.widgets.ProvideStandardDialogs
import ixlavik.ui.widgets.StandardDialogs
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

/**
 * The built-in, character and custom skill sets on the left; the selected one's name, whether it
 * is the default, and its skill levels (editable for custom sets) on the right.
 */
@Composable
fun SkillSetSettingsPane() = ProvideStandardDialogs {
    val skillSets = IxlavikContext.skillSets
    // User skill sets are split into character sets and custom sets by isCharacterSkillSet.
    val characterSkillSets = skillSets.userHandles.filter(::isCharacterSkillSet)
    val customSkillSets = skillSets.userHandles.filterNot(::isCharacterSkillSet)
    // The default set is selected only on the first composition of the pane.
    val selectionModel = remember {
        SkillSetSelectionModel(skillSets.builtInHandles, characterSkillSets, customSkillSets)
            .apply { select(skillSets.default) }
    }
    // Kept in step with the lists, so that the selection follows added and removed skill sets
    selectionModel.characterSkillSets = characterSkillSets
    selectionModel.customSkillSets = customSkillSets
    val selected = selectionModel.selected

    val coroutineScope = rememberCoroutineScope()
    val dialogs = LocalStandardDialogs.current
    val showRetrievingDialog = remember { mutableStateOf(false) }
    // Kept so that the retrieving dialog can cancel the running retrieval.
    var retrieval: Job? by remember { mutableStateOf(null) }
    fun retrieve(action: suspend () -> Unit) {
        retrieval = coroutineScope.launchRetrieving(showRetrievingDialog, dialogs, action)
    }

    Row(Modifier.fillMaxHeight()) {
        Column(Modifier.width(300.dp).fillMaxHeight()) {
            LazyColumnExt(Modifier.weight(1f), selectionModel) {
                skillSetsSection("Built-in", skillSets.builtInHandles, skillSets.default)
                skillSetsSection("Characters", characterSkillSets, skillSets.default)
                skillSetsSection("Custom", customSkillSets, skillSets.default)
            }
            Row(Modifier.padding(IxlavikTheme.spacing.xxsmall)) {
                FlatButtonWithText("Add") {
                    coroutineScope.launch {
                        // The new set copies the levels of the selected set, or of the default set
                        // when nothing is selected.
                        skillSets.add("New Skill Set", (selected ?: skillSets.default)::levelOfSkill)
                    }
                }
                FlatButtonWithText("Add Character") {
                    // Signs in, then fetches the character's skills, all under the retrieving
                    // dialog.
                    retrieve { signInWithEveSso().let { skillSets.add(it, fetchCharacterSkills(it)) } }
                }
                // Enabled only with a non-built-in selection, which the !! below relies on.
                FlatButtonWithText("Delete", enabled = selected != null && !isBuiltInSkillSet(selected)) {
                    val handle = selected!!
                    // The handle is captured before the dialog opens, so confirming deletes the
                    // set named in the message even if the selection has moved on.
                    dialogs.showConfirmDialog("Delete the skill set \"${handle.name}\"?", "Delete") {
                        coroutineScope.launch {
                            // The default moves to the built-in default before deleting, so the
                            // default never refers to a deleted set.
                            if (skillSets.default == handle) setDefaultSkillSet(BuiltInSkillSets.default)
                            skillSets.delete(handle)
                        }
                    }
                }
            }
        }
        Divider(Modifier.fillMaxHeight().width(1.dp))
        selected?.let { handle ->
            SkillSetEditor(handle, onUpdateCharacter = { retrieve { updateCharacterSkillSet(handle) } })
        }
    }

    if (showRetrievingDialog.value) {
        // Dismissing the dialog cancels the retrieval job.
        ActionInProgressDialog("Retrieving skills from the game server") { retrieval?.cancel() }
    }
}

private fun LazyListScope.skillSetsSection(title: String, handles: List<SkillSetHandle>, default: SkillSetHandle) {
    item {
        Text(title, Modifier.padding(IxlavikTheme.spacing.small), style = IxlavikTheme.textStyles.smallHeading)
    }
    items(handles) { handle ->
        Row(
            Modifier.fillMaxWidth().padding(horizontal = IxlavikTheme.spacing.larger, vertical = IxlavikTheme.spacing.xxsmall),
            horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xsmall),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(handle.name)
            // Marks the default set in whichever section it appears.
            if (handle == default) Icons.DefaultSkillSet()
        }
    }
}

@Composable
private fun SkillSetEditor(handle: SkillSetHandle, onUpdateCharacter: () -> Unit) {
    val skillSets = IxlavikContext.skillSets
    val coroutineScope = rememberCoroutineScope()
    val isCharacter = isCharacterSkillSet(handle)
    val editable = !isBuiltInSkillSet(handle) && !isCharacter
    // Skills are sorted by group name, then by name. groupBy keeps first-seen order, so the groups
    // also come out sorted. Computed once per editor.
    val skillsByGroup = remember {
        IxlavikContext.eveData.skillTypes.sortedWith(compareBy({ it.group.name }, { it.name })).groupBy { it.group }
    }
    Column(
        Modifier.padding(IxlavikTheme.spacing.edgeMargins),
        verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.medium),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.medium), verticalAlignment = Alignment.CenterVertically) {
            if (isBuiltInSkillSet(handle))
                Text(handle.name, style = IxlavikTheme.textStyles.mediumHeading)
            else
                SkillSetNameField(handle, Modifier.weight(1f))
            // Only character sets can be refreshed from the game server.
            if (isCharacter) FlatButtonWithText("Update Skills", onClick = onUpdateCharacter)
        }
        CheckboxedText(
            "Default skill set",
            skillSets.default == handle,
            { if (it) coroutineScope.launch { setDefaultSkillSet(handle) } },
        )
        LazyColumnExt(Modifier.weight(1f).padding(end = IxlavikTheme.spacing.larger)) {
            for ((group, skills) in skillsByGroup) {
                item { Text(group.name, style = IxlavikTheme.textStyles.smallHeading) }
                items(skills) { skill ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(skill.name, Modifier.weight(1f))
                        val level = handle.levelOfSkill(skill)
                        // Levels 0 to 5 are all shown. Clicks only take effect for editable
                        // (custom) sets.
                        for (newLevel in 0..5) {
                            Text(
                                "$newLevel",
                                Modifier
                                    .clickable(editable) { coroutineScope.launch { skillSets.setSkillLevel(handle, skill, newLevel) } }
                                    .padding(horizontal = IxlavikTheme.spacing.small),
                                color = if (newLevel == level) IxlavikTheme.colors.base().primary
                                    else LocalContentColor.current.copy(alpha = ContentAlpha.disabled),
                                fontWeight = if (newLevel == level) FontWeight.Bold else null,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Renames the skill set as its name is edited; the renames are written one after another.
 */
@Composable
private fun SkillSetNameField(handle: SkillSetHandle, modifier: Modifier) {
    // Reset when another set is shown, so a name being typed never carries over to it.
    var name by remember(handle) { mutableStateOf(handle.name) }
    LaunchedEffect(handle) {
        // drop(1) skips the initial name, so merely showing a set never renames it. collect runs
        // one rename at a time.
        snapshotFlow { name }.drop(1).collect { IxlavikContext.skillSets.setName(handle, it) }
    }
    IxlavikTheme.TextField(name, { name = it }, modifier, label = { Text("Name") }, singleLine = true)
}

/**
 * Sets the default in the skill sets and persists its id in the settings.
 */
private suspend fun setDefaultSkillSet(handle: SkillSetHandle) {
    IxlavikContext.skillSets.setDefaultSkillSet(handle)
    IxlavikContext.settings.defaultSkillSetId = handle.skillSetId
}

/**
 * Sets the character's skill set to its current skills, refreshing its sign-in tokens first if they
 * have expired.
 */
private suspend fun updateCharacterSkillSet(handle: SkillSetHandle) {
    val skillSets = IxlavikContext.skillSets
    var tokens = handle.ssoTokens
    // Tokens expire at or before now. The refreshed tokens are stored before the fetch, so later
    // updates reuse them.
    if (tokens.expirationUtcMillis <= System.currentTimeMillis()) {
        tokens = refreshEveSsoTokens(tokens).value
        skillSets.setEveSsoTokens(handle, tokens)
    }
    // Skill levels by skill id, for looking up each skill type below.
    val levelById = fetchCharacterSkills(tokens).skills.associate { it.skillId to it.activeSkillLevel }
    // Every skill type gets a level; skills missing from the response are set to 0.
    skillSets.setSkillLevels(handle, IxlavikContext.eveData.skillTypes.map { it to (levelById[it.itemId] ?: 0) })
}

/**
 * Runs [action], which asks the game's server, with the retrieving dialog shown while it takes
 * long; a failure is shown in an error dialog.
 */
private fun CoroutineScope.launchRetrieving(
    showDialog: MutableState<Boolean>,
    dialogs: StandardDialogs,
    action: suspend () -> Unit,
) = launch {
    // Conflated, because a single pending cancel signal is enough to close the dialog.
    val cancelChannel = Channel<Unit>(Channel.CONFLATED)
    launch { showRetrievingRemoteInfoDialog(cancelChannel, showDialog) }
    try {
        action()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        dialogs.showErrorDialog("Retrieving from the game server failed:\n${e.message}")
    } finally {
        // Runs on success, failure and cancellation alike, so the retrieving dialog always closes.
        sendCancelRetrievingSignal(cancelChannel)
    }
}
