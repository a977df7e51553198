/*
 * Decides what a fit may carry under these tournament rules: modules, charges, drones, implants
 * and cargo. It also decides which charge a weapon or field module starts loaded with.
 * isModuleLegal judges one module at a time, and fitModulesLegality merges those answers with
 * per-group caps and the flagship checks. Cargo legality reuses the charge, implant and booster
 * checks, so changing any of them also changes what may go in the cargo hold.
 */
package ixlavik.tournaments.impl

import eve.data.BoosterType
import eve.data.ChargeType
import eve.data.DroneType
import eve.data.EveData
import eve.data.EveItemType
import eve.data.ImplantType
import eve.data.ModuleType
import eve.data.ShipType
import eve.data.typeid.isArmorMaintenanceBot
import eve.data.typeid.isBastionModule
import eve.data.typeid.isBurstJammer
import eve.data.typeid.isCloakingDevice
import eve.data.typeid.isCombatDrone
import eve.data.typeid.isEcm
import eve.data.typeid.isEcmDrone
import eve.data.typeid.isEmpireNavyFactionItem
import eve.data.typeid.isEnergyNeutralizerDrone
import eve.data.typeid.isEnergyWeapon
import eve.data.typeid.isHullMaintenanceBot
import eve.data.typeid.isHybridWeapon
import eve.data.typeid.isInterdictionSphereLauncher
import eve.data.typeid.isMicroJumpFieldGenerator
import eve.data.typeid.isMindlinkImplant
import eve.data.typeid.isMissileLauncher
import eve.data.typeid.isProjectileWeapon
import eve.data.typeid.isRemoteSensorDampener
import eve.data.typeid.isSensorDampeningDrone
import eve.data.typeid.isShieldMaintenanceBot
import eve.data.typeid.isStasisWebifyingDrone
import eve.data.typeid.isTargetPaintingDrone
import eve.data.typeid.isTech1Item
import eve.data.typeid.isTech2Item
import eve.data.typeid.isTrackingDisruptingDrone
import eve.data.typeid.isWarpDisruptionFieldGenerator
import eve.data.typeid.isWeaponDisruptor
import ixlavik.fitting.Fit
import ixlavik.tournaments.TournamentRules
import ixlavik.tournaments.and
import ixlavik.tournaments.is123Hardwiring
import ixlavik.tournaments.isCargoContainer
import ixlavik.tournaments.isFocusedWarpScramblingScript
import ixlavik.tournaments.isLogistics
import ixlavik.tournaments.isRemoteRepairer
import ixlavik.tournaments.isSentry
import ixlavik.tournaments.isStasisWebificationProbe
import ixlavik.tournaments.itemLegalityByKind
import ixlavik.tournaments.standardFlagshipActiveFitModulesLegality
import ixlavik.ui.fiteditor.PackForBattleConfiguration

// -------------------------------------------------------------------------------------------------------------------------------------------

