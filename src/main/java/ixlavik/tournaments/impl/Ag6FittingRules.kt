/*
 * Decides which modules, charges, drones, implants and cargo items a fit may carry under one
 * tournament ruleset, and which charge gets preloaded into a module. isModuleLegal judges each
 * module on its own. fitModulesLegality combines those verdicts with per-group count limits and
 * the battleship buffer-tank check. isCargoItemLegal reuses the charge, implant and booster
 * checks, so cargo faces the same limits as fitted items. preloadedCharge and hasPreloadedCharge
 * cover the same five module kinds and must be kept in step.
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
import eve.data.typeid.isCombatDrone
import eve.data.typeid.isEnergyNeutralizerDrone
import eve.data.typeid.isEcmDrone
import eve.data.typeid.isHullMaintenanceBot
import eve.data.typeid.isSensorDampeningDrone
import eve.data.typeid.isShieldMaintenanceBot
import eve.data.typeid.isStasisWebifyingDrone
import eve.data.typeid.isTargetPaintingDrone
import eve.data.typeid.isTrackingDisruptingDrone
import eve.data.typeid.isBastionModule
import eve.data.typeid.isBurstJammer
import eve.data.typeid.isCloakingDevice
import eve.data.typeid.isEcm
import eve.data.typeid.isEnergyWeapon
import eve.data.typeid.isHybridWeapon
import eve.data.typeid.isInterdictionSphereLauncher
import eve.data.typeid.isMicroJumpFieldGenerator
import eve.data.typeid.isMissileLauncher
import eve.data.typeid.isProjectileWeapon
import eve.data.typeid.isRemoteCapacitorTransmitter
import eve.data.typeid.isRemoteSensorDampener
import eve.data.typeid.isWarpDisruptionFieldGenerator
import eve.data.typeid.isWeaponDisruptor
import eve.data.typeid.isEmpireNavyFactionItem
import eve.data.typeid.isTech1Item
import eve.data.typeid.isTech2Item
import ixlavik.fitting.Fit
import ixlavik.tournaments.TournamentRules
import ixlavik.tournaments.and
import ixlavik.tournaments.isBattleship
import ixlavik.tournaments.isCargoContainer
import ixlavik.tournaments.isFocusedWarpScramblingScript
import ixlavik.tournaments.isLogistics
import ixlavik.tournaments.isRemoteRepairer
import ixlavik.tournaments.isSentry
import ixlavik.tournaments.isStasisWebificationProbe
import ixlavik.tournaments.is123Hardwiring
import ixlavik.tournaments.itemLegalityByKind
import ixlavik.tournaments.standardBattleshipBufferTankCheck
import ixlavik.ui.fiteditor.PackForBattleConfiguration

/**
 * Holds no state besides the eveData lookup, which every check reads.
 */
internal class Ag6FittingRules(private val eveData: EveData) : TournamentRules.FittingRules {
    override fun isModuleLegal(moduleType: ModuleType, shipType: ShipType): Boolean {
        return when {
            // A module that is neither Tech 1 nor Tech 2 is rejected first, so every later branch
            // only sees T1 or T2 modules.
            !eveData.isTech1Item(moduleType) && !eveData.isTech2Item(moduleType) -> false

            // The first matching branch decides, so a remote repairer is judged only by ship
            // class: legal on a logistics ship and illegal on any other.
            eveData.isRemoteRepairer(moduleType) -> eveData.isLogistics(shipType)
            eveData.isRemoteCapacitorTransmitter(moduleType) -> eveData.isRemoteCapacitorTransmitterLegal(
                shipType
            )
            // ECM modules and burst jammers share one check, which receives both the module and
            // the ship.
            eveData.isEcm(moduleType) || eveData.isBurstJammer(moduleType) -> eveData.isEcmLegalAg6(
                moduleType,
                shipType
            )
            eveData.isWeaponDisruptor(moduleType) -> eveData.isWeaponDisruptorLegalAg6(moduleType, shipType)
            eveData.isRemoteSensorDampener(moduleType) -> eveData.isRemoteSensorDampenerLegalAg6(
                moduleType,
                shipType
            )

            else -> {
                // Each remaining module passes unless it is one of the three banned kinds, or it
                // is a rig that is not Tech 1.
                when {
                    eveData.isMicroJumpFieldGenerator(moduleType) -> false
                    eveData.isBastionModule(moduleType) -> false
                    eveData.isCloakingDevice(moduleType) -> false

                    moduleType.isRig() -> eveData.isTech1Item(moduleType) // T2 rigs not allowed
                    else -> true
                }
            }
        }
    }

    override fun fitModulesLegality(moduleTypes: List<ModuleType>, shipType: ShipType): List<Boolean> {
        // This list is built in moduleTypes order, giving one verdict per module from the
        // single-module rules.
        val regularLegality = moduleTypes.map { isModuleLegal(it, shipType) }
        // The lambdas supply the grouping key, each group's allowed count, and a per-group
        // predicate that receives the group and the count map.
        val legalityByGroup = moduleTypes.itemLegalityByKind(
            { moduleType -> moduleType.group },
            { typeGroup ->
                when (typeGroup) {
                    // For example, a battleship may carry one armor plate and two shield
                    // extenders. On other hulls Int.MAX_VALUE leaves these groups effectively
                    // uncapped.
                    eveData.groups.armorPlate -> if (eveData.isBattleship(shipType)) 1 else Int.MAX_VALUE
                    eveData.groups.shieldExtender -> if (eveData.isBattleship(shipType)) 2 else Int.MAX_VALUE
                    eveData.groups.remoteCapacitorTransmitter -> 1
                    eveData.groups.ancillaryShieldBooster -> 1
                    eveData.groups.warpDisruptFieldGenerator -> 1

                    else -> Int.MAX_VALUE
                }
            },
            { typeGroup, countByGroup ->
                // The buffer tank check only applies to battleships
                !eveData.isBattleship(shipType) || eveData.standardBattleshipBufferTankCheck(typeGroup, countByGroup)
            }
        )
        // The single-module verdicts are joined with the group verdicts through the imported
        // `and`.
        return regularLegality and legalityByGroup
    }

