/*
 * Checks the fitting engine's rules on the shipped data: module effects applied and withdrawn,
 * per-level skill bonuses, state-dependent effects, stacking penalties, charges changing their
 * module, turret volley and dps, and the combined jam chance. Each test uses a Rifter with no
 * skills trained, so only its items move the values. modify blocks until the engine has applied a
 * change, and the values are read right after it.
 */
package ixlavik.fitting

import eve.data.DamageType
import eve.data.EveData
import eve.data.ModuleType
import kotlinx.coroutines.runBlocking
import kotlin.math.exp
import kotlin.math.pow
import kotlin.test.Test
import kotlin.test.assertEquals

/** The rules of the fitting engine, on the shipped game data. */
class FittingEngineTest {
    private val eveData = EveData.loadStandard()
    /**
     * The Unconfined dispatcher runs the engine's coroutines on the calling thread until they
     * first suspend, which ties recomputation to the blocking modify call.
     */
    private val engine = FittingEngine(eveData, dispatcher = kotlinx.coroutines.Dispatchers.Unconfined)

    private fun module(name: String): ModuleType = eveData.moduleTypes.first { it.name == name }

    private fun <T> modify(block: FittingEngine.ModificationScope.() -> T): T = runBlocking { engine.modify(block = block) }

    /** A Rifter flown with no skills trained, so only the fitted items change its values. */
    private fun rifter(): Fit = modify { newFit(eveData.shipType("Rifter"), newSkillSet { 0 }) }

    /**
     * Defaults to slot 0 and ONLINE, and returns the module.
     */
    private fun fit(fit: Fit, name: String, slot: Int = 0, state: Module.State = Module.State.ONLINE): Module =
        modify { fitModule(fit, module(name), slot).also { setState(it, state) } }

    @Test
    fun `a module changes the ship, and stops when removed`() {
        val fit = rifter()
        // The same property object is read again after each change, so its value and applied
        // effects update in place.
        val shieldHp = fit.defenses.shield.hp
        assertEquals(450.0, shieldHp.value)
        val extender = fit(fit, "Small Shield Extender I")
        assertEquals(450.0 + 375.0, shieldHp.value)
        assertEquals(listOf<EveItem<*>>(extender), shieldHp.appliedEffects.map { it.source })
        modify { removeModule(fit, extender) }
        assertEquals(450.0, shieldHp.value)
        assertEquals(emptyList(), shieldHp.appliedEffects)
    }

    @Test
    fun `skills apply per trained level`() {
        val fit = rifter()
        val skills = fit.character.skillSet
        modify { setLevel(skills, eveData.skillTypes.first { it.name == "Shield Management" }, 4) }
        // Four levels at 5% each: 450 × 1.2 = 540 HP.
        assertEquals(450.0 * (1 + 4 * 0.05), fit.defenses.shield.hp.value, 1e-9)
        modify { setLevel(skills, eveData.skillTypes.first { it.name == "Shield Management" }, 0) }
        assertEquals(450.0, fit.defenses.shield.hp.value)
    }

    @Test
    fun `effects follow the module state`() {
        val fit = rifter()
        val hardener = fit(fit, "Multispectrum Shield Hardener I", state = Module.State.OFFLINE)
        val thermal = fit.defenses.shield.resonances[DamageType.THERMAL]
        val overloadBonus = hardener.type.attributeValue(eveData.attributes.named("overloadHardeningBonus")!!)
        // Thermal resonance starts at 0.8. An active hardener multiplies it by 0.75. Overloading
        // raises the 25% by overloadHardeningBonus percent: with a bonus of 20 it becomes 30%,
        // giving 0.8 × 0.7 = 0.56.
        val expected = mapOf(
            Module.State.OFFLINE to 0.8,
            Module.State.ONLINE to 0.8,
            Module.State.ACTIVE to 0.8 * 0.75,
            Module.State.OVERLOADED to 0.8 * (1 - 0.25 * (1 + overloadBonus / 100)),
        )
        for ((state, resonance) in expected) {
            modify { setState(hardener, state) }
            assertEquals(resonance, thermal.value, 1e-9, "$state")
        }
    }

    @Test
    fun `like modules are stacking penalized, and a charge changes its module`() {
        val fit = rifter()
        val gun = fit(fit, "200mm AutoCannon I", state = Module.State.ACTIVE)
        repeat(3) { fit(fit, "Gyrostabilizer I", slot = it) }
        // Each gyro adds 7%, scaled by exp(-(n / 2.67)²) for n = 0, 1, 2, which gives factors 1,
        // 0.869 and 0.571. That makes 2.25 × 1.07 × 1.0608 × 1.0399 ≈ 2.656.
        val penalized = (0 until 3).fold(2.25) { value, n -> value * (1 + 0.07 * exp(-(n / 2.67).pow(2))) }
        assertEquals(penalized, gun.damageMultiplier!!.value, 1e-9)
        assertEquals(1200.0, gun.optimalRange!!.value)
        modify { setCharge(gun, eveData.chargeTypes.first { it.name == "EMP S" }) }
        // EMP S halves the optimal range from 1200 to 600, and removing it restores 1200.
        assertEquals(600.0, gun.optimalRange!!.value)
        modify { removeCharge(gun) }
        assertEquals(1200.0, gun.optimalRange!!.value)
    }

    @Test
    fun `dps of a turret with a damage module`() {
        val fit = rifter()
        val gun = fit(fit, "200mm AutoCannon I", state = Module.State.ACTIVE)
        fit(fit, "Gyrostabilizer I")
        modify { setCharge(gun, eveData.chargeTypes.first { it.name == "EMP S" }) }
        // 2.25 × 1.07 × 12 = 28.89 volley. The dps divides this by 2.5 × 0.925 = 2.3125, which
        // gives about 12.49.
        val volley = 2.25 * 1.07 * (9 + 2 + 1)
        assertEquals(volley, fit.firepower.weaponVolleyDamage, 1e-9)
        assertEquals(volley / (2.5 * 0.925), fit.firepower.weaponDps, 1e-9)
        modify { setState(gun, Module.State.ONLINE) }
        // An ONLINE turret that is not ACTIVE adds no dps.
        assertEquals(0.0, fit.firepower.weaponDps)
    }

    @Test
    fun `jam chance of several jammers`() {
        val fit = rifter()
        val jammers = listOf(fit(fit, "Multispectral ECM I"), fit(fit, "Multispectral ECM I", slot = 1))
        val drones = modify { addDroneGroup(fit, eveData.droneTypes.first { it.name == "Hornet EC-300" }, 2) }
        fun chance(moduleStrength: Double, droneStrength: Double) = jamChance(
            eve.data.SensorType.LADAR, 12.0, 1.0,
            jammers, { _, _ -> moduleStrength }, listOf(drones), { _, _ -> droneStrength },
        )
        // Each jammer's strength of 3 against 12 gives a 0.25 chance, so two jammers miss together
        // with 0.75 × 0.75.
        assertEquals(1 - 0.75 * 0.75, chance(3.0, 0.0), 1e-9)
        // Each of the two drones adds 1.2 / 12 = 0.1, so the joint miss chance gains two factors
        // of 0.9.
        assertEquals(1 - 0.75 * 0.75 * 0.9 * 0.9, chance(3.0, 1.2), 1e-9)
        // A strength of 20 is above 12, so the chance is capped at 1.0.
        assertEquals(1.0, chance(20.0, 0.0))
    }
}
