package com.mirivan

import androidx.annotation.Keep

/**
 * An error that the SDK hands to an app's failure handler.
 */
@Keep
interface NamiError

/**
 * Called when an SDK request succeeded.
 */
typealias NamiSuccessHandler = () -> Unit

/**
 * Called with the error when an SDK request failed.
 */
typealias NamiFailureHandler<E> = (error: E) -> Unit

/**
 * Receives the result of an asynchronous SDK request.
 */
typealias NamiResultCallback<T> = (result: T) -> Unit

/**
 * How much the SDK logs; each level includes those declared before it.
 */
@Keep
enum class NamiLogLevel {
    /**
     * Declaration order is the level order, so reordering these entries changes what each level
     * includes.
     */
    ERROR,
    WARN,
    INFO,
    DEBUG
}

/**
 * The language the app config is requested in.
 */
@Keep
enum class NamiLanguageCode(val code: String) {
    /**
     * code is the lower-case two-letter form of the enum name.
     */
    AR("ar"),
    DE("de"),
    EN("en"),
    ES("es"),
    FR("fr"),
    IT("it"),
    JA("ja"),
    KO("ko"),
    NL("nl"),
    PT("pt"),
    RU("ru"),
    ZH("zh")
}

/**
 * The kind of an external identifier that an app sets for its user.
 */
@Keep
enum class NamiExternalIdentifierType(val value: String) {
    /**
     * value is the text form of the type, not the enum name: SHA_256 is "sha256".
     */
    UUID("uuid"),
    SHA_256("sha256")
}
