/*
 * Checks the fitting formulas against closed-form values that each test computes from the same
 * inputs: resist factor, capacitor stability, lock time, velocity over time and weapon
 * effectiveness over distance. A change to a formula therefore shows up as a mismatch against an
 * independently derived number, not only as a changed constant.
 */
package ixlavik.fitting

import kotlin.math.asinh
import kotlin.math.ln
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

/** The game's formulas that the derived values rest on. */
class FormulasTest {
    @Test
    fun `effective hitpoints from hitpoints and resonances`() {
        // The factor is the reciprocal of the resonance. The next check puts 450 HP at the average
        // resonance (1.0 + 0.8 + 0.6 + 0.5) / 4 = 0.725, which gives about 620.7 EHP.
        assertEquals(2.0, resistFactor(0.5))
        val resonances = listOf(1.0, 0.8, 0.6, 0.5)
        assertEquals(450.0 / resonances.average(), 450.0 * resistFactor(resonances.average()), 1e-9)
    }

    @Test
    fun `capacitor stable or lasting`() {
        // With no drain the capacitor never falls, so its lowest relative level is the full 1.0.
        assertEquals(1.0, assertIs<CapacitorStability.Stable>(capacitorStability(250.0, 140.0, 0.0)).minCapacityRelative)
        // 2 GJ/s is under the peak recharge (2.5 * 250 / 140 = 4.46 GJ/s): sqrt(level) solves s - s^2 = drain / capacity * rechargeTime / 10
        val k = 2.0 / 250 * 140 / 10
        // This is the larger root of s^2 - s + k = 0: s = (1 + sqrt(0.552)) / 2 ≈ 0.8715, so the
        // expected lowest level s^2 is about 0.7595.
        val s = (1 + kotlin.math.sqrt(1 - 4 * k)) / 2
        assertEquals(s * s, assertIs<CapacitorStability.Stable>(capacitorStability(250.0, 140.0, 2.0)).minCapacityRelative, 1e-9)
        // Over the peak, it lasts longer than with no recharge, shorter than with peak recharge all the time
        val time = assertIs<CapacitorStability.Unstable>(capacitorStability(250.0, 140.0, 10.0)).timeUntilDepleted
        // The bounds come to 250 / 10 = 25 s with no recharge and 250 / (10 - 4.464) ≈ 45.2 s with
        // peak recharge throughout.
        assertTrue(time > 250.0 / 10 && time < 250.0 / (10 - 2.5 * 250 / 140), "$time")
    }

    @Test
    fun `lock time`() {
        // asinh(35) ≈ 4.249, so the expected lock time is 40000 / (660 * 18.05) ≈ 3.36 s.
        assertEquals(40000 / (660 * asinh(35.0) * asinh(35.0)), lockTime(660.0, 35.0), 1e-9)
        // A larger signature radius gives a larger asinh term and so a shorter lock.
        assertTrue(lockTime(660.0, 400.0) < lockTime(660.0, 35.0))
    }

    @Test
    fun `velocity over time`() {
        val (mass, agility) = 1_067_000.0 to 3.2
        val halfTime = timeToFractionOfMaxVelocity(mass, agility, 0.5)
        // The half-max time is ln 2 times the time constant mass * agility / 1e6 = 3.414 s, about
        // 2.37 s.
        assertEquals(ln(2.0) * mass * agility / 1e6, halfTime, 1e-9)
        assertEquals(0.0, velocity(365.0, mass, agility, 0.0))
        assertEquals(365.0 / 2, velocity(365.0, mass, agility, halfTime), 1e-9)
        // 1000 s is far past the 3.414 s time constant, so the velocity equals the maximum to
        // within 1e-9.
        assertEquals(365.0, velocity(365.0, mass, agility, 1000.0), 1e-9)
    }

    @Test
    fun `effectiveness at optimal and in falloff`() {
        assertEquals(1.0, effectivenessAtDistance(5000.0, 5000.0, 2000.0))
        // The cases fit 0.5 raised to ((distance - optimal) / falloff)^2: one falloff out gives
        // 0.5^1, two falloffs out give 0.5^4 = 0.0625.
        assertEquals(0.5, effectivenessAtDistance(7000.0, 5000.0, 2000.0), 1e-9)
        assertEquals(0.0625, effectivenessAtDistance(9000.0, 5000.0, 2000.0), 1e-9)
        // With zero falloff, even 1 m past optimal gives zero effectiveness.
        assertEquals(0.0, effectivenessAtDistance(5001.0, 5000.0, 0.0))
    }
}
