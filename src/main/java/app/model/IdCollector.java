package app.model;

import com.mirivan.api.response.IdResponse;

import app.metrics.store.StateCache;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.FlowCollector;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Flow collector that saves the impression id from each successful id response.
 */
public final class IdCollector implements FlowCollector<ApiResponse<IdResponse>> {
    @Override
    @Nullable
    public Object emit(final ApiResponse<IdResponse> value, @NotNull final Continuation<? super Unit> continuation) {
        // Only a successful response carries an id to remember
        if (value instanceof ApiSuccessResponse) {
            final ApiSuccessResponse successResponse = (ApiSuccessResponse) value;
            final IdResponse id = (IdResponse) successResponse.getBody();
            // A later success overwrites the stored id; error or empty responses leave it
            // unchanged.
            StateCache.impressionId = id.getId();
        }
        // Unit tells the coroutine machinery that emission finished without suspending.
        return Unit.INSTANCE;
    }
}
