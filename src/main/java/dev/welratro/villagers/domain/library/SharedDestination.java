/*
 * Validates a shared place: capacity runs from 0, meaning unlimited, to 10000, a fixed point must
 * cover a single block, and a patrol route needs two distinct waypoints. The resolver reads
 * capacity, social and kind when it weighs options and picks an activity.
 */
package dev.welratro.villagers.domain.library;

import dev.welratro.villagers.domain.Location;

import java.util.Objects;
import java.util.UUID;

/** Reusable shared place with optional social attraction. */
public record SharedDestination(Location location, Kind kind, int capacity, boolean social) {
    /** Ordinary visit, a precise fixed point, or a patrol along waypoints. */
    public enum Kind { PLACE, FIXED_POINT, PATROL_ROUTE }

    public SharedDestination {
        Objects.requireNonNull(location); Objects.requireNonNull(kind);
        if (capacity < 0 || capacity > 10000) throw new IllegalArgumentException("Capacity: 0 (unlimited) to 10000.");
        if (kind == Kind.FIXED_POINT && !location.region().isSingleBlock())
            throw new IllegalArgumentException("A fixed point must cover one block.");
        if (kind == Kind.PATROL_ROUTE && location.waypoints().stream().distinct().count() < 2)
            throw new IllegalArgumentException("A patrol needs at least two different waypoints.");
    }
    /**
     * The id is the location's id, which the resolver uses to find this destination after
     * resolving a location.
     */
    public UUID id() { return location.id(); }
}
