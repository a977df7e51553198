/*
 * Holds missile damage attributes for graphs, and every field may be null when the value is
 * absent.
 */
package ixlavik.ui.graphs

import ixlavik.fitting.MissileRange

internal data class MissileAttrs(
  override val baseDamage: Double?,
  val range: MissileRange?,
  val explosionRadius: Double?,
  val explosionVelocity: Double?,
  val damageReductionFactor: Double?,
) : DamageAttrs
