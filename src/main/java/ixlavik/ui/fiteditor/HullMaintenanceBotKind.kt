/*
 * Predicate object that passes the drone and game data to isHullMaintenanceBot and returns its
 * answer unchanged.
 */
package ixlavik.ui.fiteditor

import eve.data.DroneType
import eve.data.EveData
import eve.data.typeid.isHullMaintenanceBot

private object HullMaintenanceBotKind : (EveData, DroneType) -> Boolean {

    override fun invoke(eveData: EveData, drone: DroneType): Boolean {
        return eveData.isHullMaintenanceBot(drone)
    }
}
