package utils

internal object DurationFormatter {
    /**
     * Milliseconds as minutes and seconds, e.g. 125000 gives "2:05".
     */
    fun format(millis: Long): String {
        // Sub-second parts are dropped, and minutes do not roll into hours: 3725000 gives "62:05".
        val seconds = millis / 1000
        return "%d:%02d".format(seconds / 60, seconds % 60)
    }
}
