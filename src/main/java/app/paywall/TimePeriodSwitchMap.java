package app.paywall;

import com.mirivan.api.model.TimePeriod;

/**
 * Maps TimePeriod ordinals to switch case numbers so switches do not depend on enum declaration
 * order.
 */
public final class TimePeriodSwitchMap {
    // Case index for each TimePeriod ordinal, used by switch statements
    public static final int[] switchMap;

    static {
        // Periods not listed below keep 0, which matches no case and falls to default.
        int[] caseIndexes = new int[TimePeriod.values().length];
        caseIndexes[TimePeriod.HOUR.ordinal()] = 1;
        caseIndexes[TimePeriod.MONTH.ordinal()] = 2;
        caseIndexes[TimePeriod.WEEK.ordinal()] = 3;
        caseIndexes[TimePeriod.DAY.ordinal()] = 4;
        switchMap = caseIndexes;
    }
}
