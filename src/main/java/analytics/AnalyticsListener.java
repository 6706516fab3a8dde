/*
 * Contract for an analytics sink: log named events with parameters, toggle it, flush, and set the
 * user id.
 */
package analytics;

import org.jetbrains.annotations.NotNull;

public interface AnalyticsListener {
    void logEvent(@NotNull String eventName, @NotNull String params);

    void setEnabled(boolean v);

    void flush();

    void setUserId(@NotNull String userId);
}
