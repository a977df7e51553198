/*
 * Tests three things: the appearance pane saves and applies a colour theme and UI scale, a custom
 * skill set's level change reaches a fit's stats, and SkillSetSelectionModel keeps its selection
 * as the skill set lists change. The first two tests put fresh test settings on the global
 * IxlavikContext. The second also initialises that context on a temporary directory and closes it
 * at the end.
 */
package ixlavik.settings

import androidx.compose.material.MaterialTheme
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import eve.data.EveData
import ixlavik.BuiltInSkillSetHandle
import ixlavik.BuiltInSkillSets
import ixlavik.ColorThemeStyle
import ixlavik.IxlavikContext
import ixlavik.IxlavikSettings
import ixlavik.OffscreenApplicationUi
import ixlavik.ProvideWindowCompositionLocals
import ixlavik.ui.settings.AppearanceSettingsPane
import ixlavik.ui.settings.SkillSetSelectionModel
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

class SettingsTest {
    @OptIn(ExperimentalTestApi::class)
    @Test
    fun `the colour theme and UI scale chosen in the appearance pane are saved and used`() = runComposeUiTest {
        IxlavikContext.settings = IxlavikSettings.forTest()
        // These locals are written from inside the composition on each recomposition, so after
        // Apply they hold the theme and density then in use.
        var isLight = true
        var density = 0f
        setContent {
            OffscreenApplicationUi {
                isLight = MaterialTheme.colors.isLight
                // Density is read inside ProvideWindowCompositionLocals so that it sees the scaled
                // density that block provides.
                ProvideWindowCompositionLocals { density = LocalDensity.current.density }
                AppearanceSettingsPane()
            }
        }
        // Baseline density, taken before any scale is applied.
        val unscaledDensity = density
        // The theme choice shows the current style, System Style, until Dark is picked from it.
        onNodeWithText("System Style").performClick()
        onNodeWithText("Dark").performClick()
        // A scale of 1.5 is stored as the percentage 150.
        onNode(hasSetTextAction() and hasText("Scale")).performTextReplacement("1.5")
        onNodeWithText("Apply").performClick()
        waitForIdle()
        assertEquals(ColorThemeStyle.Dark, IxlavikContext.settings.colorThemeStyle)
        assertEquals(false, isLight)
        assertEquals(150, IxlavikContext.settings.uiScaleFactorPct)
        assertEquals(unscaledDensity * 1.5f, density)
    }

    @Test
    fun `a custom skill set's level change reaches the fits using it`() = runBlocking {
        IxlavikContext.settings = IxlavikSettings.forTest()
        IxlavikContext.init(EveData.loadStandard(), Files.createTempDirectory("ixlavik").toFile())
        val (eveData, fits, skillSets) = Triple(IxlavikContext.eveData, IxlavikContext.fits, IxlavikContext.skillSets)
        val shieldManagement = eveData.skillTypes.first { it.name == "Shield Management" }
        val skillSet = skillSets.add("Custom") { 0 }
        val fitHandle = fits.add(eveData.shipType("Rifter"), "Fit")
        fits.setSkillSet(listOf(fitHandle), skillSet)
        // shieldHp is kept and read again after the level change, so it is expected to follow the
        // skill set without fetching the fit again.
        val shieldHp = fits.engineFitOf(fitHandle).defenses.shield.hp
        assertEquals(450.0, shieldHp.value)
        skillSets.setSkillLevel(skillSet, shieldManagement, 4)
        // Shield Management at level 4 gives 450 * 1.2 = 540; the built-in default further down
        // gives 450 * 1.25 = 562.5.
        assertEquals(450.0 * 1.2, shieldHp.value, 1e-9)

        // Deleting the default skill set makes the built-in one the default of its fits again
        skillSets.setDefaultSkillSet(skillSet)
        // The deleted set is the default one, so the built-in default must take its place.
        skillSets.delete(skillSet)
        assertEquals(BuiltInSkillSets.default, skillSets.default)
        assertEquals(450.0 * 1.25, fits.engineFitOf(fitHandle).defenses.shield.hp.value, 1e-9)
        IxlavikContext.close()
    }

    @Test
    fun `the skill set selection stays on its skill set as others go`() {
        // Four handles with ids 1 to 4 and names "1" to "4".
        val (a, b, c, d) = (1..4).map { BuiltInSkillSetHandle(it, "$it", 0) }
        val model = SkillSetSelectionModel(BuiltInSkillSets.all, listOf(a), listOf(b, c, d))
        model.select(d)
        model.customSkillSets = listOf(c, d)
        model.characterSkillSets = emptyList()
        // d stays selected while b leaves one list and a leaves the other.
        assertEquals(d, model.selected)
        model.customSkillSets = listOf(c)
        // Once d itself is gone, the selection moves to c.
        assertEquals(c, model.selected)
    }
}
