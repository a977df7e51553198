/*
 * Test tag strings that tests use to find elements of the fit editor. Fixed tags name single
 * elements, while the functions build tags from a slot type, a subsystem kind or row indices, so
 * that each row gets its own tag.
 */
package ixlavik

import eve.data.ModuleSlotType
import eve.data.SubsystemType

/**
 * The test tags of the UI's elements, by which tests find them.
 */
object TestTags {
    /**
     * Every tag here is a distinct string, so a test reaches one element.
     */
    object FitEditor {
        const val root = "fit-editor"
        const val actionsMenu = "fit-editor-actions"
        const val skillSetMenu = "fit-editor-skill-set"
        /**
         * The shared item picker, not a specific row's.
         */
        const val itemSelector = "item-selector"
        const val amountEditor = "amount-editor"
        const val tacticalModeRow = "tactical-mode-row"
        /**
         * The empty row at the end of the drone list; the other -Empty tags name the same row in
         * their own lists.
         */
        const val droneRowEmpty = "drone-row-empty"
        const val implantRowEmpty = "implant-row-empty"
        const val boosterRowEmpty = "booster-row-empty"
        const val cargoRowEmpty = "cargo-row-empty"
        const val environmentRowEmpty = "environment-row-empty"

        /**
         * Uses the kind's string form, as moduleRow does for the slot type.
         */
        fun subsystemRow(kind: SubsystemType.Kind) = "subsystem-row-$kind"
        /**
         * Index 2 of slot type S gives "module-row-S-2", where S is the slot type's string form.
         */
        fun moduleRow(slotType: ModuleSlotType, index: Int) = "module-row-$slotType-$index"
        /**
         * The charge row of the module at the same slot type and index.
         */
        fun chargeRow(slotType: ModuleSlotType, index: Int) = "charge-row-$slotType-$index"
        /**
         * Rows are numbered by their position in the list.
         */
        fun droneRow(index: Int) = "drone-row-$index"
        fun implantRow(index: Int) = "implant-row-$index"
        fun boosterRow(index: Int) = "booster-row-$index"
        fun cargoRow(index: Int) = "cargo-row-$index"
        fun environmentRow(index: Int) = "environment-row-$index"

        fun commandEffectRow(index: Int) = "command-effect-row-$index"
        /**
         * For command effect 1 reaching the source's module 0: "command-effect-row-1-module-0".
         */
        fun commandEffectAffectingModuleRow(index: Int, moduleIndex: Int) = "command-effect-row-$index-module-$moduleIndex"
        /**
         * The charge of that same module.
         */
        fun commandEffectAffectingModuleChargeRow(index: Int, moduleIndex: Int) = "command-effect-row-$index-charge-$moduleIndex"

        fun hostileEffectRow(index: Int) = "hostile-effect-row-$index"
        fun hostileEffectAffectingModuleRow(index: Int, moduleIndex: Int) = "hostile-effect-row-$index-module-$moduleIndex"
        fun hostileEffectAffectingModuleChargeRow(index: Int, moduleIndex: Int) = "hostile-effect-row-$index-charge-$moduleIndex"
        /**
         * A drone of the effect's source fit, by its index.
         */
        fun hostileEffectAffectingDroneRow(index: Int, droneIndex: Int) = "hostile-effect-row-$index-drone-$droneIndex"
        /**
         * The effect by a single hostile module, as opposed to the effect by a whole fit.
         */
        fun hostileModuleEffectRow(index: Int) = "hostile-module-effect-row-$index"
        /**
         * Its charge.
         */
        fun hostileModuleEffectChargeRow(index: Int) = "hostile-module-effect-row-$index-charge"
        /**
         * The effect by a single hostile drone group.
         */
        fun hostileDroneEffectRow(index: Int) = "hostile-drone-effect-row-$index"

        /**
         * The friendly tags follow the hostile pattern with "friendly" in place of "hostile".
         */
        fun friendlyEffectRow(index: Int) = "friendly-effect-row-$index"
        fun friendlyEffectAffectingModuleRow(index: Int, moduleIndex: Int) = "friendly-effect-row-$index-module-$moduleIndex"
        fun friendlyEffectAffectingModuleChargeRow(index: Int, moduleIndex: Int) = "friendly-effect-row-$index-charge-$moduleIndex"
        fun friendlyEffectAffectingDroneRow(index: Int, droneIndex: Int) = "friendly-effect-row-$index-drone-$droneIndex"
        fun friendlyModuleEffectRow(index: Int) = "friendly-module-effect-row-$index"
        fun friendlyModuleEffectChargeRow(index: Int) = "friendly-module-effect-row-$index-charge"
        fun friendlyDroneEffectRow(index: Int) = "friendly-drone-effect-row-$index"
    }
}
