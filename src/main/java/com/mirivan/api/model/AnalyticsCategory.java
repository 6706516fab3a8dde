/*
 * Lists two analytics categories, each holding a fixed string exposed through getValue; without
 * @Json names, Moshi's enum adapter uses the constant names.
 */
package com.mirivan.api.model;

import com.squareup.moshi.JsonClass;

import org.jetbrains.annotations.NotNull;

@JsonClass(
        generateAdapter = false
)
public enum AnalyticsCategory {
    ENTERPRISE_ANALYTICS("enterprise_analytics"),
    ML("ml");

    @NotNull
    private final String value;

    private AnalyticsCategory(String value) {
        this.value = value;
    }

    @NotNull
    public final String getValue() {
        return this.value;
    }
}
