// Replacement for the game data library (eve.data): formatting of values with their units.
package eve.data

import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToLong

private fun format(value: Double, maxDecimals: Int, grouping: Boolean = true, signed: Boolean = false): String {
    if (value.isNaN() || value.isInfinite()) return value.toString()
    val pattern = (if (grouping) "#,##0" else "0") + (if (maxDecimals > 0) "." + "#".repeat(maxDecimals) else "")
    val text = DecimalFormat(pattern, DecimalFormatSymbols(Locale.US)).apply { roundingMode = RoundingMode.HALF_UP }.format(value)
    val zero = text.trimStart('-').all { it == '0' || it == '.' || it == ',' }
    return when {
        zero -> "0"
        signed && value > 0 -> "+$text"
        else -> text
    }
}

/** Formats with as many decimals as sensible for the magnitude: 12,345 / 123.4 / 1.23 / 0.123. */
private fun formatAuto(value: Double, grouping: Boolean = true, signed: Boolean = false): String {
    val decimals = when {
        abs(value) >= 1000 -> 0
        abs(value) >= 100 -> 1
        abs(value) >= 1 -> 2
        else -> 3
    }
    return format(value, decimals, grouping, signed)
}

private fun String.withUnits(useUnits: Boolean, units: String) = if (useUnits && units.isNotEmpty()) "$this${NBSP}$units" else this

private const val NBSP = '\u00A0'

/** e.g. 1234.5678 with precision 2 gives "1234.57"; 2.5 gives "2.5". No grouping separators. */
fun Double.toDecimalWithPrecisionAtMost(precision: Int): String = format(this, precision, grouping = false)

/** e.g. 1234.5678 with 5 digits gives "1234.6"; 0.012345 with 2 gives "0.012". No grouping separators. */
fun Double.toDecimalWithSignificantDigitsAtMost(digits: Int): String {
    if (this == 0.0 || isNaN() || isInfinite()) return format(this, 0, grouping = false)
    return BigDecimal(this).round(MathContext(digits, RoundingMode.HALF_UP)).stripTrailingZeros().toPlainString()
}

/** Formats a value that is already a percentage, e.g. 25.0 gives "25%". */
fun Double.asPercentage(precision: Int, signed: Boolean = false): String = format(this, precision, signed = signed) + "%"

/** Formats a fraction as a percentage, e.g. 0.25 gives "25%". */
fun Double.fractionAsPercentage(decimals: Int): String = format(this * 100, decimals) + "%"

fun Double.fractionAsPercentageWithPrecisionAtMost(precision: Int): String = fractionAsPercentage(precision)

/** Formats a resonance as the resistance it gives, e.g. 0.7 gives "30%". */
fun Double.resonanceAsResistancePercentageWithPrecisionAtMost(digits: Int): String = (1 - this).fractionAsPercentage(digits)

/** Formats a resist factor (the factor by which damage is reduced), e.g. 2.0 gives "x2.00". */
fun Double.asResistFactor(): String = "x" + String.format(Locale.US, "%.2f", this)

fun Double.asDistance(useUnits: Boolean): String =
    if (abs(this) >= 10_000) format(this / 1000, 1).withUnits(useUnits, "km")
    else format(this, 0).withUnits(useUnits, "m")

fun asDistance(meters: Int): String = meters.toDouble().asDistance(true)

/**
 * Formats hit points, e.g. "1,234 HP", or "1,234 EHP" when [ehp]; with [signed], positive values
 * get a "+".
 */
fun Double.asHitPoints(ehp: Boolean = false, useUnits: Boolean = true, signed: Boolean = false): String =
    format(this, if (abs(this) >= 100) 0 else 1, signed = signed).withUnits(useUnits, if (ehp) "EHP" else "HP")

fun Double.asHitpointsPerSecond(ehp: Boolean = false, useUnits: Boolean = true): String =
    formatAuto(this).withUnits(useUnits, if (ehp) "EHP/s" else "HP/s")

fun Double.asDamage(useUnits: Boolean): String = formatAuto(this).withUnits(useUnits, "HP")

