/*
 * Predicate object that passes the drone and game data to isShieldMaintenanceBot and returns its
 * answer unchanged.
 */
package ixlavik.ui.fiteditor

import eve.data.DroneType
import eve.data.EveData
import eve.data.typeid.isShieldMaintenanceBot

private object ShieldMaintenanceBotKind : (EveData, DroneType) -> Boolean {

    override fun invoke(eveData: EveData, drone: DroneType): Boolean {
        return eveData.isShieldMaintenanceBot(drone)
    }
}
