/*
 * The successful validation outcome, pairing the purchase and its SKU type with the API success
 * response.
 */
package billing

import app.model.ApiSuccessResponse
import com.android.billingclient.api.Purchase
import com.mirivan.paywall.NamiSKUType

data class ValidatePurchaseSuccess(val namiSKUType: NamiSKUType,
                                   val purchase: Purchase,
                                   val apiResponse: ApiSuccessResponse<Any?>
): ValidatePurchaseResult(apiResponse)