fun Double.asDps(useUnits: Boolean): String = formatAuto(this).withUnits(useUnits, "dps")

fun Double.asCpu(useUnits: Boolean): String = formatAuto(this).withUnits(useUnits, "tf")

fun Double.asPower(useUnits: Boolean): String = formatAuto(this).withUnits(useUnits, "MW")

fun Double.asCalibration(useUnits: Boolean): String = formatAuto(this).withUnits(useUnits, "")

fun Double.asVolume(useUnits: Boolean): String = formatAuto(this).withUnits(useUnits, "m³")

fun Double.asCapacitorEnergy(): String = formatAuto(this).withUnits(true, "GJ")

fun Double.asCapacitorEnergyPerSecond(): String = formatAuto(this).withUnits(true, "GJ/s")

fun Double.asSignatureRadius(useUnits: Boolean): String = format(this, 0).withUnits(useUnits, "m")

fun Double.asScanResolution(): String = format(this, 0).withUnits(true, "mm")

fun Double.asSensorStrength(): String = formatAuto(this).withUnits(true, "points")

fun Double.asIntNumber(signed: Boolean = false): String = format(roundToLong().toDouble(), 0, signed = signed)

/** Formats a duration in milliseconds, e.g. 75_000 gives "1m 15s" and 2_500 gives "2.5s". */
fun Double.millisAsTime(): String {
    val seconds = this / 1000
    if (seconds < 60) return format(seconds, 1) + "s"
    val totalSeconds = seconds.roundToLong()
    val h = totalSeconds / 3600
    val m = (totalSeconds % 3600) / 60
    val s = totalSeconds % 60
    return listOfNotNull(h.takeIf { it > 0 }?.let { "${it}h" }, "${m}m", s.takeIf { it > 0 }?.let { "${it}s" }).joinToString(" ")
}

/** Formats a duration in milliseconds as seconds, e.g. 2_500 gives "2.5 s". */
fun Double.millisAsTimeSec(): String = format(this / 1000, 1).withUnits(true, "s")

/** e.g. (500.0, "m", true, true) gives "+500 m"; without [spaceBeforeUnits] the units follow directly. */
fun withUnitsAndSign(value: Double, units: String, spaceBeforeUnits: Boolean, signed: Boolean): String =
    format(value, 2, signed = signed) + (if (spaceBeforeUnits && units.isNotEmpty()) " " else "") + units

/** The names of the loaded game data's item types and groups, for values that refer to them by id. */
internal var typeNamesById: Map<Int, String> = emptyMap()
internal var groupNamesById: Map<Int, String> = emptyMap()

/**
 * Formats a raw (as stored in the game data) attribute value with the attribute's units, e.g. a
 * duration in milliseconds as seconds, a resonance as a resistance percentage, or a type id as the
 * type's name.
 */
fun rawAttributeValueToStringWithUnits(value: Double, attribute: Attribute<*>): String = when (attribute.unit) {
    AttributeUnit.TYPE_ID -> typeNamesById[value.toInt()] ?: formatAuto(value)
    AttributeUnit.GROUP_ID -> groupNamesById[value.toInt()] ?: formatAuto(value)
    AttributeUnit.MILLISECONDS -> format(value / 1000, 2).withUnits(true, "s")
    AttributeUnit.INVERSE_ABSOLUTE_PERCENT -> value.resonanceAsResistancePercentageWithPrecisionAtMost(2)
    AttributeUnit.MODIFIER_PERCENT -> (value - 1).fractionAsPercentage(2)
    AttributeUnit.INVERSED_MODIFIER_PERCENT -> (1 - value).fractionAsPercentage(2)
    AttributeUnit.ABSOLUTE_PERCENT -> value.fractionAsPercentage(2)
    AttributeUnit.BOOLEAN -> if (value != 0.0) "True" else "False"
    AttributeUnit.SIZE_CLASS -> ItemSize.byId(value.toInt())?.name?.lowercase()?.replaceFirstChar { it.uppercase() } ?: formatAuto(value)
    null -> formatAuto(value)
    else -> formatAuto(value).withUnits(true, attribute.unit.symbol)
}
