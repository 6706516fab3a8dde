/*
 * Lists two event categories whose strings come from getValue; for CORE_CONTENT the string is
 * core_content_views, not a spelling of its name.
 */
package com.mirivan.api.model;

import com.squareup.moshi.JsonClass;

import org.jetbrains.annotations.NotNull;

@JsonClass(
        generateAdapter = false
)
public enum EventCategory {
    SESSIONS("sessions"),
    CORE_CONTENT("core_content_views");

    @NotNull
    private final String value;

    private EventCategory(String value) {
        this.value = value;
    }

    @NotNull
    public final String getValue() {
        return this.value;
    }
}
