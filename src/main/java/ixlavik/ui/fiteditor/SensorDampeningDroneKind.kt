/*
 * Predicate object that passes the drone and game data to isSensorDampeningDrone and returns its
 * answer unchanged.
 */
package ixlavik.ui.fiteditor

import eve.data.DroneType
import eve.data.EveData
import eve.data.typeid.isSensorDampeningDrone

private object SensorDampeningDroneKind : (EveData, DroneType) -> Boolean {

    override fun invoke(eveData: EveData, drone: DroneType): Boolean {
        return eveData.isSensorDampeningDrone(drone)
    }
}
