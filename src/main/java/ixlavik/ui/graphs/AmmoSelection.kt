package ixlavik.ui.graphs

/**
 * Which ammo the damage graph simulates in each weapon.
 */
enum class AmmoSelection(val displayName: String) {
    /**
     * displayName holds the label shown for each option.
     */
    CurrentlyLoaded("Currently loaded"),
    Tech1("Tech I"),
    Tech1Or2("Tech I or II"),
    EmpireFaction("Empire faction"),
    EmpireFactionOrTech2("Empire faction or Tech II"),
    PirateOrTech2("Pirate faction or Tech II"),
}
