/*
 * The failed validation outcome, carrying the API error response.
 */
package billing

import app.model.ApiErrorResponse

data class ValidatePurchaseFailure(val apiResponse: ApiErrorResponse<Any>): ValidatePurchaseResult(apiResponse)
