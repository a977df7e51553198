package ixlavik.ui.graphs

/**
 * Which ammo the damage graph simulates in each weapon.
 */
enum class AmmoSelection {
    CurrentlyLoaded,
    Tech1,
    Tech1Or2,
    EmpireFaction,
    EmpireFactionOrTech2,
    PirateOrTech2,
}
