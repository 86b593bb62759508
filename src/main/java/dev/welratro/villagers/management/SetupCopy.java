/*
 * Builds a plan that copies chosen parts of one villager's setup onto another and returns the
 * target's new config and routine assignment. Each source location selected by the options gets a
 * fresh id. That id mapping is then used to rewrite the copied places' route exclusions and the
 * schedule's personal destinations. Parts that are not selected are taken from the target's
 * current config and assignment. Invalid choices are rejected with an IllegalArgumentException
 * that carries a readable message.
 */
package dev.welratro.villagers.management;

import dev.welratro.base.domain.MovementProfile;
import dev.welratro.villagers.domain.BehaviorSettings;
import dev.welratro.villagers.domain.Location;
import dev.welratro.villagers.domain.VillagerConfig;
import dev.welratro.villagers.domain.library.DestinationRef;
import dev.welratro.villagers.domain.library.Routine;
import dev.welratro.villagers.domain.library.RoutineAssignment;
import dev.welratro.villagers.domain.library.RoutineResolver;
import dev.welratro.villagers.domain.library.VillageLibrary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public final class SetupCopy {
    private SetupCopy() { }

    public record Options(boolean schedule, boolean movement, boolean sharedBindings, boolean groupTemplate,
                          boolean personalLocations, boolean home, boolean work) { }
    public record Result(VillagerConfig config, RoutineAssignment assignment) { }

    public static Result plan(VillagerConfig source, VillagerConfig target, VillageLibrary library, Options options) {
        if (source.villagerId().equals(target.villagerId())) throw new IllegalArgumentException("Choose a different source villager.");
        // A villager without an assignment is treated as having an empty one, so the home and work
        // lookups below still work.
        RoutineAssignment from = library.assignments().getOrDefault(source.villagerId(), RoutineAssignment.empty());
        RoutineAssignment to = library.assignments().getOrDefault(target.villagerId(), RoutineAssignment.empty());
        UUID sourceHome = from.homeId() != null ? from.homeId() : source.behavior().defaultLocationId();
        UUID targetHome = to.homeId() != null ? to.homeId() : target.behavior().defaultLocationId();
        HashMap<UUID, UUID> mapping = new HashMap<>();
        LinkedHashMap<UUID, Location> places = new LinkedHashMap<>(target.locations());
        for (Location place : source.locations().values()) {
            // A place that is both home and work is copied only if both options are on; with home
            // on and work off, for example, it is skipped.
            boolean home = place.id().equals(sourceHome), work = place.id().equals(from.workId());
            if ((home && !options.home()) || (work && !options.work()) ||
                    (!home && !work && !options.personalLocations())) continue;
            // Fresh ids keep the copies from colliding with the target's own locations, which stay
            // in places alongside them.
            mapping.put(place.id(), UUID.randomUUID());
        }
        // A second pass is needed because a route may exclude a place that comes later in the
        // loop, and that place's new id must already be in the mapping.
        for (Location place : source.locations().values()) {
            UUID id = mapping.get(place.id());
            if (id == null) continue;
            places.put(id, new Location(id, place.name(), place.dimension(), place.region(), place.facing(),
                    place.sleepAllowed(), place.movementMode(), movement(place.route(), mapping), place.waypoints(), place.sleepWindow()));
        }
        // If home was not copied, or the option is off, the target keeps its current home; work
        // follows the same rule.
        UUID home = options.home() && mapping.containsKey(sourceHome) ? mapping.get(sourceHome) : targetHome;
        UUID work = options.work() && mapping.containsKey(from.workId()) ? mapping.get(from.workId()) : to.workId();
        Routine personal = to.personal();
        if (options.schedule()) {
            // A source with an assignment uses its library routine; one without gets a routine
            // built from its config by RoutineResolver.migrate.
            Routine effective = library.assignments().containsKey(source.villagerId()) ? library.routine(from)
                    : RoutineResolver.migrate(source);
            if (effective == null) throw new IllegalArgumentException("The source schedule or template is missing.");
            // When groupTemplate is on and the assigned source has no personal routine, personal
            // is left null so the target relies on the template and group copied into the
            // assignment.
            if (options.groupTemplate() && from.personal() == null && library.assignments().containsKey(source.villagerId())) {
                personal = null;
            } else {
                ArrayList<Routine.Entry> entries = new ArrayList<>();
                for (Routine.Entry entry : effective.entries()) {
                    ArrayList<Routine.Option> choices = new ArrayList<>();
                    for (Routine.Option option : entry.options()) {
                        DestinationRef ref = option.destination();
                        if (ref.kind() == DestinationRef.Kind.PERSONAL) {
                            // Source home and work references become PERSONAL_HOME and
                            // PERSONAL_WORK bindings with no id, even when those places were
                            // copied; any other private place must be in the mapping, or the plan
                            // fails.
                            if (Objects.equals(ref.id(), sourceHome)) ref = new DestinationRef(DestinationRef.Kind.PERSONAL_HOME, null);
                            else if (Objects.equals(ref.id(), from.workId())) ref = new DestinationRef(DestinationRef.Kind.PERSONAL_WORK, null);
                            else if (mapping.containsKey(ref.id())) ref = DestinationRef.personal(mapping.get(ref.id()));
                            else throw new IllegalArgumentException("Schedule uses private place '" +
                                    (source.locations().containsKey(ref.id()) ? source.locations().get(ref.id()).name() : "Missing") +
                                    "'. Include personal locations or use Home/Work bindings first.");
                        }
                        if (ref.kind() == DestinationRef.Kind.SHARED && !options.sharedBindings()) {
                            throw new IllegalArgumentException("This schedule uses shared destinations. Enable Shared bindings to retain those references.");
                        }
                        choices.add(new Routine.Option(ref, option.weight(), option.activity(), option.conditions()));
                    }
                    entries.add(new Routine.Entry(UUID.randomUUID(), entry.minute(), choices));
                }
                personal = new Routine(UUID.randomUUID(), "Personal schedule", entries);
            }
        }
        // Copying the schedule empties the behavior's schedule list, since the personal routine
        // now carries it.
        BehaviorSettings behavior = new BehaviorSettings(options.home() ? home : target.behavior().defaultLocationId(),
                options.schedule() ? List.of() : target.behavior().schedule(), target.behavior().fallbackLocationId());
        VillagerConfig config = target.withLocations(places).withBehavior(behavior);
        // Movement settings come from the source, except the excluded locations, which stay the
        // target's own.
        if (options.movement()) {
            config = config.withMovement(new MovementProfile(source.movement().enabled(), source.movement().blocks(),
                    target.movement().excludedLocations(), source.movement().variation(), source.movement().onlyListed(),
                    source.movement().emergencyCrossing())).withSharedPalette(source.useSharedPalette());
        }
        // Template and group come from the source only with groupTemplate, and the temporary
        // routine is dropped whenever the schedule is copied.
        RoutineAssignment assignment = new RoutineAssignment(
                options.groupTemplate() ? from.templateId() : to.templateId(),
                options.groupTemplate() ? from.groupId() : to.groupId(), personal, home, work,
                options.schedule() ? null : to.temporary());
        return new Result(config.withProblem(null).withJourney(null), assignment);
    }

    /**
     * Remaps route exclusions to the new ids and drops any excluded place that was not copied; for
     * example, exclusions {A, B} with only A copied become {A's new id}.
     */
    private static MovementProfile movement(MovementProfile profile, Map<UUID, UUID> mapping) {
        HashSet<UUID> excluded = new HashSet<>();
        for (UUID id : profile.excludedLocations()) if (mapping.containsKey(id)) excluded.add(mapping.get(id));
        return new MovementProfile(profile.enabled(), profile.blocks(), excluded, profile.variation(),
                profile.onlyListed(), profile.emergencyCrossing());
    }
}
