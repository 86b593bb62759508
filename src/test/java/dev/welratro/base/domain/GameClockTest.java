package dev.welratro.base.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class GameClockTest {
    @Test
    void slotBoundariesRoundToTheirOwnMinute() {
        for (int minute = 0; minute < 1_440; minute++) {
            // Callers turn a minute into the tick it starts on with (m*50+2)/3, counted from 00:00.
            long start = -6_000L + (minute * 50L + 2) / 3;
            assertEquals(minute, GameClock.minuteOfDay(start));
            assertEquals(Math.floorMod(minute - 1, 1_440), GameClock.minuteOfDay(start - 1));
            assertEquals(minute, GameClock.minuteOfDay(start + 24_000L * 1_000_000));
        }
        assertEquals(360, GameClock.minuteOfDay(0));
        assertEquals("06:00", GameClock.formatClock(-24_000));
        assertEquals("00:00", GameClock.formatClock(18_000));
        assertEquals("07:05", GameClock.format(425));
        assertEquals("23:59", GameClock.formatClock(17_999));
    }

    @Test
    void scheduleResolverPicksTheRunningEntryOfAnUnsortedList() {
        var late = new ScheduleEntry<>(UUID.randomUUID(), 1_320, UUID.randomUUID(), "sleep");
        var early = new ScheduleEntry<>(UUID.randomUUID(), 360, UUID.randomUUID(), "work");
        List<ScheduleEntry<String>> schedule = List.of(late, early);
        long sixAm = 0, justBefore = -1;
        assertEquals(early, ScheduleResolver.resolve(schedule, sixAm, 0).orElseThrow().entry());
        var wrapped = ScheduleResolver.resolve(schedule, justBefore, 0).orElseThrow();
        assertEquals(late, wrapped.entry());
        // 05:59 belongs to the 22:00 slot that began the day before: same run as 23:00 that day.
        assertEquals(ScheduleResolver.resolve(schedule, -7_000, 0).orElseThrow().executionId(), wrapped.executionId());
        assertEquals(java.util.Optional.empty(), ScheduleResolver.resolve(List.<ScheduleEntry<String>>of(), 0, 0));
    }
}
