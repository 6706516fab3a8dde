package app.model

/**
 * Response with no body.
 */
class ApiEmpty<T> : ApiResponse<T>()
