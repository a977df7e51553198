/*
 * Renders the item info view for an autocannon fitted on a Rifter next to a Gyrostabilizer. It
 * checks that the attributes page shows the damage modifier's base and fitted values, and that the
 * skill requirements page lists the expected skills. Setup creates the user directories, installs
 * test settings and fully initializes the app state before the fitting engine is used.
 */
package ixlavik.iteminfo

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import eve.data.EveData
import eve.data.rawAttributeValueToStringWithUnits
import ixlavik.AppState
import ixlavik.IxlavikContext
import ixlavik.IxlavikSettings
import ixlavik.OffscreenApplicationUi
import ixlavik.createUserDirs
import ixlavik.fitting.Module
import ixlavik.ui.EveItemInfo
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertNotEquals

class ItemInfoTest {
    @OptIn(ExperimentalTestApi::class)
    @Test
    fun `the attributes page of a fitted module shows its base and fitted values`() = runComposeUiTest {
        createUserDirs()
        IxlavikContext.settings = IxlavikSettings.forTest()
        val eveData = EveData.loadStandard()
        // The deferred is already completed, so initialize gets the data without waiting for a
        // load.
        runBlocking { AppState().initialize(CompletableDeferred(eveData)) }
        val gun = runBlocking {
            IxlavikContext.fittingEngine.modify {
                // The skill set's lambda returns 0 for every input.
                val fit = newFit(eveData.shipType("Rifter"), newSkillSet { 0 })
                // Both modules use slot index 0, the gyrostabilizer and the gun going into
                // different racks.
                fitModule(fit, eveData.moduleTypes.first { it.name == "Gyrostabilizer I" }, 0)
                // The modify block returns the active gun through `also`.
                fitModule(fit, eveData.moduleTypes.first { it.name == "200mm AutoCannon I" }, 0)
                    .also { setState(it, Module.State.ACTIVE) }
            }
        }
        val damage = eveData.attributes.named("damageMultiplier")!!
        // The base value is read from the item type's attribute values, the fitted one from the
        // module's computed property.
        val base = rawAttributeValueToStringWithUnits(gun.type.attributeValues.getDoubleValue(damage), damage)
        val fitted = rawAttributeValueToStringWithUnits(gun.propertyOrNull(damage)!!.doubleValue, damage)
        // The two strings must differ for the later text checks to tell base from fitted.
        assertNotEquals(base, fitted)

        setContent { OffscreenApplicationUi { EveItemInfo(gun) } }
        onNodeWithText("Attributes").performClick()
        // Typing in the page's text field narrows the attributes shown.
        onNode(hasSetTextAction()).performTextInput("Damage Modifier")
        // The label is matched exactly, including its trailing space.
        onNodeWithText("Damage Modifier ").assertExists()
        onNodeWithText(base, substring = true).assertExists()
        onNodeWithText(fitted, substring = true).assertExists()

        onNodeWithText("Skill Requirements").performClick()
        onNodeWithText("Small Projectile Turret 1").assertExists()
        // "Gunnery 1" is expected on exactly two nodes.
        onAllNodesWithText("Gunnery 1").assertCountEquals(2)
    }
}
