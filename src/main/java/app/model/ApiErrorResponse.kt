/*
 * Error variant of ApiResponse, carrying an optional message and an error type.
 */
package app.model

data class ApiErrorResponse<out T : Any>(
    val errorMessage: String? = null,
    val type: ApiErrorType = ApiErrorType.UNKNOWN_ERROR
) : ApiResponse<T>()
