/*
 * Function object mapping a booster type to its name, with no shortening applied.
 */
package ixlavik.ui.fiteditor

import eve.data.BoosterType

internal object BoosterTypeName : (BoosterType) -> String {

    override fun invoke(boosterType: BoosterType): String {
        return boosterType.name
    }
}
