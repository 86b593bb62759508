/*
 * Checks GameClock's tick-to-minute mapping at every minute of the day, where tick 0 reads 06:00
 * and a day is 24,000 ticks, plus a few formatted times.
 */
package dev.welratro.base.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class GameClockTest {
    @Test
    void slotBoundariesRoundToTheirOwnMinute() {
        for (int minute = 0; minute < 1_440; minute++) {
            // Callers turn a minute into the tick it starts on with (m*50+2)/3, counted from 00:00.
            long start = -6_000L + (minute * 50L + 2) / 3;
            assertEquals(minute, GameClock.minuteOfDay(start));
            // Minute 1 starts at -6000 + 52/3 = -5983, so tick -5984 still rounds to minute 0, and
            // minute 0 minus one tick wraps to 1439.
            assertEquals(Math.floorMod(minute - 1, 1_440), GameClock.minuteOfDay(start - 1));
            assertEquals(minute, GameClock.minuteOfDay(start + 24_000L * 1_000_000));
        }
        assertEquals(360, GameClock.minuteOfDay(0));
        assertEquals("06:00", GameClock.formatClock(-24_000));
        assertEquals("00:00", GameClock.formatClock(18_000));
        assertEquals("07:05", GameClock.format(425));
        assertEquals("23:59", GameClock.formatClock(17_999));
    }
}
