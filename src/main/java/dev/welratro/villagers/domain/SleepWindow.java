/*
 * Span of minutes of the day for sleeping, which may wrap past midnight. The defaults run from
 * 1200 to 420, that is 20:00 to 07:00.
 */
package dev.welratro.villagers.domain;

import dev.welratro.base.domain.GameClock;

public record SleepWindow(int startMinute, int endMinute) {
    public SleepWindow {
        if (startMinute < 0 || startMinute >= 1_440 || endMinute < 0 || endMinute >= 1_440 || startMinute == endMinute) throw new IllegalArgumentException("Choose different sleep and wake times between 00:00 and 23:59.");
    }
    public static SleepWindow defaults() { return new SleepWindow(1_200, 420); }
    public boolean contains(long clockTime) {
        int minute = GameClock.minuteOfDay(clockTime);
        // The start is inclusive and the end exclusive. With the defaults, minutes 1300 and 300
        // fall inside, but 420 does not.
        return startMinute < endMinute ? minute >= startMinute && minute < endMinute : minute >= startMinute || minute < endMinute;
    }
}
