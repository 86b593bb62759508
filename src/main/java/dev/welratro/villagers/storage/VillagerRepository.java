/*
 * Defines the storage contract for villager configs. Writes are guarded by revision numbers: each
 * write names the revision it expects, and a mismatch is meant to reject it. Shared palettes, the
 * village library and atomic batch edits are optional. Their default methods either throw
 * UnsupportedOperationException or do nothing, so a minimal implementation only needs the abstract
 * methods.
 */
package dev.welratro.villagers.storage;

import dev.welratro.base.domain.JourneyCheckpoint;
import dev.welratro.base.domain.MovementProfile;
import dev.welratro.villagers.domain.ProblemRecord;
import dev.welratro.villagers.domain.VillagerConfig;
import dev.welratro.villagers.domain.library.VillageLibrary;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public interface VillagerRepository {
    Optional<VillagerConfig> find(UUID villagerId);

    Collection<VillagerConfig> all();

    default Map<String, String> recoveryNotices() {
        return Map.of();
    }

    VillagerConfig save(VillagerConfig config, long expectedRevision);

    default void saveBatch(List<VillagerConfig> configs, VillageLibrary library, long expectedLibraryRevision) {
        throw new UnsupportedOperationException("Atomic management edits unavailable.");
    }

    void remove(UUID villagerId, long expectedRevision);

    void recordProblem(UUID villagerId, ProblemRecord problem);

    default void recordJourney(UUID villagerId, JourneyCheckpoint journey) {}

    /**
     * The default forget removes a record using its current revision, so it never fails a revision
     * check, and it does nothing when the villager is unknown.
     */
    default void forget(UUID villagerId) {
        find(villagerId).ifPresent(config -> remove(villagerId, config.revision()));
    }

    default MovementProfile sharedPalette() { return MovementProfile.vanilla(); }

    default long paletteRevision() { return 0; }

    default void savePalette(MovementProfile palette, long expectedRevision) {
        throw new UnsupportedOperationException("Shared palettes unavailable.");
    }

    /**
     * With the shared palette in use, every movement setting comes from the shared profile except
     * excludedLocations, which stays per-villager. This fits the rule that a shared palette may
     * not refer to private places.
     */
    default VillagerConfig resolved(VillagerConfig config) {
        if (!config.useSharedPalette()) return config;
        MovementProfile shared = sharedPalette();
        return config.withMovement(new MovementProfile(
                shared.enabled(), shared.blocks(), config.movement().excludedLocations(),
                shared.variation(), shared.onlyListed(), shared.emergencyCrossing()));
    }

    default VillageLibrary library() { return VillageLibrary.empty(); }

    default void saveLibrary(VillageLibrary library, long expectedRevision) {
        throw new UnsupportedOperationException("World library unavailable.");
    }

    default void recordChoice(UUID villagerId, VillageLibrary.Choice choice) {}

    boolean allowSelfClaim();

    void setAllowSelfClaim(boolean value);
}
