/*
 * Exposes the offline count of UtilityCounts as a reusable property reference.
 */
package ixlavik.ui.tournaments

internal val utilityOfflineProperty = UtilityCounts::offline
