/*
 * Success variant of ApiResponse, wrapping the response body.
 */
package app.model

data class ApiSuccessResponse<out T>(val body: T) : ApiResponse<T>()
