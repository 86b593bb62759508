/*
 * Chooses a villager's current activity from its config, planner state, clock time and active tick
 * count; the result may be empty.
 */
package dev.welratro.villagers.server;

import dev.welratro.villagers.domain.ActivityIntent;
import dev.welratro.villagers.domain.VillagerConfig;

import java.util.Optional;

public interface BehaviorPlanner {
    Optional<ActivityIntent> resolve(VillagerConfig config, PlannerState state,
                                     long clockTime, long activeTicks);
}
