/*
 * Drives the fit editor through Compose UI tests. Rows are found by test tags, the editor is
 * edited the way a user would, and the engine fit and the stored fit are both checked after each
 * step. The helpers pick and undo wrap the common interactions. Fits are made through
 * IxlavikContext.fits, so the editor, the engine and storage all share one context. The last two
 * tests check a menu item and undoRedoTogether on their own.
 */
package ixlavik.fiteditor

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.text.TextLayoutResult
import eve.data.EveData
import eve.data.ModuleSlotType
import eve.data.SubsystemType
import ixlavik.FitHandle
import ixlavik.IxlavikContext
import ixlavik.IxlavikSettings
import ixlavik.OffscreenApplicationUi
import ixlavik.TestTags.FitEditor as Tags
import ixlavik.fitting.Fit
import ixlavik.fitting.Module
import ixlavik.tournaments.impl.AllianceTournamentXX
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.fiteditor.FitEditor
import ixlavik.ui.shortName
import ixlavik.ui.widgets.MenuItem
import ixlavik.utils.UndoRedoAction
import ixlavik.utils.undoRedoTogether
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

@OptIn(ExperimentalTestApi::class)
class FitEditorTest {
    /**
     * Settings and IxlavikContext are set up per test instance, each with its own temporary
     * directory, before any fit is made.
     */
    private val eveData = EveData.loadStandard().also {
        IxlavikContext.settings = IxlavikSettings.forTest()
        runBlocking { IxlavikContext.init(it, Files.createTempDirectory("ixlavik").toFile()) }
    }
    /**
     * A getter, so it reads IxlavikContext.fits only after the initializer above has run.
     */
    private val fits get() = IxlavikContext.fits

    /**
     * Returns the stored handle named "My <ship>" together with the engine's Fit for it.
     */
    private fun newFit(shipName: String): Pair<FitHandle, Fit> = runBlocking {
        fits.add(eveData.shipType(shipName), "My $shipName").let { it to fits.engineFitOf(it) }
    }

