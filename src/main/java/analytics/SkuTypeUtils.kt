/*
 * Converts a SKU type to its short string, else its enum name.
 */
package analytics

import com.mirivan.paywall.NamiSKUType

internal fun NamiSKUType.skuTypeToString() = when (this) {
    NamiSKUType.SUBSCRIPTION -> "subs"
    NamiSKUType.ONE_TIME_PURCHASE -> "inapp"
    else -> name
}
