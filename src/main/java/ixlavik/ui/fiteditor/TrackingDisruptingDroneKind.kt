/*
 * Predicate object that passes the drone and game data to isTrackingDisruptingDrone and returns
 * its answer unchanged, adding no logic.
 */
package ixlavik.ui.fiteditor

import eve.data.DroneType
import eve.data.EveData
import eve.data.typeid.isTrackingDisruptingDrone

private object TrackingDisruptingDroneKind : (EveData, DroneType) -> Boolean {

    override fun invoke(eveData: EveData, drone: DroneType): Boolean {
        return eveData.isTrackingDisruptingDrone(drone)
    }
}
