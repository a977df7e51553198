/*
 * Unbound reference to EnvironmentType's name, usable as a one-argument getter function.
 */
package ixlavik.ui

import eve.data.EnvironmentType

internal val environmentTypeNameProperty = EnvironmentType::name
