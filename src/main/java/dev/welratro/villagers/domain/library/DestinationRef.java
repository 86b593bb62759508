/*
 * Points an appointment option at a place without holding coordinates. PERSONAL and SHARED carry
 * the place id, while home and work are read from the villager's assignment when resolved.
 */
package dev.welratro.villagers.domain.library;

import java.util.Objects;
import java.util.UUID;

/** Floating destination slot without independent geometry. */
public record DestinationRef(Kind kind, UUID id) {
    public enum Kind { PERSONAL, SHARED, PERSONAL_HOME, PERSONAL_WORK }

    public DestinationRef {
        Objects.requireNonNull(kind);
        if (kind == Kind.PERSONAL || kind == Kind.SHARED) {
            if (id == null) throw new IllegalArgumentException("Choose a destination.");
        } else {
            // Any id passed with a home or work kind is dropped.
            id = null;
        }
    }
    public static DestinationRef personal(UUID id) { return new DestinationRef(Kind.PERSONAL, id); }
    public static DestinationRef shared(UUID id) { return new DestinationRef(Kind.SHARED, id); }
}
