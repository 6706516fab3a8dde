/*
 * A closed set of purchase validation outcomes, each built from an API response.
 */
package billing

import app.model.ApiResponse

sealed class ValidatePurchaseResult(apiResponse: ApiResponse<Any?>)
