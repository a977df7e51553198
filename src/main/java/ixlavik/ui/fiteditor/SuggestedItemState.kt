package ixlavik.ui.fiteditor

/**
 * What the pack-for-battle dialog does with a suggested item: packs it, lists it unchecked, or
 * leaves it out of the list.
 */
internal enum class SuggestedItemState { INCLUDE, SHOW, HIDE }