    /** Edits the row: types [text] into its selector and picks the first suggestion. */
    private fun ComposeUiTest.pick(rowTag: String, text: String) {
        // Waits for the row to be composed, then scrolls to it and double-clicks it to open its
        // text selector.
        waitUntil(timeoutMillis = 5000) { onAllNodesWithTag(rowTag).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag(rowTag).performScrollTo().performMouseInput { doubleClick() }
        onNode(hasSetTextAction()).performTextInput(text)
        // More than one match means the typed field plus at least one suggestion, so Enter then
        // has something to pick.
        waitUntil(timeoutMillis = 5000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size > 1 }
        onNode(hasSetTextAction()).performKeyInput { pressKey(Key.Enter) }
        waitForIdle()
    }

    /**
     * Opens the actions menu and picks Undo, then waits so the reverted state is visible to the
     * assertions that follow.
     */
    private fun ComposeUiTest.undo() {
        onNodeWithTag(Tags.actionsMenu).performClick()
        onNodeWithText("Undo").performClick()
        waitForIdle()
    }

    @Test
    fun `a module fitted and a charge loaded are saved, and undone`() = runComposeUiTest {
        val (handle, fit) = newFit("Rifter")
        setContent { OffscreenApplicationUi { FitEditor(handle) } }
        pick(Tags.moduleRow(ModuleSlotType.HIGH, 0), "200mm AutoCannon I")
        val gun = fit.modules.high.single()
        // Fitting the gun may load a charge on its own, and this keeps that one so the undo step
        // can be checked. It can be null.
        val preloaded = gun.loadedCharge?.type
        assertEquals(listOf("200mm AutoCannon I" to Module.State.ACTIVE), fit.modules.all.map { it.type.name to it.state })
        assertEquals(gun.type.itemId to preloaded?.itemId, fits.storedFitOf(handle).highSlotRack.single()!!.let { it.itemId to it.chargeId })

        // Picks a "Republic" charge that differs from the preloaded one, so the pick really
        // changes the loaded charge.
        val charge = eveData.chargesForModule(gun.type).first { it != preloaded && it.name.startsWith("Republic") }
        pick(Tags.chargeRow(ModuleSlotType.HIGH, 0), charge.name)
        assertEquals(charge, gun.loadedCharge?.type)
        assertEquals(charge.itemId, fits.storedFitOf(handle).highSlotRack.single()?.chargeId)

        // Undo reverts the most recent edit first: the charge swap, then the fitting.
        undo()
        assertEquals(preloaded, fit.modules.high.single().loadedCharge?.type)
        assertEquals(preloaded?.itemId, fits.storedFitOf(handle).highSlotRack.single()?.chargeId)
        undo()
        assertTrue(fit.modules.all.isEmpty())
        assertTrue(fits.storedFitOf(handle).highSlotRack.isEmpty())
    }

    @Test
    fun `an empty slot's market tree offers the slot's modules and fits the one chosen`() = runComposeUiTest {
        val (handle, fit) = newFit("Rifter")
        setContent { OffscreenApplicationUi { FitEditor(handle) } }
        waitUntil(timeoutMillis = 5000) { onAllNodesWithTag(Tags.moduleRow(ModuleSlotType.LOW, 0)).fetchSemanticsNodes().isNotEmpty() }
        // Done by hand instead of with pick, because the empty slot's market tree is browsed by
        // clicking rather than by typing.
        onNodeWithTag(Tags.moduleRow(ModuleSlotType.LOW, 0)).performScrollTo().performMouseInput { doubleClick() }
        onNodeWithText("Ship Equipment").performClick()
        // The tree for a low slot leaves out groups of weapons, which do not fit that slot.
        onNodeWithText("Projectile Weapon").assertDoesNotExist()
        onNodeWithText("Gyrostabilizer").performScrollTo().performClick()
        onNodeWithText("Gyrostabilizer II").performClick()
        waitForIdle()
        assertEquals(listOf("Gyrostabilizer II"), fit.modules.low.map { it.type.name })
    }

    @Test
    fun `drones, an implant and cargo are added, and a subsystem switched`() = runComposeUiTest {
        val (claymore, claymoreFit) = newFit("Claymore")
        val (legion, legionFit) = newFit("Legion")
        // Changing this state makes the same FitEditor recompose for another fit.
        var shown by mutableStateOf(claymore)
        setContent { OffscreenApplicationUi { FitEditor(shown) } }
        val implant = eveData.implantTypes.first()
        pick(Tags.droneRowEmpty, "Hobgoblin I")
        pick(Tags.implantRowEmpty, implant.name)
        pick(Tags.cargoRowEmpty, "Republic Fleet EMP S")
        assertEquals(listOf("Hobgoblin I" to 5), claymoreFit.drones.all.map { it.name to it.amount })
        assertEquals(listOf(implant), claymoreFit.implants.fitted.map { it.type })
        assertEquals(listOf("Republic Fleet EMP S" to 1), claymoreFit.cargohold.contents.map { it.type.name to it.amount })
        with(fits.storedFitOf(claymore)) {
            assertEquals(claymoreFit.drones.all.map { it.type.itemId to 5 }, drones.map { it.itemId to it.amount })
            assertEquals(listOf(implant.itemId), implants.map { it.itemId })
            assertEquals(claymoreFit.cargohold.contents.map { it.type.itemId }, cargoItems.map { it.itemId })
        }

        shown = legion
        val kind = SubsystemType.Kind.DEFENSIVE
        // Chooses a defensive subsystem for the Legion other than the one fitted now, so the pick
        // is a real switch.
        val other = eveData.subsystemTypeByShipType.getValue(legionFit.ship.type)[kind].first { it != legionFit.subsystemByKind!![kind]!!.type }
        // The selector lists subsystems by their short name without the kind.
        pick(Tags.subsystemRow(kind), other.shortName(includeKind = false))
        assertEquals(other, legionFit.subsystemByKind!![kind]!!.type)
        assertTrue(other.itemId in fits.storedFitOf(legion).subsystemIds)
    }

    @Test
    fun `a hostile web lowers the fit's velocity and a command burst raises its shields`() = runComposeUiTest {
        // The Claymore is saved with an active Shield Command Burst and its charge, so it can be
        // picked below by its name, "My Claymore", as a command-effect source.
        val (_, commandFit) = newFit("Claymore")
        runBlocking {
            fits.modifyAndSave {
                val burst = fitModule(commandFit, eveData.moduleTypes.first { it.name == "Shield Command Burst I" }, 0)
                setCharge(burst, eveData.chargeTypes.first { it.name == "Shield Extension Charge" })
                setState(burst, Module.State.ACTIVE)
            }
        }
        val (handle, fit) = newFit("Rifter")
        setContent { OffscreenApplicationUi { FitEditor(handle) } }
        val velocity = fit.propulsion.maxVelocity
        pick("hostile-effect-row-empty", "Stasis Webifier I")
        // Waits for the web to reach the engine fit before comparing velocities.
        waitUntil(timeoutMillis = 5000) { fit.hostileEffects.isNotEmpty() }
        assertTrue(fit.propulsion.maxVelocity < velocity)
        assertEquals(1, fits.storedFitOf(handle).hostileEffects.size)

        val shieldHp = fit.defenses.shield.hp.doubleValue
        pick("command-effect-row-empty", "My Claymore")
        waitUntil(timeoutMillis = 5000) { fit.commandEffects.isNotEmpty() }
        assertTrue(fit.defenses.shield.hp.doubleValue > shieldHp)
        assertEquals(1, fits.storedFitOf(handle).commandEffects.size)
    }

    @Test
    fun `with tournament rules on, illegal items are named in red`() = runComposeUiTest {
        val (handle, fit) = newFit("Rifter")
        runBlocking {
            fits.modifyAndSave {
                fitModule(fit, eveData.moduleTypes.first { it.name == "Prototype Cloaking Device I" }, 0)
                setCharge(fitModule(fit, eveData.moduleTypes.first { it.name == "200mm AutoCannon I" }, 1), eveData.chargeTypes.first { it.name == "EMP S" })
                fitBooster(fit, eveData.boosterTypes.first { it.name == "Improved Blue Pill Booster" })
            }
        }
        // The tournament is set before composing, so the first frame already marks items against
        // its rules.
        IxlavikContext.settings.activeTournamentId = AllianceTournamentXX.id
        var error = Color.Unspecified
        // The error color is read from the theme during composition, to compare against later.
        setContent { OffscreenApplicationUi { error = IxlavikTheme.colors.base().error; FitEditor(handle) } }
        // Gets the color of the text node holding text through its text layout result. The
        // unmerged tree is used so the node holding that text is found. single() fails if the text
        // is on more than one node.
        fun color(text: String) = mutableListOf<TextLayoutResult>().also { results ->
            onNodeWithText(text, substring = true, useUnmergedTree = true).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(results) }
        }.single().layoutInput.style.color
        // The cloak, the EMP S charge and the booster are shown in the error color, and the
        // autocannon is not.
        assertEquals(listOf(error, error, error), listOf("Prototype Cloaking Device I", "EMP S", "Improved Blue Pill Booster").map(::color))
        assertNotEquals(error, color("200mm AutoCannon I"))
        // Clearing the tournament recomposes the editor, and waitForIdle lets that finish before
        // the color is read again.
        IxlavikContext.settings.activeTournamentId = null
        waitForIdle()
        assertNotEquals(error, color("Prototype Cloaking Device I"))
    }

    @Test
    fun `a menu item shows its current text and enabled state`() = runComposeUiTest {
        var redo by mutableStateOf(false)
        var actions = 0
        // The text and the enabled state both come from redo, so changing it recomposes the same
        // item.
        setContent { OffscreenApplicationUi { MenuItem(if (redo) "Redo" else "Undo", enabled = !redo, onCloseMenu = {}) { actions++ } } }
        onNodeWithText("Undo").performClick()
        redo = true
        // A click on the disabled item does not run the action, so the count stays at 1.
        onNodeWithText("Redo").assertIsNotEnabled().performClick()
        assertEquals(1, actions)
    }

    @Test
    fun `actions undone together are reverted last first`() = runBlocking {
        val log = mutableListOf<String>()
        fun action(name: String) = object : UndoRedoAction<Unit> {
            context(Unit) override suspend fun perform() { log += name }
            context(Unit) override suspend fun revert() { log += "-" + name }
        }
        // Reverting the combined action undoes its parts in reverse order: c, b, a.
        with(Unit) { undoRedoTogether(action("a"), action("b"), action("c")).revert() }
        assertEquals(listOf("-c", "-b", "-a"), log)
    }
}
