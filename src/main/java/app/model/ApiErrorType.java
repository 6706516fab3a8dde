/*
 * Enumerates API error kinds, each constant paired with a fixed snake_case code string that the
 * constructor stores once in the public code field.
 */
package app.model;

import org.jetbrains.annotations.NotNull;

public enum ApiErrorType {
    /**
     * This constant's code is device_platform rather than a spelling of its own name, so name()
     * and code differ for it.
     */
    DEVICE_ID_MISMATCH("device_platform"),
    BAD_CREDENTIALS("bad_credentials"),
    BAD_CREDENTIAL_ACCESS("bad_credential_access"),
    NO_CREDENTIALS("no_credentials"),
    BAD_MARKETPLACE_APP_ID("bad_marketplace_app_id"),
    BAD_SKU_REF_ID("bad_sku_ref_id"),
    INVALID_TOKEN("invalid_token"),
    UNKNOWN_ERROR("unknown_error"),
    SERVICE_UNAVAILABLE("service_unavailable"),
    NETWORK_ERROR("network_error"),
    SERVER_ERROR("server_error"),
    BAD_REQUEST("bad_request"),
    FORBIDDEN("forbidden"),
    REFS_UNAVAILABLE("refs_unavailable"),
    DATA_PROTECTION_PLISTS("data_protection_plists"),
    ELEMENT_NOT_FOUND_ERROR("element_not_found_error");

    @NotNull
    public final String code;

    ApiErrorType(final String code) {
        this.code = code;
    }
}
