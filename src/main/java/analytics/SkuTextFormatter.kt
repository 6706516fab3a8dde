package analytics

import app.formatPeriod
import com.android.billingclient.api.SkuDetails
import com.mirivan.paywall.NamiSKU
import java.util.Locale

/**
 * Replaces `${sku.<property>}` placeholders in [str] with the matching property of this SKU.
 * Placeholders with an unknown property are left as they are.
 */
fun SkuDetails.fillSkuTemplate(skuName: String, str: String?): String? {
  // Null input gives null rather than an empty string.
  return if (str == null) {
    null
  } else {

    // ex: "I will pay ${sku.introductoryPrice} only for ${sku.durationSingular} then ${sku.price}"
    val skuRegex = "\\$\\{(sku)*(SKU)*.([a-zA-Z]*)\\}".toRegex()

    // Each match is replaced independently; unresolved names keep the full original placeholder
    // text.
    skuRegex.replace(str, fun(it: MatchResult): String {
      val default = it.groupValues[0]

      // Group 3 is the property name after the prefix.
      val stringRef = it.groupValues[3]
      val replacedStr = resolveSkuField(this@fillSkuTemplate, skuName, stringRef)
      return if (replacedStr != null) {
        // ex: replacedStr = "89.99/12 months"
        replacedStr
      } else {
        default
      }
    })
  }
}

/**
 * Replaces `${sku.<position>.<property>}` placeholders in [str] with the matching property of
 * the SKU at that 1-based position in this list.
 */
fun List<NamiSKU>.fillSkuListTemplate(str: String?): String? {
  return if (str == null) {
    null
  } else {
    // ex: ${sku.1.introductoryPeriod} into "12 months"
    //     ${sku.1.numberIntroductoryPeriods} into "1"
    val skuRegex =
      "\\$\\{([a-z]*[A-Z]*)\\.([0-9])\\.([a-zA-Z]*)\\}".toRegex()

    // Only one digit is captured, so positions run 1 to 9; "${sku.10.price}" never matches.
    skuRegex.replace(str, fun(it: MatchResult): String {
      val default = it.groupValues[0]
      // Prefix comparison ignores case, so "sku" and "SKU" both select a SKU.
      val skuOrSKUStr = it.groupValues[1].lowercase(Locale.ENGLISH)

      // ex: "sku.1.introductoryPeriod" or "SKU.1.introductoryPeriod"
      if (skuOrSKUStr == "sku") {
        val selectedSkuIndex = it.groupValues[2].toIntOrNull() ?: -1
        // Position is 1-based; position 0 or past the list end gives null and the placeholder is
        // kept.
        val selectedSku = this@fillSkuListTemplate.getOrNull(selectedSkuIndex - 1)
        if (selectedSku != null) {
          val stringRef = it.groupValues[3]

          val replacedStr = resolveSkuField(
            selectedSku.skuDetails,
            selectedSku.name,
            stringRef
          )
          if (replacedStr != null) {
            // ex: "12 months"
            return replacedStr
          } else {
            return default
          }
        } else {
          // ex: "sku.1" where list is empty
          return default
        }
      }
      // ex: ${notSkusForMe.1.stuff} will just return itself
      return default
    })
  }
}

/**
 * Returns the value of the SKU attribute named by [property], or null if the name is unknown.
 */
private fun resolveSkuField(
  skuDetails: SkuDetails,
  skuName: String,
  property: String
): String? {

  // Property names are case-sensitive; an unknown name returns null so the caller keeps the
  // placeholder.
  return when (property) {
    "introductoryPeriodNumber" -> skuDetails.introductoryPricePeriod.formatPeriod(
      numberOnly = true
    )
    "numberIntroductoryPeriods" -> skuDetails.introductoryPriceCycles.toString()
    "introductoryDuration" -> skuDetails.introductoryPricePeriod.formatPeriod()
    "introductoryDurationSingular" -> skuDetails.introductoryPricePeriod.formatPeriod(
      singularOnly = true
    )
    "introductoryPeriod" -> skuDetails.introductoryPricePeriod.formatPeriod(
      omitWord = true
    )
    "periodNumber" -> skuDetails.subscriptionPeriod.formatPeriod(
      numberOnly = true
    )
    "duration" -> skuDetails.subscriptionPeriod.formatPeriod()
    "description" -> skuDetails.description
    "durationSingular" -> skuDetails.subscriptionPeriod.formatPeriod(
      singularOnly = true
    )
    "period" -> skuDetails.subscriptionPeriod.formatPeriod(
      omitWord = true
    )
    "freeTrialPeriodNumber" -> skuDetails.freeTrialPeriod.formatPeriod(
      numberOnly = true
    )
    "freeTrialDuration" -> skuDetails.freeTrialPeriod.formatPeriod()
    "freeTrialDurationSingular" -> skuDetails.freeTrialPeriod.formatPeriod(
      singularOnly = true
    )
    "freeTrialPeriod" -> skuDetails.freeTrialPeriod.formatPeriod(
      omitWord = true
    )
    "introductoryPrice" -> skuDetails.introductoryPrice
    "name" -> skuName
    "title" -> skuDetails.title
    "price" -> skuDetails.price
    else -> null
  }
}
