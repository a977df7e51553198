package ixlavik

import kotlinx.serialization.Serializable

/**
 * Whether the program's colors are light or dark, or follow the system's theme.
 */
@Serializable
enum class ColorThemeStyle {
    /**
     * Stored by the constant's name, so renaming a constant makes stored settings fail to read.
     */
    System,
    Light,
    Dark,
}
