/*
 * Holds a count, a name and summary text as one read-only row.
 */
package ixlavik.ui.tournaments

class UtilitySummaryLine(val count: Int, val name: String, val summary: String) {

}
