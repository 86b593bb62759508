package dev.welratro.base.domain;

import java.util.Objects;
import java.util.UUID;

/**
 * One daily appointment: from startMinute (0..1439) until the next entry, wrapping past midnight.
 */
public record ScheduleEntry<T>(UUID id, int startMinute, UUID locationId, T activity) {
    public ScheduleEntry {
        Objects.requireNonNull(id); Objects.requireNonNull(locationId); Objects.requireNonNull(activity);
        if (startMinute < 0 || startMinute >= 1_440) throw new IllegalArgumentException("Choose a time from 00:00 to 23:59.");
    }
}
