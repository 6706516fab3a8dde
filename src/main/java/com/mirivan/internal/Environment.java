/*
 * Names four build environments; each constant's @Json name equals its environmentName field, so
 * JSON form and the public field agree, for example EMULATOR as simulator_development.
 */
package com.mirivan.internal;

import com.squareup.moshi.Json;

import org.jetbrains.annotations.NotNull;

public enum Environment {
    @Json(name = "simulator_development")
    EMULATOR("simulator_development"),

    @Json(name = "device_development")
    DEVICE("device_development"),

    @Json(name = "beta_testing")
    BETA("beta_testing"),

    @Json(name = "production")
    PRODUCTION("production");

    @NotNull
    public final String environmentName;

    Environment(final String environmentName) {
        this.environmentName = environmentName;
    }
}
