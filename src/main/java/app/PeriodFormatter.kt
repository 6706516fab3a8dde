/*
 * Turns an ISO-8601 period string into a short English label such as "3 months", or returns null
 * when parsing fails. The unit comes from the string's last letter, and formatCount chooses
 * between a bare number, a bare word, or a number with a singular or plural word.
 */
package app

import java.time.Period
import java.time.format.DateTimeParseException

private fun formatCount(
    count: Int,
    singularOnly: Boolean,
    omitWord: Boolean,
    numberOnly: Boolean,
    singularWord: String,
    pluralWord: String,
): String =
    when {
        // numberOnly is checked first, so it wins over omitWord, and omitWord wins over
        // singularOnly.
        numberOnly -> "$count"
        omitWord -> singularWord
        count == 1 || singularOnly -> "$count $singularWord"
        else -> "$count $pluralWord"
    }

internal fun String.formatPeriod(
    singularOnly: Boolean = false,
    omitWord: Boolean = false,
    numberOnly: Boolean = false,
): String? {
    val period = try {
        Period.parse(this)
    } catch (exception: DateTimeParseException) {
        // An empty string also ends up here, so last() below always has a character to read.
        return null
    }

    // Only the unit named by the final letter is shown, so "P1Y2M" gives "2 months". Weeks are
    // stored as days, so "P2W" parses to 14 days, and 14 / 7 gives "2 weeks".
    val newToken = when (this.last()) {
        'D' -> "${formatCount(period.days, singularOnly, omitWord, numberOnly,"day", "days")} "
        'W' -> "${formatCount(period.days / 7, singularOnly, omitWord, numberOnly, "week", "weeks")} "
        'M' -> "${formatCount(period.months, singularOnly, omitWord, numberOnly, "month", "months")} "
        'Y' -> "${formatCount(period.years, singularOnly, omitWord, numberOnly, "year", "years")} "
        else -> null
    }

    return newToken?.trim()
}
