package dev.welratro.base.navigation;

import dev.welratro.base.domain.Point;
import dev.welratro.base.domain.RouteDestination;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;

/** Which of a destination's waypoints comes next on the way there. */
public final class WaypointProgress {
    /** Horizontal distance, squared, within which a waypoint counts as reached. */
    private static final double REACH_SQUARED = .75D * .75D;

    private UUID location;
    private List<Point> waypoints = List.of();
    private int index;

    /** Starts tracking a destination (or its changed waypoints) unless it is already tracked. */
    public void begin(RouteDestination destination, boolean alreadyArrived) {
        if (tracks(destination) && waypoints.equals(destination.waypoints())) return;
        restore(destination, alreadyArrived ? destination.waypoints().size() : 0);
    }

    /** Moves on when the current waypoint has been reached; true when it did. */
    public boolean advance(RouteDestination destination, Point position) {
        if (!pending(destination)) return false;
        Point target = waypoints.get(index);
        double dx = target.x() - position.x(), dz = target.z() - position.z();
        if (dx * dx + dz * dz >= REACH_SQUARED || Math.abs(target.y() - position.y()) > 1.5D) return false;
        index++;
        return true;
    }

    public boolean pending(RouteDestination destination) {
        return tracks(destination) && index < waypoints.size();
    }

    public int index() {
        return index;
    }

    public Point target(RouteDestination destination) {
        return waypoints.get(index);
    }

    /** Tracks the destination at the given waypoint index, clamped to its waypoints. */
    public void restore(RouteDestination destination, int waypoint) {
        location = destination.id();
        waypoints = destination.waypoints();
        index = Math.clamp(waypoint, 0, waypoints.size());
    }

    public void reset() {
        location = null;
        waypoints = List.of();
        index = 0;
    }

    /** The feet block of a point; the inverse of {@link TraversalPolicy#feet}. */
    public static BlockPos node(Point point) {
        return BlockPos.containing(point.x(), point.y() + 1.0E-3D, point.z());
    }

    private boolean tracks(RouteDestination destination) {
        return destination != null && destination.id().equals(location);
    }
}
