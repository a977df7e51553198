package ixlavik.ui.fiteditor

import ixlavik.fitting.Fit
import ixlavik.fitting.Module

/**
 * What the pack-for-battle amounts are computed from: the fit, its modules (every fitted copy) and
 * the battle duration.
 */
internal class AmountContext(val fit: Fit, val modules: List<Module>, val durationMillis: Int)
