/*
 * Stores a velocity vector in polar form as Compose state, and derives its Cartesian components
 * each time they are read.
 */
package ixlavik.ui.graphs

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

@Stable
internal class ShipRelativeVelocityVectorState(magnitude: Double = 0.0, direction: Double = 0.0) {

  var magnitude: Double by mutableDoubleStateOf(magnitude)
  var direction: Double by mutableStateOf(direction)

  /**
   * Direction is in radians, as Math.cos expects; for example, magnitude 100 and direction 0 give
   * x=100 and y=0.
   */
  val x: Double
    get() = magnitude * Math.cos(direction)

  val y: Double
    get() = magnitude * Math.sin(direction)
}
