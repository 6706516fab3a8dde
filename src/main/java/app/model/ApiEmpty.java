package app.model;

/**
 * Response with no body; the parent always receives null.
 */
public final class ApiEmpty<T> extends ApiResponse<T> {
    public ApiEmpty() {
        super(null);
    }
}
