/*
 * Turns a villager's assignment into a destination and activity for the current game time, and
 * predicts the next schedule change. resolve takes the routine appointment in force, lets a
 * matching event and then an active temporary plan override it, and hashes the result into an
 * execution id. A saved choice with the same id is reused until it expires; otherwise options are
 * filtered by conditions, presence and capacity and one is drawn by weight. next applies the same
 * priorities to upcoming start times.
 */
package dev.welratro.villagers.domain.library;

import dev.welratro.base.domain.ConditionContext;
import dev.welratro.base.domain.GameClock;
import dev.welratro.villagers.domain.ActivityType;
import dev.welratro.villagers.domain.Location;
import dev.welratro.villagers.domain.VillagerConfig;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.SplittableRandom;
import java.util.UUID;

/** Resolves an abstract daily program into a concrete destination for one villager. */
public final class RoutineResolver {
    private RoutineResolver() {}

    /**
     * location is null for the waiting choices built here; source names the routine, event or plan
     * that produced the appointment.
     */
    public record Resolution(VillageLibrary.Choice choice, Location location, String source) {}

    public static Resolution resolve(VillagerConfig config, VillageLibrary library, ConditionContext context) {
        RoutineAssignment assignment = library.assignments().get(config.villagerId());
        if (assignment == null) return null;
        // The day index turns over 6000 ticks before each multiple of 24000, where minute 0
        // begins: clock 17999 is day 0 and 18000 is day 1.
        long clock = context.clockTime(); long day = Math.floorDiv(clock + 6_000, 24_000);
        int now = GameClock.minuteOfDay(clock); Routine routine = library.routine(assignment);
        Routine.Entry entry = null; String source = "Routine";
        long end = clock + 400L; long entryDay = day;
        if (routine != null && !routine.entries().isEmpty()) {
            // Starting from the last entry covers times before the first appointment: at 03:00
            // with entries at 08:00 and 20:00, the 20:00 entry is still in force.
            entry = routine.entries().getLast();
            for (var candidate : routine.entries()) if (candidate.minute() <= now) entry = candidate; else break;
            // The entry belongs to yesterday when its minute lies after now, as in the 03:00
            // example.
            entryDay = day - (entry.minute() > now ? 1 : 0); int index = routine.entries().indexOf(entry);
            Routine.Entry next = routine.entries().get((index + 1) % routine.entries().size());
            // The next entry falls on the following day when its minute is not later, which
            // includes a single-entry routine pointing at itself.
            long nextDay = entryDay + (next.minute() <= entry.minute() ? 1 : 0);
            // Minutes become ticks by rounding m*50/3: 08:00 (480) adds 8000, so day 1 at 08:00 is
            // tick 24000 - 6000 + 8000 = 26000.
            end = nextDay * 24_000L - 6_000L + (next.minute() * 50L + 2) / 3; source = routine.name();
        }
        // Personal events sort before group events, then by id text, so the same event wins each
        // time several are active.
        VillageLibrary.Event event = library.events().values().stream()
            .filter(candidate -> config.villagerId().equals(candidate.villagerId())
                || candidate.groupId() != null && candidate.groupId().equals(assignment.groupId()))
            .filter(candidate -> candidate.active(day, now))
            .sorted(Comparator.comparingInt((VillageLibrary.Event candidate) -> candidate.villagerId() == null ? 1 : 0)
                .thenComparing(candidate -> candidate.id().toString()))
            .findFirst().orElse(null);
        if (event != null) { entry = new Routine.Entry(event.id(), event.start(), List.of(event.destination()));
            // An event that wraps midnight and has not yet ended belongs to the previous day.
            entryDay = day - (event.start() > event.end() && now < event.end() ? 1 : 0);
            end = endClock(entryDay, event.start(), event.end());
            source = event.name(); }
        var temp = assignment.temporary();
        // The temporary plan is applied last, so it overrides both events and the routine.
        if (temp != null && temp.active(day, now)) {
            // The id depends only on the villager and plan day, so the draw stays stable for that
            // plan.
            entry = new Routine.Entry(UUID.nameUUIDFromBytes((config.villagerId() + ":today:" + temp.day()).getBytes(StandardCharsets.UTF_8)), temp.start(), List.of(temp.destination()));
            entryDay = temp.day(); end = endClock(temp.day(), temp.start(), temp.end()); source = "Temporary plan";
        }
        // entry is null only when no routine entry, event or temporary plan applies; the villager
        // then stays put for 400 ticks.
        if (entry == null) {
            UUID execution = UUID.nameUUIDFromBytes((config.villagerId() + ":missing-routine").getBytes(StandardCharsets.UTF_8));
            return new Resolution(new VillageLibrary.Choice(execution, null, null, ActivityType.STAY, clock + 400L,
                routine == null ? "Routine missing: choose a template or personal schedule." : "Routine is empty: add an appointment."), null, source);
        }
        // The same slot and day keep its draw across pauses, reloading and world saves. The entry is
        // hashed by its text, since enum hash codes change with each start; condition sets by their hash.
        String options = entry.options().stream().map(option -> option.destination() + ":" + option.weight() + ":"
            + option.activity() + ":" + option.conditions().hashCode()).toList().toString();
        // Changing the appointment's id, day, minute or options changes the execution, which
        // forces a fresh draw.
        UUID execution = UUID.nameUUIDFromBytes((entry.id() + ":" + entryDay + ":" + entry.minute() + ":" + options).getBytes(StandardCharsets.UTF_8));
        VillageLibrary.Choice previous = library.choices().get(config.villagerId());
        if (previous != null && execution.equals(previous.execution()) && clock < previous.validUntilClock()) {
            // Re-resolving notices a moved or deleted destination; if the resolved id no longer
            // matches, the choice is drawn again below.
            Location location = resolve(previous.destination(), assignment, config, library);
            // A blocked appointment is being retried; only a connected winner survives the pause.
            if (previous.destination() == null
                || Objects.equals(previous.resolvedId(), location == null ? null : location.id())) {
                // Options without an activity override follow the destination,
                // including destinations changed after the choice was saved.
                DestinationRef previousRef = previous.destination();
                var selected = entry.options().stream().filter(option -> Objects.equals(option.destination(), previousRef)).toList();
                // The activity is recomputed only when every option pointing at the saved
                // destination lacks its own activity; validity and reason stay as saved.
                if (location != null && !selected.isEmpty() && selected.stream().allMatch(option -> option.activity() == null)) {
                    SharedDestination destination = library.destinations().get(location.id());
                    ActivityType derived = destination != null
                        && destination.kind() == SharedDestination.Kind.PATROL_ROUTE
                        ? ActivityType.PATROL : location.movementMode();
                    previous = new VillageLibrary.Choice(previous.execution(), previous.destination(),
                        previous.resolvedId(), derived, previous.validUntilClock(), previous.reason());
                }
                return new Resolution(previous, location, source);
            }
        }
        record Candidate(Routine.Option option, Location location, double weight) {}
        List<Candidate> candidates = new ArrayList<>(); boolean capacityReached = false; boolean missing = false;
        for (Routine.Option option : entry.options()) {
            // Options with any unmet condition are skipped before their destination is resolved;
            // an option without conditions always passes.
            if (!option.conditions().stream().allMatch(context::matches)) continue;
            Location location = resolve(option.destination(), assignment, config, library);
            // An unresolvable destination only influences the waiting reason.
            if (location == null) { missing = true; continue; }
            double weight = option.weight();
            if (option.destination().kind() == DestinationRef.Kind.SHARED) {
                // Occupancy counts other villagers' unexpired choices with an equal reference, so
                // the villager's own choice never blocks it.
                SharedDestination destination = library.destinations().get(location.id());
                // An expired choice was already handed over and may be reused.
                long occupied = library.choices().entrySet().stream()
                    .filter(choice -> !choice.getKey().equals(config.villagerId()))
                    .map(Map.Entry::getValue)
                    .filter(choice -> choice.validUntilClock() > clock && option.destination().equals(choice.destination()))
                    .count();
                // Capacity 0 means unlimited; a full place is skipped and reported only if nothing
                // else qualifies.
                if (destination.capacity() > 0 && occupied >= destination.capacity()) { capacityReached = true; continue; }
                // Social places attract visitors; the bonus is capped at three occupants.
                if (destination.social()) weight *= 1.0 + Math.min(occupied, 3) * .05;
            }
            // Social example: weight 10 with two occupants becomes 10 * 1.10 = 11, and with five
            // it stops at 11.5.
            candidates.add(new Candidate(option, location, weight));
        }
        // The villager waits until the appointment ends or 400 ticks pass, whichever comes first.
        // Capacity outranks a missing destination, which outranks unmet conditions in the reason.
        // Because this waiting choice keeps the execution, later calls reuse it until it expires
        // and then draw again.
        if (candidates.isEmpty()) return new Resolution(new VillageLibrary.Choice(execution, null, null,
            ActivityType.STAY, Math.min(end, clock + 400), capacityReached
                ? "Waiting: destination capacity reached; retrying in 20 s."
                : missing ? "Destination missing: update this appointment."
                : "Waiting: no destination matches the conditions."), null, source);
        double total = candidates.stream().mapToDouble(Candidate::weight).sum();
        // Seeding from the execution and the villager id repeats the draw for the same appointment
        // while villagers on one routine can draw differently; the draw lies in [0, total).
        double draw = new SplittableRandom(execution.getMostSignificantBits()
            ^ config.villagerId().getLeastSignificantBits()).nextDouble(total);
        // The first candidate whose weight takes the draw below zero wins: weights 3 and 1 give a
        // total of 4, and a draw of 3.5 picks the second. The last one covers rounding where the
        // draw never drops below zero.
        Candidate selected = candidates.getLast();
        for (Candidate candidate : candidates) { draw -= candidate.weight(); if (draw < 0) { selected = candidate; break; } }
        ActivityType activity = selected.option().activity(); SharedDestination destination =
            selected.option().destination().kind() == DestinationRef.Kind.SHARED ? library.destinations().get(selected.location().id()) : null;
        // Without an option activity, patrol routes give PATROL and other places their location's
        // movement mode, as in the reuse path above.
        if (activity == null) activity = destination != null && destination.kind() == SharedDestination.Kind.PATROL_ROUTE
            ? ActivityType.PATROL : selected.location().movementMode();
        // The choice stays valid until the appointment ends, so calls within that time reuse this
        // draw.
        return new Resolution(new VillageLibrary.Choice(execution, selected.option().destination(),
            selected.location().id(), activity, end, ""), selected.location(), source);
    }
    private static long endClock(long day, int start, int end) {
        // Returns the tick of the end minute, moved to the next day when end is not after start:
        // day 5, start 1320, end 120 gives 6*24000 - 6000 + 2000 = 140000.
        return (day + (end <= start ? 1 : 0)) * 24_000L - 6_000L + (end * 50L + 2) / 3; }
    public static Location resolve(DestinationRef reference, RoutineAssignment assignment,
                                   VillagerConfig config, VillageLibrary library) {
        // A null reference, as saved by waiting choices, resolves to no location; home and work
        // read the ids stored on the assignment.
        if (reference == null) return null;
        return switch (reference.kind()) {
            case PERSONAL -> config.locations().get(reference.id());
            case PERSONAL_HOME -> config.locations().get(assignment.homeId());
            case PERSONAL_WORK -> config.locations().get(assignment.workId());
            // An id missing from the library's destinations yields null.
            case SHARED -> Optional.ofNullable(library.destinations().get(reference.id()))
                .map(SharedDestination::location).orElse(null);
        };
    }

