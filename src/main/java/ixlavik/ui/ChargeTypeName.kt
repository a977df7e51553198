/*
 * Unbound reference to ChargeType's name, usable as a one-argument getter function.
 */
package ixlavik.ui

import eve.data.ChargeType

internal val chargeTypeNameProperty = ChargeType::name
