/*
 * Predicate object that passes the drone and game data to isEcmDrone and returns its answer
 * unchanged.
 */
package ixlavik.ui.fiteditor

import eve.data.DroneType
import eve.data.EveData
import eve.data.typeid.isEcmDrone

private object EcmDroneKind : (EveData, DroneType) -> Boolean {

    override fun invoke(eveData: EveData, drone: DroneType): Boolean {
        return eveData.isEcmDrone(drone)
    }
}