    /** Upcoming schedule change. */
    public record Next(long clock, String label) {}
    /**
     * Collects change times from routine entries, the temporary plan and events, removes those
     * hidden by an override, and returns the earliest; null without an assignment or any
     * candidate.
     */
    public static Next next(VillagerConfig config, VillageLibrary library, long now) {
        RoutineAssignment assignment = library.assignments().get(config.villagerId());
        if (assignment == null) return null; long day = Math.floorDiv(now + 6_000, 24_000);
        int nowMinute = GameClock.minuteOfDay(now);
        List<Next> candidates = new ArrayList<>();
        Routine routine = library.routine(assignment);
        if (routine != null) for (var entry : routine.entries()) {
            long time = day * 24_000L - 6_000L + (entry.minute() * 50L + 2) / 3;
            // An entry already passed today is counted for tomorrow.
            if (time <= now) time += 24_000L;
            // The label joins each option's place name, for example "Bakery / Well".
            String label = String.join(" / ", entry.options().stream().map(option -> {
                Location location = resolve(option.destination(), assignment, config, library);
                return location == null ? "Missing destination" : location.name(); }).toList());
            candidates.add(new Next(time, label));
        }
        var temporary = assignment.temporary();
        if (temporary != null) {
            long start = temporary.day() * 24_000L - 6_000L + (temporary.start() * 50L + 2) / 3;
            long end = endClock(temporary.day(), temporary.start(), temporary.end());
            // A plan not yet over hides routine starts inside its window and adds its end as a
            // resumption; a finished plan adds nothing.
            if (end > now) {
                candidates.removeIf(candidate -> candidate.clock() >= start && candidate.clock() < end);
                candidates.add(new Next(end, "Resume current routine"));
            }
            if (start > now) candidates.add(new Next(start, "Temporary plan"));
        }
        // Disruptive specials never replace a temporary plan, but can start later.
        for (VillageLibrary.Event event : library.events().values()) {
            if (!config.villagerId().equals(event.villagerId()) && (event.groupId() == null
                || !event.groupId().equals(assignment.groupId()))) continue;
            // A cycle is also still active when its start lies on the previous day.
            long previousDay = day - (event.start() > event.end() && nowMinute < event.end() ? 1 : 0);
            long cycleDay = Math.max(event.firstDay(), previousDay);
            // Moves up to the first day on or after the base that is a whole number of periods
            // from firstDay: firstDay 10, every 7 days, base 20 gives floorMod(-10, 7) = 4, so day
            // 24.
            cycleDay += Math.floorMod(event.firstDay() - cycleDay, event.everyDays());
            long start = cycleDay * 24_000L - 6_000L + (event.start() * 50L + 2) / 3;
            long end = endClock(cycleDay, event.start(), event.end());
            // A cycle already over shifts one period ahead.
            if (end <= now) { start += event.everyDays() * 24_000L; end += event.everyDays() * 24_000L; }
            if (start > now) candidates.add(new Next(start, event.name()));
            // A still-running special is an exception in front of its resumption.
            if (event.active(day, nowMinute) && (temporary == null || !temporary.active(day, nowMinute))) {
                // Starts before the event's end are hidden, except a temporary plan's start.
                long eventEnd = end;
                candidates.removeIf(candidate -> candidate.clock() < eventEnd
                    && !candidate.label().equals("Temporary plan"));
                candidates.add(new Next(end, "Resume current routine"));
            }
        }
        if (temporary != null && temporary.active(day, nowMinute)) {
            // An active temporary plan hides everything before its end, event starts included; its
            // own resumption at end remains.
            long end = endClock(temporary.day(), temporary.start(), temporary.end());
            candidates.removeIf(candidate -> candidate.clock() < end);
        }
        return candidates.stream().min(Comparator.comparingLong(Next::clock)).orElse(null);
    }

    /** Converts the villager's personal timetable into a routine. */
    public static Routine migrate(VillagerConfig config) {
        // Each timetable entry becomes an appointment with one weight-1 personal option keeping
        // its activity; Routine's checks apply, so duplicate start minutes or more than 64 entries
        // throw.
        List<Routine.Entry> entries = config.behavior().schedule().stream().map(entry -> new Routine.Entry(
            entry.id(), entry.startMinute(), List.of(new Routine.Option(DestinationRef.personal(entry.locationId()),
                1, entry.activity(), Set.of())))).toList();
        // An empty timetable with a default place becomes one midnight appointment without an
        // activity, so the destination decides it; random ids make each migration produce a new
        // routine id.
        if (entries.isEmpty() && config.behavior().defaultLocationId() != null)
            entries = List.of(new Routine.Entry(UUID.randomUUID(), 0, List.of(new Routine.Option(
                DestinationRef.personal(config.behavior().defaultLocationId()), 1, null, Set.of()))));
        return new Routine(UUID.randomUUID(), "Personal schedule", entries);
    }
}
