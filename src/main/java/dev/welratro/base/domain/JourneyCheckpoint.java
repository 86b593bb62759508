package dev.welratro.base.domain;

import java.util.Objects;
import java.util.UUID;

/**
 * Saved progress along a destination's waypoints for one run of an appointment; lastLocationId
 * may be null.
 */
public record JourneyCheckpoint(UUID executionId, UUID locationId, String dimension, int waypointIndex, UUID lastLocationId) {
    public JourneyCheckpoint {
        Objects.requireNonNull(executionId); Objects.requireNonNull(locationId); Objects.requireNonNull(dimension);
        if (waypointIndex < 0) throw new IllegalArgumentException("Invalid waypoint index.");
    }
}
