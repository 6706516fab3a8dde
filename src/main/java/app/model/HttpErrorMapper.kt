package app.model

import kotlinx.coroutines.flow.FlowCollector
import retrofit2.HttpException
import java.io.IOException

/**
 * Turns HTTP and I/O failures into an [ApiErrorResponse] emission; any other throwable is rethrown.
 */
class HttpErrorMapper : suspend (FlowCollector<ApiResponse<Any>>, Throwable) -> Unit {

    /**
     * Only HTTP and I/O failures become an emitted error; a throwable with no message is reported
     * as "unknown error".
     */
    override suspend operator fun invoke(f: FlowCollector<ApiResponse<Any>>, e: Throwable) {
        when (e) {
            is HttpException, is IOException -> f.emit(ApiErrorResponse<Any>(e.message ?: "unknown error"))
            else -> throw e
        }
    }
}
