/*
 * Lists two paywall roles; each constant's @Json name equals its value string, so its JSON form
 * and getValue return the same text.
 */
package com.mirivan.api.model;

import com.squareup.moshi.Json;
import com.squareup.moshi.JsonClass;

import org.jetbrains.annotations.NotNull;

@JsonClass(
        generateAdapter = false
)
public enum PaywallRole {
    @Json(name = "paywall_creator")
    CREATOR("paywall_creator"),
    @Json(name = "paywall_linked")
    LINKED("paywall_linked");

    @NotNull
    private final String value;

    private PaywallRole(String value) {
        this.value = value;
    }

    @NotNull
    public final String getValue() {
        return this.value;
    }
}
