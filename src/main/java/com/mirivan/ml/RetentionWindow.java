/*
 * Maps each retention window to its length in seconds, for example ONE_DAY is 24 × 3600 = 86,400
 * and NINETY_DAYS is 90 × 86,400 = 7,776,000.
 */
package com.mirivan.ml;

public enum RetentionWindow {
    ONE_HOUR(3_600L),
    THREE_HOURS(10_800L),
    TWELVE_HOURS(43_200L),
    ONE_DAY(86_400L),
    THREE_DAYS(259_200L),
    SEVEN_DAYS(604_800L),
    THIRTY_DAYS(2_592_000L),
    SIXTY_DAYS(5_184_000L),
    NINETY_DAYS(7_776_000L);

    public final long seconds;

    RetentionWindow(final long seconds) {
        this.seconds = seconds;
    }
}
