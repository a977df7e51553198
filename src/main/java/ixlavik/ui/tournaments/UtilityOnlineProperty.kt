/*
 * Exposes the online count of UtilityCounts as a reusable property reference.
 */
package ixlavik.ui.tournaments

internal val utilityOnlineProperty = UtilityCounts::online
