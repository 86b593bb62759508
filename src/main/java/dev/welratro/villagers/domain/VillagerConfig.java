/*
 * Immutable per-villager settings covering owner, trusted players, revision, locations, behavior
 * plan, movement profile, last problem and journey. The canonical constructor copies collections,
 * normalizes the movement profile and requires every location id used by the plan or the excluded
 * set to exist in the location map. With-methods rebuild through it, so an edit leaving a dangling
 * reference throws. withoutLocation strips those references before removing a location. The
 * revision changes only through withRevision.
 */
package dev.welratro.villagers.domain;

import dev.welratro.base.domain.JourneyCheckpoint;
import dev.welratro.base.domain.MovementProfile;
import dev.welratro.base.domain.NavigationSettings;
import dev.welratro.base.domain.ScheduleEntry;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public record VillagerConfig(UUID villagerId, UUID ownerId, Set<UUID> trustedPlayers, long revision, boolean enabled, Map<UUID, Location> locations, BehaviorSettings behavior, MovementProfile movement, ProblemRecord problem, JourneyCheckpoint journey, boolean useSharedPalette) implements NavigationSettings {
    /**
     * The shorter constructors leave the journey null and useSharedPalette false.
     */
    public VillagerConfig(UUID villagerId, UUID ownerId, Set<UUID> trustedPlayers, long revision, boolean enabled, Map<UUID, Location> locations, BehaviorSettings behavior, MovementProfile movement, ProblemRecord problem) {
        this(villagerId, ownerId, trustedPlayers, revision, enabled, locations, behavior, movement, problem, null);
    }
    public VillagerConfig(UUID villagerId, UUID ownerId, Set<UUID> trustedPlayers, long revision, boolean enabled, Map<UUID, Location> locations, BehaviorSettings behavior, MovementProfile movement, ProblemRecord problem, JourneyCheckpoint journey) {
        this(villagerId, ownerId, trustedPlayers, revision, enabled, locations, behavior, movement, problem, journey, false);
    }
    public VillagerConfig {
        // Locations are copied into an insertion-ordered map and wrapped read-only. Later edits to
        // the caller's map have no effect here, and iteration keeps the caller's order.
        Objects.requireNonNull(villagerId); Objects.requireNonNull(ownerId); Objects.requireNonNull(behavior); Objects.requireNonNull(movement); movement = WalkingRules.normalize(movement); trustedPlayers = Set.copyOf(trustedPlayers); locations = Collections.unmodifiableMap(new LinkedHashMap<>(locations));
        // Limits are at most 128 locations, at most 32 trusted players and a non-negative
        // revision.
        if (locations.size() > 128 || trustedPlayers.size() > 32 || revision < 0) throw new IllegalArgumentException("Invalid villager settings");
        // Each key must equal its location's own id, so lookups by key and Location.id() agree.
        for (var e : locations.entrySet()) if(!e.getKey().equals(e.getValue().id())) throw new IllegalArgumentException("Location identity mismatch");
        requireLocation(locations, behavior.defaultLocationId()); requireLocation(locations, behavior.fallbackLocationId()); for(var e:behavior.schedule()) requireLocation(locations,e.locationId()); for(UUID id:movement.excludedLocations()) requireLocation(locations,id);
    }
    public VillagerConfig withSharedPalette(boolean value) { return new VillagerConfig(villagerId,ownerId,trustedPlayers,revision,enabled,locations,behavior,movement,problem,journey,value); }
    private static void requireLocation(Map<UUID,Location> locations, UUID id) { if(id!=null&&!locations.containsKey(id)) throw new IllegalArgumentException("A setting refers to a missing location."); }
    public static VillagerConfig unconfigured(UUID villager, UUID owner) { return new VillagerConfig(villager, owner, Set.of(), 0, true, Map.of(), BehaviorSettings.vanilla(), MovementProfile.vanilla(), null); }
    /**
     * True only when the config is enabled and there is a default location, a schedule or an
     * enabled movement profile. A fallback location alone does not count.
     */
    public boolean hasOverrides() { return enabled && (behavior.active() || movement.enabled()); }
    public VillagerConfig withLocations(Map<UUID, Location> v) { return copy(ownerId,enabled,v,behavior,movement,problem); }
    public VillagerConfig withBehavior(BehaviorSettings v) { return copy(ownerId,enabled,locations,v,movement,problem); }
    public VillagerConfig withMovement(MovementProfile v) { return copy(ownerId,enabled,locations,behavior,v,problem); }
    public VillagerConfig withEnabled(boolean v) { return copy(ownerId,v,locations,behavior,movement,problem); }
    /**
     * Changing the owner leaves the trusted-player set as it was.
     */
    public VillagerConfig withOwner(UUID v) { return copy(v,enabled,locations,behavior,movement,problem); }
    public VillagerConfig withTrustedPlayers(Set<UUID> value) { return new VillagerConfig(villagerId,ownerId,value,revision,enabled,locations,behavior,movement,problem,journey,useSharedPalette); }
    public VillagerConfig withProblem(ProblemRecord v) { return copy(ownerId,enabled,locations,behavior,movement,v); }
    public VillagerConfig withJourney(JourneyCheckpoint value) { return new VillagerConfig(villagerId,ownerId,trustedPlayers,revision,enabled,locations,behavior,movement,problem,value,useSharedPalette); }
    public VillagerConfig withRevision(long v) { return new VillagerConfig(villagerId,ownerId,trustedPlayers,v,enabled,locations,behavior,movement,problem,journey,useSharedPalette); }
    public VillagerConfig withoutLocation(UUID id) {
        var places = new LinkedHashMap<>(locations); places.remove(id);
        // The default and fallback are cleared if they point at the removed id, and every schedule
        // entry for it is dropped. For example, a schedule of three entries with two at that
        // location keeps one.
        var plan = new BehaviorSettings(Objects.equals(behavior.defaultLocationId(), id) ? null : behavior.defaultLocationId(), behavior.schedule().stream().filter(e -> !e.locationId().equals(id)).toList(), Objects.equals(behavior.fallbackLocationId(), id) ? null : behavior.fallbackLocationId());
        var excluded = new HashSet<>(movement.excludedLocations()); excluded.remove(id);
        var profile = new MovementProfile(movement.enabled(), movement.blocks(), excluded, movement.variation(), movement.onlyListed(), movement.emergencyCrossing());
        // The problem record is cleared as well, even when the id was not in the map.
        return copy(ownerId, enabled, places, plan, profile, null);
    }
    /**
     * Shared builder for most with-methods. It keeps villagerId, trusted players, revision,
     * journey and the shared-palette flag, so the with-methods for those fields call the
     * constructor directly.
     */
    private VillagerConfig copy(UUID owner, boolean active, Map<UUID, Location> places, BehaviorSettings plan, MovementProfile profile, ProblemRecord error) { return new VillagerConfig(villagerId, owner, trustedPlayers, revision, active, places, plan, profile, error, journey, useSharedPalette); }
}
