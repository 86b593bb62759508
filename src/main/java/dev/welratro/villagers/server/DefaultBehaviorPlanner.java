/*
 * Resolves the activity from the schedule alone and ignores the planner state and active ticks.
 * With no schedule rows, the intent targets the default location, using the location id as
 * execution id and the location's movement mode as activity. If that location is not in the
 * config, the result is empty. Otherwise the schedule resolver picks the row for the clock time
 * and config revision. That row's execution id, location and activity then make up the intent.
 */
package dev.welratro.villagers.server;

import dev.welratro.base.domain.ScheduleEntry;
import dev.welratro.base.domain.ScheduleResolver;
import dev.welratro.villagers.domain.ActivityIntent;
import dev.welratro.villagers.domain.ActivityType;
import dev.welratro.villagers.domain.BehaviorSettings;
import dev.welratro.villagers.domain.Location;
import dev.welratro.villagers.domain.VillagerConfig;

import java.util.Optional;
import java.util.UUID;

public final class DefaultBehaviorPlanner implements BehaviorPlanner {
    @Override
    public Optional<ActivityIntent> resolve(VillagerConfig config, PlannerState state,
                                            long clockTime, long activeTicks) {
        BehaviorSettings behavior = config.behavior();
        if (behavior.schedule().isEmpty()) {
            Location location = config.locations().get(behavior.defaultLocationId());
            return location == null
                    ? Optional.empty()
                    : Optional.of(new ActivityIntent(location.id(), location.id(),
                    location.movementMode(), location.name()));
        }
        // A non-empty schedule that cannot be resolved throws here instead of returning empty.
        ScheduleResolver.Resolution<ActivityType> resolved = ScheduleResolver
                .resolve(behavior.schedule(), clockTime, config.revision()).orElseThrow();
        ScheduleEntry<ActivityType> selected = resolved.entry();
        UUID execution = resolved.executionId();
        // Expects the selected row's location id to be present in the config's locations.
        return Optional.of(new ActivityIntent(execution, selected.locationId(),
                selected.activity(), config.locations().get(selected.locationId()).name()));
    }
}
