/*
 * Records which routine, group, home and work place and one-day override a villager uses; the
 * empty assignment has every field null.
 */
package dev.welratro.villagers.domain.library;

import java.util.Objects;
import java.util.UUID;

/** Which timetable a villager follows. */
public record RoutineAssignment(UUID templateId, UUID groupId, Routine personal, UUID homeId,
                                UUID workId, Temporary temporary) {
    public record Temporary(long day, int start, int end, Routine.Option destination) {
        public Temporary { Objects.requireNonNull(destination);
            if (start < 0 || start >= 1440 || end < 0 || end >= 1440 || start == end)
                throw new IllegalArgumentException("Choose different start and end times."); }
        public boolean active(long currentDay, int minute) {
            // When start exceeds end the window runs past midnight: start 1320 and end 120 on day
            // 5 cover day 5 from 22:00 and day 6 until 02:00.
            return start < end ? currentDay == day && minute >= start && minute < end
                : currentDay == day && minute >= start || currentDay == day + 1 && minute < end; }
    }
    public static RoutineAssignment empty() { return new RoutineAssignment(null, null, null, null, null, null); }
}
