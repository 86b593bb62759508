/*
 * Immutable villager plan made of an optional default location, a time-ordered schedule of
 * activities and an optional fallback location. The constructor rejects bad schedules, so every
 * instance and every withSchedule copy holds a valid one.
 */
package dev.welratro.villagers.domain;

import dev.welratro.base.domain.ScheduleEntry;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public record BehaviorSettings(UUID defaultLocationId, List<ScheduleEntry<ActivityType>> schedule, UUID fallbackLocationId) {
    public BehaviorSettings {
        // Sorting happens before the checks, so the stored list is in start-minute order whatever
        // order callers pass.
        schedule = schedule.stream().sorted(Comparator.comparingInt(ScheduleEntry::startMinute)).toList();
        if (schedule.size() > 64) throw new IllegalArgumentException("Maximum 64 schedule entries per villager.");
        Set<Integer> times = new HashSet<>(); Set<UUID> ids = new HashSet<>();
        for (ScheduleEntry<ActivityType> e : schedule) if(!times.add(e.startMinute()) || !ids.add(e.id())) throw new IllegalArgumentException("There is already an appointment at this time.");
    }
    public static BehaviorSettings vanilla() { return new BehaviorSettings(null, List.of(), null); }
    /**
     * The fallback location alone does not make the plan active.
     */
    public boolean active() { return defaultLocationId != null || !schedule.isEmpty(); }
    public BehaviorSettings withSchedule(List<ScheduleEntry<ActivityType>> value) { return new BehaviorSettings(defaultLocationId, value, fallbackLocationId); }
}
