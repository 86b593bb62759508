/*
 * Immutable named area a villager can be sent to: a dimension, a region with a facing, sleep
 * permission, a movement mode, a route profile, waypoints and a sleep window. The canonical
 * constructor validates and normalizes every field. Every other constructor and with-method goes
 * through it, so each copy is checked again.
 */
package dev.welratro.villagers.domain;

import dev.welratro.base.domain.MovementProfile;
import dev.welratro.base.domain.Point;
import dev.welratro.base.domain.Region;
import dev.welratro.base.domain.RouteDestination;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

public record Location(UUID id, String name, String dimension, Region region, float facing, boolean sleepAllowed, ActivityType movementMode, MovementProfile route, List<Point> waypoints, SleepWindow sleepWindow) implements RouteDestination {
    public Location(UUID id, String name, String dimension, Region region, float facing, boolean sleepAllowed, ActivityType movementMode, MovementProfile route, List<Point> waypoints) {
        this(id, name, dimension, region, facing, sleepAllowed, movementMode, route, waypoints, SleepWindow.defaults());
    }
    public Location {
        Objects.requireNonNull(id); Objects.requireNonNull(region);
        // The region needs maxY minus minY of at least 2, so minY 64 with maxY 65 fails while 64
        // with 66 passes. The route goes through WalkingRules.normalize, which leaves only
        // FORBIDDEN and ALLOWED preferences. Null waypoints become an empty immutable list, and a
        // null sleep window becomes the default.
        if (region.maxY() - region.minY() < 2) throw new IllegalArgumentException("The height range must leave two blocks of body clearance."); Objects.requireNonNull(movementMode); Objects.requireNonNull(route); route = WalkingRules.normalize(route); waypoints = waypoints == null ? List.of() : List.copyOf(waypoints); sleepWindow = sleepWindow == null ? SleepWindow.defaults() : sleepWindow; if(waypoints.size() > 1024) throw new IllegalArgumentException("Maximum 1024 waypoints per route.");
        // In absolute value, coordinates are bounded to 30,000,000 horizontally and 2048
        // vertically.
        for(Point p:waypoints) if(Math.abs(p.x())>3.0E7||Math.abs(p.z())>3.0E7||Math.abs(p.y())>2048) throw new IllegalArgumentException("Waypoint is outside the world.");
        if (name == null || name.isBlank() || name.length() > 48) throw new IllegalArgumentException("Give the location a name of 1 to 48 characters.");
        // The dimension must look like a lower-case namespace:path, such as minecraft:overworld. A
        // NaN or infinite facing is rejected. Because the checks run in this order, the first one
        // that fails decides the error message.
        if (dimension == null || !dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) throw new IllegalArgumentException("Invalid dimension"); if(!Float.isFinite(facing)) throw new IllegalArgumentException("Invalid facing");
    }
    public Location(UUID id, String name, String dimension, Region region, float facing, boolean sleepAllowed, ActivityType movementMode, MovementProfile route) {
        this(id, name, dimension, region, facing, sleepAllowed, movementMode, route, List.of());
    }
    /**
     * Shortest form: no sleeping, WANDER mode, vanilla route, no waypoints and the default sleep
     * window.
     */
    public Location(UUID id, String name, String dimension, Region region, float facing) { this(id, name, dimension, region, facing, false, ActivityType.WANDER, MovementProfile.vanilla()); }
    public Location withMovementMode(ActivityType value) { return new Location(id,name,dimension,region,facing,sleepAllowed,value,route,waypoints,sleepWindow); }
    public Location withRoute(MovementProfile value) { return new Location(id,name,dimension,region,facing,sleepAllowed,movementMode,value,waypoints,sleepWindow); }
    /**
     * Replaces both the name and the sleep permission, and the new name is validated again.
     */
    public Location withProperties(String label, boolean sleep) { return new Location(id,label,dimension,region,facing,sleep,movementMode,route,waypoints,sleepWindow); }
    public Location withSleepWindow(SleepWindow value) { return new Location(id,name,dimension,region,facing,sleepAllowed,movementMode,route,waypoints,value); }
    public Location withWaypoints(List<Point> value) { return new Location(id,name,dimension,region,facing,sleepAllowed,movementMode,route,value,sleepWindow); }
}
