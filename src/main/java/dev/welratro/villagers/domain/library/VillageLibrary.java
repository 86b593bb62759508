/*
 * Holds an immutable snapshot of a world's shared routine data: shared destinations, routine
 * templates, groups, per-villager assignments, scheduled events and cached per-villager
 * destination choices, each in a map keyed by UUID. The compact constructor copies every map into
 * an unmodifiable insertion-ordered map, then checks the size limits and that keys match the ids
 * stored in the values. Each with or without method copies one map, changes the copy and builds a
 * new instance through that constructor, keeping the revision; only edited sets a new revision,
 * and it also replaces the choices. routine and usage read across several maps at once.
 */
package dev.welratro.villagers.domain.library;

import dev.welratro.villagers.domain.ActivityType;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public record VillageLibrary(long revision, Map<UUID, SharedDestination> destinations, Map<UUID, Routine> templates, Map<UUID, VillageLibrary.Group> groups, Map<UUID, RoutineAssignment> assignments, Map<UUID, VillageLibrary.Event> events, Map<UUID, VillageLibrary.Choice> choices) {
    /**
     * Every construction path runs through here, so each copy made by a with or without method is
     * validated again in full.
     */
    public VillageLibrary {
        // Zero is the revision used by empty().
        if (revision < 0) throw new IllegalArgumentException("Invalid library revision.");
        // Copying detaches the record from the caller's map, so later changes to that map do not
        // show through; a null map becomes empty.
        destinations = immutable(destinations);
        templates = immutable(templates);
        groups = immutable(groups);
        assignments = immutable(assignments);
        events = immutable(events);
        choices = immutable(choices);
        // Assignments and choices have no cap; the other four maps do. For example, adding a
        // 4097th destination through withDestination throws here.
        if (destinations.size() > 4096 || templates.size() > 1024 || groups.size() > 1024 || events.size() > 1024) throw new IllegalArgumentException("The world library limit has been reached.");
        // Assignments and choices are not identity-checked because they are keyed by villager id,
        // not by an id held in the value.
        destinations.forEach((id, value) -> identity(id, value.id()));
        templates.forEach((id, value) -> {
            identity(id, value.id());
            // A template is rejected if any option in any of its entries points at a PERSONAL
            // destination.
            if (value.entries().stream().flatMap(e -> e.options().stream()).anyMatch(o -> o.destination().kind() == DestinationRef.Kind.PERSONAL)) throw new IllegalArgumentException("Templates must use shared destinations or personal Home/Work bindings.");
        });
        groups.forEach((id, value) -> identity(id, value.id()));
        events.forEach((id, value) -> identity(id, value.id()));
    }

    private static <T> Map<UUID, T> immutable(Map<UUID, T> values) {
        // LinkedHashMap keeps insertion order, so iteration in usage and in the dashboard follows
        // the order in which entries were added.
        return Collections.unmodifiableMap(new LinkedHashMap<>(values == null ? Map.of() : values));
    }

    private static void identity(UUID key, UUID id) {
        if (!key.equals(id)) throw new IllegalArgumentException("Library identity mismatch.");
    }

    public static VillageLibrary empty() {
        return new VillageLibrary(0, Map.of(), Map.of(), Map.of(), Map.of(), Map.of(), Map.of());
    }

    /**
     * templateId is not required; when it is null, routine() finds no template for members of this
     * group.
     */
    public record Group(UUID id, String name, UUID templateId) {
        public Group {
            Objects.requireNonNull(id);
            name = Routine.label(name);
        }
    }

    /**
     * start and end are minutes of the day in 0 to 1439 and must differ. start > end means the
     * window wraps past midnight. Exactly one of groupId or villagerId must be set.
     */
    public record Event(UUID id, String name, UUID groupId, UUID villagerId, long firstDay, int everyDays, int start, int end, Routine.Option destination) {
        public Event {
            Objects.requireNonNull(id);
            name = Routine.label(name);
            Objects.requireNonNull(destination);
            if ((groupId == null) == (villagerId == null) || everyDays < 1 || everyDays > 36500 || start < 0 || start >= 1440 || end < 0 || end >= 1440 || start == end) throw new IllegalArgumentException("Choose an audience, interval and time window.");
        }
        /**
         * Example: with start 1320, end 120, firstDay 10 and everyDays 2, day 13 at minute 60
         * gives origin 12. Since (12 - 10) mod 2 is 0 and 60 < 120, the event is active. Day 13 at
         * minute 1380 gives origin 13, and 3 mod 2 is 1, so it is inactive.
         */
        public boolean active(long day, int minute) {
            // a window that wraps past midnight counts toward the day it started on
            long origin = day - (start > end && minute < end ? 1 : 0);
            // The origin >= firstDay test stops the event from firing on days before firstDay,
            // even when the floorMod remainder would be 0.
            return origin >= firstDay && Math.floorMod(origin - firstDay, everyDays) == 0 && (start < end ? minute >= start && minute < end : minute >= start || minute < end);
        }
    }

    /**
     * resolvedId may be null, and the dashboard then reports the villager with the reason as a
     * routine problem.
     */
    public record Choice(UUID execution, DestinationRef destination, UUID resolvedId, ActivityType activity, long validUntilClock, String reason) {
        public Choice { Objects.requireNonNull(execution); Objects.requireNonNull(reason); }
    }

    public VillageLibrary withDestination(SharedDestination value) {
        // put on an existing id replaces the value but keeps its position in the map.
        var copy = new LinkedHashMap<>(destinations); copy.put(value.id(), value); return new VillageLibrary(revision, copy, templates, groups, assignments, events, choices);
    }
    public VillageLibrary withoutDestination(UUID id) {
        // Templates, events and temporaries that point at the removed id are left as they are.
        var copy = new LinkedHashMap<>(destinations); copy.remove(id); return new VillageLibrary(revision, copy, templates, groups, assignments, events, choices);
    }
    public VillageLibrary withTemplate(Routine value) {
        var copy = new LinkedHashMap<>(templates); copy.put(value.id(), value); return new VillageLibrary(revision, destinations, copy, groups, assignments, events, choices);
    }
    public VillageLibrary withoutTemplate(UUID id) {
        var copy = new LinkedHashMap<>(templates); copy.remove(id); return new VillageLibrary(revision, destinations, copy, groups, assignments, events, choices);
    }
    public VillageLibrary withoutGroup(UUID id) {
        var copy = new LinkedHashMap<>(groups); copy.remove(id); return new VillageLibrary(revision, destinations, templates, copy, assignments, events, choices);
    }
    public VillageLibrary withoutVillager(UUID id) {
        // Only events aimed directly at this villager are dropped; group events stay because they
        // serve other members.
        var copy = new LinkedHashMap<>(events); copy.values().removeIf(e -> id.equals(e.villagerId()));
        // A null value removes the villager's assignment and then its choice.
        var value = withAssignment(id, null).withChoice(id, null);
        return new VillageLibrary(revision, destinations, templates, groups, value.assignments(), copy, value.choices());
    }

    public VillageLibrary withGroup(Group value) {
        var copy = new LinkedHashMap<>(groups); copy.put(value.id(), value); return new VillageLibrary(revision, destinations, templates, copy, assignments, events, choices);
    }
    public VillageLibrary withEvent(Event value) {
        var copy = new LinkedHashMap<>(events); copy.put(value.id(), value); return new VillageLibrary(revision, destinations, templates, groups, assignments, copy, choices);
    }
    public VillageLibrary withAssignment(UUID id, RoutineAssignment value) {
        var copy = new LinkedHashMap<>(assignments);
        // A null value removes the entry instead of storing null.
        if (value == null) copy.remove(id); else copy.put(id, value);
        return new VillageLibrary(revision, destinations, templates, groups, copy, events, choices);
    }
    public VillageLibrary withChoice(UUID villager, Choice choice) {
        var copy = new LinkedHashMap<>(choices);
        if (choice == null) copy.remove(villager); else copy.put(villager, choice);
        return new VillageLibrary(revision, destinations, templates, groups, assignments, events, copy);
    }
    /**
     * This is the only method that changes the revision. It also replaces all choices wholesale,
     * and a null map leaves none.
     */
    public VillageLibrary edited(long version, Map<UUID, Choice> currentChoices) {
        return new VillageLibrary(version, destinations, templates, groups, assignments, events, currentChoices);
    }

    /**
     * Resolution order is the personal routine first, then a directly assigned template, then the
     * group's template. The result is null when the group or the template it names is absent.
     */
    public Routine routine(RoutineAssignment assignment) {
        if (assignment.personal() != null) return assignment.personal();
        if (assignment.templateId() != null) return templates.get(assignment.templateId());
        // A null groupId gets null from the LinkedHashMap lookup, which leads to a null result.
        var group = groups.get(assignment.groupId());
        return group == null ? null : templates.get(group.templateId());
    }
    public record Usage(int villagers, int entries) {}
    /**
     * villagers counts assignments whose routine, temporary or applicable event references the
     * shared id. entries counts matching routine entries, events and temporaries. A villager with
     * no assignment is never counted.
     */
    public Usage usage(UUID sharedId) {
        int villagers = 0, entries = 0;
        for (var assigned : assignments.entrySet()) {
            var assignment = assigned.getValue();
            var routine = routine(assignment);
            int count = count(routine, sharedId);
            // A matching temporary adds one to this villager's count; it only decides whether the
            // villager counts, because entries picks it up again separately below.
            if (assignment.temporary() != null && references(assignment.temporary().destination(), sharedId)) count++;
            // An event applies when it targets this villager directly or targets the assignment's
            // group.
            if (count > 0 || events.values().stream().anyMatch(e -> references(e.destination(), sharedId) && (assigned.getKey().equals(e.villagerId()) || e.groupId() != null && e.groupId().equals(assignment.groupId())))) villagers++;
            // Only personal routines are added per villager. Templates are counted once below, so
            // a template with 2 matching entries used by 3 villagers adds 2 entries and 3
            // villagers.
            entries += count(assignment.personal(), sharedId);
        }
        for (var template : templates.values()) entries += count(template, sharedId);
        for (var event : events.values()) if (references(event.destination(), sharedId)) entries++;
        for (var assignment : assignments.values()) if (assignment.temporary() != null && references(assignment.temporary().destination(), sharedId)) entries++;
        return new Usage(villagers, entries);
    }
    /**
     * Counts entries, not options: an entry with two options that both point at the id adds 1. A
     * null routine adds 0.
     */
    private static int count(Routine routine, UUID sharedId) {
        if (routine == null) return 0;
        return (int) routine.entries().stream().filter(entry -> entry.options().stream().anyMatch(o -> references(o, sharedId))).count();
    }
    /**
     * Only SHARED references with an equal id match; any other kind never matches.
     */
    public static boolean references(Routine.Option option, UUID id) {
        return option.destination().kind() == DestinationRef.Kind.SHARED && id.equals(option.destination().id());
    }
}
