package ixlavik.ui.graphs

import androidx.compose.runtime.Stable
import androidx.compose.ui.graphics.Color

@Stable
interface Locker : GraphSource {

  /**
   * Virtual uses a fixed name, with a color and scan resolution given by the caller.
   */
  class Virtual(override val color: Color, override val scanResolution: Double) : Locker {
    override val name: String
      get() = "Virtual"
  }

  val scanResolution: Double
}
