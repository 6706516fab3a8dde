package app.nami.store

/**
 * Marks the start or end of a screen; both cases expose developerLabels, so callers can read
 * labels without checking which case they have.
 */
sealed class ScreenEvent {
    data class Start(
        val screenName: String,
        override val developerLabels: List<String>,
    ) : ScreenEvent()

    /**
     * An end carries no screen name, only labels.
     */
    data class End(
        override val developerLabels: List<String>,
    ) : ScreenEvent()

    abstract val developerLabels: List<String>
}
