/*
 * Adapts a shared route preview planner to villagers. It supplies a factory for probe bodies and
 * decides which stored journey checkpoint a search may resume from. A route counts as a loop when
 * the caller asks for a shared loop or when any schedule row patrols the target location. The
 * stored checkpoint is passed on only if it matches the target location, the body's dimension and
 * an execution id. That id is either the caller's or, when there is none, the one the default
 * planner resolves for the current clock time.
 */
package dev.welratro.villagers.navigation;

import dev.welratro.base.domain.JourneyCheckpoint;
import dev.welratro.base.navigation.PathBudget;
import dev.welratro.base.navigation.RoutePreview;
import dev.welratro.base.navigation.RoutePreviewPlanner;
import dev.welratro.villagers.domain.ActivityIntent;
import dev.welratro.villagers.domain.ActivityType;
import dev.welratro.villagers.domain.Location;
import dev.welratro.villagers.domain.VillagerConfig;
import dev.welratro.villagers.server.DefaultBehaviorPlanner;
import dev.welratro.villagers.server.PlannerState;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.npc.villager.Villager;

public final class VillagerRoutePreviewPlanner {
    private final RoutePreviewPlanner planner;

    public VillagerRoutePreviewPlanner(PathBudget budget) {
        // The factory builds a new villager in the same level and copies only UUID, age and scale
        // onto it. The cast assumes every body given to the planner is a villager.
        this.planner = new RoutePreviewPlanner(budget, body -> {
            Villager source = (Villager) body;
            Villager probe = new Villager(EntityTypes.VILLAGER, body.level());
            probe.setUUID(body.getUUID());
            probe.setAge(source.getAge());
            probe.getAttribute(Attributes.SCALE)
                    .setBaseValue(body.getAttributeValue(Attributes.SCALE));
            return probe;
        });
    }

    /**
     * No shared loop and no execution id, so the checkpoint is checked against the schedule
     * resolved right now.
     */
    public RoutePreview find(Villager body, VillagerConfig config, Location location) {
        return find(body, config, location, false, null);
    }

    public RoutePreview find(Villager body, VillagerConfig config, Location location, boolean sharedLoop, UUID execution) {
        boolean loop = sharedLoop || config.behavior().schedule().stream()
                .anyMatch(row -> row.locationId().equals(location.id()) && row.activity() == ActivityType.PATROL);
        JourneyCheckpoint checkpoint = config.journey();
        // A null execution means the caller has none to compare against.
        if (execution == null) {
            checkpoint = activeCheckpoint(body, config, location);
        } else if (checkpoint != null && (!execution.equals(checkpoint.executionId())
                || !location.id().equals(checkpoint.locationId())
                || !body.level().dimension().identifier().toString().equals(checkpoint.dimension()))) {
            // With an execution id, a checkpoint saved for another execution, location id or
            // dimension is dropped and the search starts without one.
            checkpoint = null;
        }
        return planner.find(body, config, location, checkpoint, loop);
    }

    public void remove(UUID id) { planner.remove(id); }

    public void clear() { planner.clear(); }

    /**
     * Returns the config's checkpoint only if it is for this location and the body's dimension,
     * and belongs to the execution that is current now.
     */
    private static JourneyCheckpoint activeCheckpoint(Villager body, VillagerConfig config,
            Location location) {
        JourneyCheckpoint checkpoint = config.journey();
        if (checkpoint == null || !checkpoint.locationId().equals(location.id())
                || !checkpoint.dimension().equals(body.level().dimension().identifier().toString())) {
            return null;
        }
        // A fresh planner and empty state at zero active ticks recompute the intent from the
        // overworld clock alone.
        ActivityIntent intent = new DefaultBehaviorPlanner().resolve(config, new PlannerState(),
                ((ServerLevel) body.level()).getOverworldClockTime(), 0).orElse(null);
        return intent != null && intent.executionId().equals(checkpoint.executionId()) ? checkpoint : null;
    }
}
