/*
 * Immutable carrier pairing an activity with its location, execution id and label.
 */
package dev.welratro.villagers.domain;

import java.util.UUID;

public record ActivityIntent(UUID executionId, UUID locationId, ActivityType activity, String label) {}