    override fun isChargeLegal(chargeType: ChargeType?, moduleType: ModuleType): Boolean {
        return when {
            // A warp disruption field generator must hold a focused warp scrambling script, and an
            // empty (null) charge is illegal here. Other modules pass a null charge on to
            // isChargeLegalAg6.
            eveData.isWarpDisruptionFieldGenerator(moduleType) -> chargeType != null && chargeType.isFocusedWarpScramblingScript()

            // An interdiction sphere launcher likewise requires a stasis webification probe.
            eveData.isInterdictionSphereLauncher(moduleType) -> chargeType != null && chargeType.isStasisWebificationProbe()

            else -> eveData.isChargeLegalAg6(chargeType)
        }
    }

    override fun isDroneLegal(droneType: DroneType): Boolean {
        return when {
            // The drone named Gecko is matched by exact name. It comes before the category
            // branches, so none of them can allow it.
            droneType.name == "Gecko" -> false
            eveData.isSentry(droneType) -> eveData.isTech1Item(droneType)

            // Combat drones may be Tech 1 or empire navy faction.
            eveData.isCombatDrone(droneType) -> eveData.isTech1Item(droneType) || eveData.isEmpireNavyFactionItem(
                droneType
            )

            // Maintenance bots must be Tech 1. Any drone reaching the final branch is allowed only
            // if it is one of the six listed electronic-warfare kinds, at any tech level; anything
            // else returns false.
            eveData.isShieldMaintenanceBot(droneType) || eveData.isArmorMaintenanceBot(droneType) || eveData.isHullMaintenanceBot(
                droneType
            ) ->
                eveData.isTech1Item(droneType)

            else -> {
                // Electronic warfare drones
                eveData.isStasisWebifyingDrone(droneType) ||
                        eveData.isTargetPaintingDrone(droneType) ||
                        eveData.isEnergyNeutralizerDrone(droneType) ||
                        eveData.isEcmDrone(droneType) ||
                        eveData.isSensorDampeningDrone(droneType) ||
                        eveData.isTrackingDisruptingDrone(droneType)
            }
        }
    }

    override fun isImplantLegal(implantType: ImplantType): Boolean {
        // Only the hardwiring implants matched by is123Hardwiring are allowed.
        return implantType.is123Hardwiring()
    }

    override fun isCargoItemLegal(itemType: EveItemType): Boolean =
        when {
            // Cargo containers are refused before any type check.
            eveData.isCargoContainer(itemType) -> false

            // Charges in cargo are judged without a module. This means the field-generator and
            // sphere-launcher charge requirements do not apply to them.
            itemType is ChargeType -> eveData.isChargeLegalAg6(itemType)

            itemType is ImplantType -> isImplantLegal(itemType)
            // Boosters go through isBoosterLegal. Every other item type is accepted.
            itemType is BoosterType -> isBoosterLegal(itemType)

            else -> true
        }

    /**
     * Returns (handled, charge). Listed module kinds give true with the chosen charge, and the
     * warp-disruption branch yields null when no focused scrambling script is in charges. Any
     * other module returns (false, null) early from inside the when.
     */
    override fun preloadedCharge(
        fit: Fit,
        moduleType: ModuleType,
        charges: Collection<ChargeType>
    ): Pair<Boolean, ChargeType?> {
        val preloadedCharge = when {
            eveData.isEnergyWeapon(moduleType) -> eveData.forEnergyTurretAg6(fit.ship.type, charges)
            eveData.isHybridWeapon(moduleType) -> eveData.forHybridTurretAg6(fit.ship.type, charges)
            // Unlike the energy and hybrid choosers, the projectile chooser is not given the ship
            // type.
            eveData.isProjectileWeapon(moduleType) -> eveData.forProjectileTurretAg6(charges)
            // The missile chooser receives the whole fit and the module.
            eveData.isMissileLauncher(moduleType) -> eveData.forMissileLauncherAg6(
                fit,
                moduleType,
                charges
            )
            eveData.isWarpDisruptionFieldGenerator(moduleType) ->
                charges.firstOrNull { it.isFocusedWarpScramblingScript() }
            else -> return Pair(false, null)
        }

        return Pair(true, preloadedCharge)
    }

    override fun hasPreloadedCharge(
        fit: Fit,
        moduleType: ModuleType,
        charges: Collection<ChargeType>
    ): Pair<Boolean, Boolean> {
        // These are the same five kinds that preloadedCharge handles. The second element of the
        // result is always true.
        val hasTournamentSpecificCharge = eveData.isEnergyWeapon(moduleType) ||
                eveData.isHybridWeapon(moduleType) ||
                eveData.isProjectileWeapon(moduleType) ||
                eveData.isMissileLauncher(moduleType) ||
                eveData.isWarpDisruptionFieldGenerator(moduleType)
        return Pair(hasTournamentSpecificCharge, true)
    }

    /**
     * Every read returns the same PackForBattleConfigAg6 object.
     */
    override val packForBattleConfiguration: PackForBattleConfiguration
        get() = PackForBattleConfigAg6
}
