package dev.welratro.base.domain;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/** Finds the appointment running at a clock time in a daily schedule. */
public final class ScheduleResolver {
    private ScheduleResolver() {}

    /**
     * The active entry and the id of this run of it. The id depends only on the entry, the day its
     * slot began and the revision, so it stays the same across ticks and restarts.
     */
    public record Resolution<T>(ScheduleEntry<T> entry, UUID executionId) {}

    /**
     * The latest entry starting at or before the clock's minute; before the first one of the day,
     * yesterday's last entry is still running. Empty only for an empty schedule. The list need not
     * be sorted.
     */
    public static <T> Optional<Resolution<T>> resolve(List<ScheduleEntry<T>> schedule, long clockTime, long revision) {
        int now = GameClock.minuteOfDay(clockTime);
        ScheduleEntry<T> today = null, last = null;
        for (ScheduleEntry<T> entry : schedule) {
            if (last == null || entry.startMinute() > last.startMinute()) last = entry;
            if (entry.startMinute() <= now && (today == null || entry.startMinute() > today.startMinute())) today = entry;
        }
        if (last == null) return Optional.empty();
        ScheduleEntry<T> entry = today == null ? last : today;
        long day = Math.floorDiv(clockTime + 6_000L, 24_000L) - (today == null ? 1 : 0);
        UUID execution = UUID.nameUUIDFromBytes((entry.id() + ":" + day + ":" + revision).getBytes(StandardCharsets.UTF_8));
        return Optional.of(new Resolution<>(entry, execution));
    }
}
