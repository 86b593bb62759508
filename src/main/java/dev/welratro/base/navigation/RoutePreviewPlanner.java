package dev.welratro.base.navigation;

import dev.welratro.base.domain.JourneyCheckpoint;
import dev.welratro.base.domain.NavigationSettings;
import dev.welratro.base.domain.Point;
import dev.welratro.base.domain.RouteDestination;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.pathfinder.Path;

/**
 * Plans the whole route of a body to a destination, through its remaining waypoints, with a probe
 * body so the real one never moves. The work is spread over calls under the shared budget and
 * kept per body until it is removed.
 */
public final class RoutePreviewPlanner {
    private final PathBudget budget;
    private final Function<Mob, ? extends Mob> probes;
    private final LocationResolver resolver = new LocationResolver();
    private final Map<UUID, Plan> plans = new HashMap<>();

    /** probes makes a stand-in body (same id and size, not in the world) for a body. */
    public RoutePreviewPlanner(PathBudget budget, Function<Mob, ? extends Mob> probes) {
        this.budget = budget;
        this.probes = probes;
    }

    /**
     * The route from the body to the location: from the checkpoint's waypoint (or the first), then
     * into the area, or back to the first waypoint for a loop. SEARCHING while unfinished; call
     * again on later ticks.
     */
    public RoutePreview find(Mob body, NavigationSettings settings, RouteDestination location, JourneyCheckpoint checkpoint,
            boolean loop) {
        List<Object> key = List.of(settings, location, loop, checkpoint == null ? -1 : checkpoint.waypointIndex(),
                body.blockPosition());
        Plan plan = plans.get(body.getUUID());
        if (plan == null || !plan.key.equals(key)) {
            plan = new Plan(key, body, settings, location, checkpoint == null ? 0 : checkpoint.waypointIndex(), loop);
            plans.put(body.getUUID(), plan);
        }
        return plan.advance();
    }

    public void remove(UUID body) {
        plans.remove(body);
    }

    public void clear() {
        plans.clear();
    }

    private final class Plan {
        private final List<Object> key;
        private final ServerLevel level;
        private final Mob probe;
        private final ManagedGroundNavigation navigation;
        private final NavigationSettings settings;
        private final RouteDestination location;
        /** The waypoints still to walk; null stands for the destination's area. */
        private final List<Point> stops = new ArrayList<>();
        private final List<Point> points = new ArrayList<>();
        private Set<BlockPos> targets;
        private int leg;
        private RoutePreview result;

        Plan(List<Object> key, Mob body, NavigationSettings settings, RouteDestination location, int from, boolean loop) {
            this.key = key;
            this.level = (ServerLevel) body.level();
            this.settings = settings;
            this.location = location;
            probe = probes.apply(body);
            probe.setPos(body.getX(), body.getY(), body.getZ());
            navigation = new ManagedGroundNavigation(probe, level, budget);
            navigation.setControllerOwned(true);
            List<Point> waypoints = location.waypoints();
            stops.addAll(waypoints.subList(Math.min(from, waypoints.size()), waypoints.size()));
            if (!loop) stops.add(null);
            else if (!waypoints.isEmpty()) stops.add(waypoints.getFirst());
            points.add(TraversalPolicy.point(body.position()));
        }

        RoutePreview advance() {
            while (result == null && leg < stops.size()) {
                navigation.setPolicy(TraversalPolicy.forLocation(level, probe, settings, null, location, false));
                if (targets == null) targets = targets(stops.get(leg));
                if (targets.isEmpty()) return result = new RoutePreview(RoutePreview.Status.NO_DESTINATION_FLOOR, points);
                Path path = navigation.createControllerPath(targets, 0);
                if (path == null) return new RoutePreview(RoutePreview.Status.SEARCHING, points);
                points.addAll(ManagedGroundNavigation.points(path, 1));
                if (!path.canReach()) return result = new RoutePreview(RoutePreview.Status.NO_ROUTE, points);
                BlockPos end = path.getTarget();
                probe.setPos(end.getX() + .5D, end.getY(), end.getZ() + .5D);
                targets = null;
                leg++;
            }
            return Objects.requireNonNullElseGet(result, () -> result = new RoutePreview(RoutePreview.Status.FOUND, points));
        }

        private Set<BlockPos> targets(Point stop) {
            if (stop == null) return resolver.candidates(level, probe, location, navigation.policy(), probe.getUUID().hashCode(), false);
            BlockPos node = WaypointProgress.node(stop);
            return navigation.policy().canStand(node) ? Set.of(node) : Set.of();
        }
    }
}