internal class AtXXFittingRules(
    private val eveData: EveData,
) : TournamentRules.FittingRules {

    override fun isModuleLegal(moduleType: ModuleType, shipType: ShipType): Boolean {
        return with(eveData) {
            // Mutated modules are rejected before any other check runs.
            if (moduleType.mutation != null) {
                return false
            }
            // A module that is neither Tech 1 nor Tech 2 passes only on a ship that can be a
            // flagship, and only if it is legal on a flagship; this early return skips the
            // category chain below.
            if (!moduleType.isTech1Item() && !moduleType.isTech2Item()) {
                return canBeFlagship(shipType) && isModuleLegalOnFlagship(moduleType)
            }

            // The value of this if-chain is the result, and the first matching category decides
            // it, so the order of the branches matters.
            if (eveData.isRemoteRepairer(moduleType)) {
                // Remote repairers may only be fitted on logistics ships.
                eveData.isLogistics(shipType)
            } else if (eveData.isEcm(moduleType) || eveData.isBurstJammer(moduleType)) {
                isEcmLegal(moduleType, shipType)
            } else if (eveData.isWeaponDisruptor(moduleType)) {
                isWeaponDisruptorLegal(moduleType, shipType)
            } else if (eveData.isRemoteSensorDampener(moduleType)) {
                isRemoteSensorDampenerLegal(moduleType, shipType)
            } else if (eveData.isMicroJumpFieldGenerator(moduleType)) {
                false
            } else if (eveData.isBastionModule(moduleType)) {
                false
            } else if (eveData.isCloakingDevice(moduleType)) {
                false
            } else if (moduleType.isRig()) {
                moduleType.isTech1Item()
            } else {
                true
            }
        }
    }

    override fun fitModulesLegality(moduleTypes: List<ModuleType>, shipType: ShipType): List<Boolean> {
        val regularLegality = moduleTypes.map { moduleType -> isModuleLegal(moduleType, shipType) }

        // The remote capacitor transmitter, ancillary shield booster and warp disruption field
        // generator groups are each capped at one module per fit; with two ancillary shield
        // boosters, the second exceeds the cap. Other groups are unlimited.
        val legalityByGroup = moduleTypes.itemLegalityByKind({ it.group }, { group ->
            when(group) {
                eveData.groups.remoteCapacitorTransmitter -> 1
                eveData.groups.ancillaryShieldBooster -> 1
                eveData.groups.warpDisruptFieldGenerator -> 1
                else -> Int.MAX_VALUE
            }
        })

        // Ships that can't be flagships get an all-true list of the same length, so combining it
        // leaves the other two results unchanged.
        val flagshipRepairerLegality = if (!with(eveData) { canBeFlagship(shipType) }) {
            moduleTypes.map { true }
        } else {
            standardFlagshipActiveFitModulesLegality(eveData, moduleTypes)
        }

        return regularLegality and legalityByGroup and flagshipRepairerLegality
    }

    override fun isChargeLegal(chargeType: ChargeType?, moduleType: ModuleType): Boolean {
        // The module type is not consulted; the EveData-scoped isChargeLegal judges the charge
        // alone.
        return with(eveData) { isChargeLegal(chargeType) }
    }

    override fun isDroneLegal(droneType: DroneType): Boolean {
        return with(eveData) {
            // The Gecko drone is rejected by name before any category check runs.
            if (droneType.name == "Gecko") {
                false
            } else if (eveData.isSentry(droneType)) {
                // Sentries and combat drones must be Tech 1 or empire navy faction items.
                droneType.isTech1Item() || droneType.isEmpireNavyFactionItem()
            } else if (eveData.isCombatDrone(droneType)) {
                droneType.isTech1Item() || droneType.isEmpireNavyFactionItem()
            } else if (eveData.isShieldMaintenanceBot(droneType) || eveData.isArmorMaintenanceBot(droneType) || eveData.isHullMaintenanceBot(droneType)) {
                // Shield, armor and hull maintenance bots must be Tech 1.
                droneType.isTech1Item()
            } else {
                // Electronic-warfare drones of these six kinds pass at any tech level, and any
                // drone outside all listed categories is illegal.
                eveData.isStasisWebifyingDrone(droneType) || eveData.isTargetPaintingDrone(droneType) ||
                        eveData.isEnergyNeutralizerDrone(droneType) || eveData.isEcmDrone(droneType) ||
                        eveData.isSensorDampeningDrone(droneType) || eveData.isTrackingDisruptingDrone(droneType)
            }
        }
    }

    override fun isImplantLegal(implantType: ImplantType): Boolean {
        // Only 123 hardwirings and mindlink implants are allowed.
        return implantType.is123Hardwiring() || eveData.isMindlinkImplant(implantType)
    }

    override fun isCargoItemLegal(itemType: EveItemType): Boolean {
        // Cargo containers are rejected before the type dispatch below.
        if (eveData.isCargoContainer(itemType)) {
            return false
        }
        return when(itemType) {
            is ChargeType   -> with(eveData) { isChargeLegal(itemType) }
            is ImplantType  -> isImplantLegal(itemType)
            is BoosterType  -> isBoosterLegal(itemType)
            else            -> true
        }
    }

    /**
     * The first element tells whether these rules pick the preloaded charge, and the second is the
     * pick, which may be null when no matching charge is in charges.
     */
    override fun preloadedCharge(
        fit: Fit,
        moduleType: ModuleType,
        charges: Collection<ChargeType>
    ): Pair<Boolean, ChargeType?> {
        val result = if (eveData.isEnergyWeapon(moduleType)) {
            eveData.forEnergyTurret(charges)
        } else if (eveData.isHybridWeapon(moduleType)) {
            eveData.forHybridTurret(fit.ship.type, charges)
        } else if (eveData.isProjectileWeapon(moduleType)) {
            eveData.forProjectileTurret(charges)
        } else if (eveData.isMissileLauncher(moduleType)) {
            eveData.forMissileLauncher(fit, moduleType, charges)
        } else if (eveData.isWarpDisruptionFieldGenerator(moduleType)) {
            charges.firstOrNull { it.isFocusedWarpScramblingScript() }
        } else if (eveData.isInterdictionSphereLauncher(moduleType)) {
            charges.firstOrNull { it.isStasisWebificationProbe() }
        } else {
            // This return leaves the function from inside the expression, so modules outside the
            // six categories report (false, null) without reaching the line below.
            return Pair(false, null)
        }
        return Pair(true, result)
    }

    override fun hasPreloadedCharge(
        fit: Fit,
        moduleType: ModuleType,
        charges: Collection<ChargeType>
    ): Pair<Boolean, Boolean> {

        // This tests the same six categories as preloadedCharge, and the two lists must stay in
        // step for the two methods to agree.
        val hasTournamentSpecificCharge = eveData.isEnergyWeapon(moduleType) ||
                eveData.isHybridWeapon(moduleType) ||
                eveData.isProjectileWeapon(moduleType) ||
                eveData.isMissileLauncher(moduleType) ||
                eveData.isWarpDisruptionFieldGenerator(moduleType) ||
                eveData.isInterdictionSphereLauncher(moduleType)

        // The second element is true no matter what the module is.
        return Pair(hasTournamentSpecificCharge, true)
    }

    override val packForBattleConfiguration: PackForBattleConfiguration
        get() = PackForBattleConfig

}

// -------------------------------------------------------------------------------------------------------------------------------------------
