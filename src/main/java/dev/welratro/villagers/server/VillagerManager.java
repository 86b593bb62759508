/*
 * Runs custom routines for villagers by keeping one VillagerController per villager UUID.
 * Controllers are created lazily on tick and are shared the same door manager, position
 * reservations and server path budget. Each tick resolves the villager's routine through a
 * per-villager cache and merges the routine's location into the config. Pauses, editor holds and
 * forced-danger flags are game-time expiry maps consulted on tick. cleanup prunes them, and remove
 * or close release a controller together with its previews, reservations and budget entries.
 */
package dev.welratro.villagers.server;

import dev.welratro.base.navigation.PathBudget;
import dev.welratro.base.navigation.RoutePreview;
import dev.welratro.base.navigation.ServerPathBudgets;
import dev.welratro.base.server.ConditionProviders;
import dev.welratro.base.server.PositionReservations;
import dev.welratro.villagers.domain.ActivityType;
import dev.welratro.villagers.domain.Location;
import dev.welratro.villagers.domain.VillagerConfig;
import dev.welratro.villagers.domain.library.RoutineResolver;
import dev.welratro.villagers.domain.library.SharedDestination;
import dev.welratro.villagers.domain.library.VillageLibrary;
import dev.welratro.villagers.navigation.VillagerRoutePreviewPlanner;
import dev.welratro.villagers.storage.VillagerRepository;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.behavior.BehaviorControl;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Ravager;
import net.minecraft.world.entity.monster.illager.AbstractIllager;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.npc.villager.Villager;

public final class VillagerManager implements AutoCloseable {
    /**
     * One editor's hold on a villager, valid while the overworld game time is below expires.
     */
    private record EditHold(UUID villager, long expires) {}

    private final MinecraftServer server;
    private final VillagerRepository repository;
    private final PathBudget budget;
    private final VillagerRoutePreviewPlanner previews;
    private final ManagedDoors doors = new ManagedDoors();
    private final PositionReservations reservations = new PositionReservations();
    private final Map<UUID, VillagerController> controllers = new HashMap<>();
    /**
     * Cached routine resolution, reused only while all four keys still match the current values.
     */
    private record RoutineCache(long second, long clockMinute, long configRevision, long libraryRevision,
                                RoutineResolver.Resolution resolution) {}
    private final Map<UUID, RoutineCache> routines = new HashMap<>();
    private final Map<UUID, Long> pauses = new HashMap<>();
    /**
     * Keyed by player, so each player holds at most one villager. A villager can still be held by
     * several players.
     */
    private final Map<UUID, EditHold> editors = new HashMap<>();
    private Consumer<UUID> dangerHandler = id -> {};
    private final Map<UUID, Long> forcedDanger = new HashMap<>();

    public void dangerHandler(Consumer<UUID> handler) { this.dangerHandler = handler; }

    /**
     * Only acts on villagers being edited. Fire, lava or water count as danger immediately. The
     * hostile scan runs on one tick in five, staggered by entity id: id 12 scans when the game
     * time mod 5 is 2.
     */
    public void checkEditorDanger(Villager body) {
        if (!isBeingEdited(body.getUUID())) return;
        long now = body.level().getGameTime();
        boolean danger = body.isOnFire() || body.isInLava() || body.isInWater();
        if (!danger && now % 5L == Math.floorMod(body.getId(), 5)) {
            danger = !body.level().getEntitiesOfClass(Monster.class,
                    body.getBoundingBox().inflate(8.0),
                    monster -> monster.isAlive() && (monster instanceof Zombie
                            || monster instanceof AbstractIllager || monster instanceof Ravager)).isEmpty();
        }
        if (danger) {
            // On danger, the controller is made to alert for the next 40 ticks and the handler is
            // notified. All edit holds and the pause on this villager are dropped so it can react.
            forcedDanger.put(body.getUUID(), now + 40L);
            dangerHandler.accept(body.getUUID());
            editors.values().removeIf(e -> e.villager().equals(body.getUUID()));
            pauses.remove(body.getUUID());
        }
    }

    public void holdForEditor(UUID player, UUID villager) {
        // A new hold replaces this player's previous one and lasts 100 overworld ticks from now.
        editors.put(player, new EditHold(villager, server.overworld().getGameTime() + 100L));
    }

    public void releaseEditor(UUID player) { editors.remove(player); }

    public boolean isBeingEdited(UUID villager) {
        long now = server.overworld().getGameTime();
        // Scans every hold, so expired holds count as absent even before cleanup removes them.
        return editors.values().stream().anyMatch(e -> e.villager().equals(villager) && e.expires() > now);
    }

    public VillagerManager(MinecraftServer server, VillagerRepository repository) {
        this.budget = ServerPathBudgets.get(server);
        this.previews = new VillagerRoutePreviewPlanner(budget);
        this.server = server;
        this.repository = repository;
    }

    public void tick(Villager villager) {
        var config = repository.find(villager.getUUID()).map(repository::resolved).orElse(null);
        // A villager with no stored config, a disabled config, or neither overrides nor a library
        // assignment falls back to vanilla. Any controller it had is torn down.
        if (config == null || !config.enabled()
                || !config.hasOverrides()
                        && !repository.library().assignments().containsKey(villager.getUUID())) {
            remove(villager.getUUID()); return;
        }
        VillageLibrary library = repository.library();
        // The id offset staggers when each villager's cache "second" rolls over. For id 7 at game
        // time 13, (13 + 7) / 20 = 1, so its first second starts at time 13 rather than 20.
        long second = (server.overworld().getGameTime()
                + Math.floorMod(villager.getId(), 20)) / 20L;
        var cached = routines.get(villager.getUUID());
        // Re-resolves when the staggered second, the clock bucket (clock time times 3 over 50,
        // e.g. clock 1000 gives 60), the config revision or the library revision changes. A choice
        // is recorded only when a fresh resolution is non-null.
        if (cached == null || cached.second() != second
                || cached.clockMinute() != Math.floorDiv(villager.level().getOverworldClockTime() * 3L, 50)
                || cached.configRevision() != config.revision()
                || cached.libraryRevision() != library.revision()) {
            var result = RoutineResolver.resolve(config, library,
                    ConditionProviders.snapshot((ServerLevel) villager.level()));
            cached = new RoutineCache(second,
                    Math.floorDiv(villager.level().getOverworldClockTime() * 3L, 50),
                    config.revision(), library.revision(), result);
            routines.put(villager.getUUID(), cached);
            if (result != null) repository.recordChoice(villager.getUUID(), result.choice());
        }
        var routine = cached.resolution();
        if (routine != null && routine.location() != null) {
            // The routine's location is added to a copy of the config's locations, replacing any
            // entry with the same id. The stored config stays unchanged.
            var places = new LinkedHashMap<>(config.locations());
            places.put(routine.location().id(), routine.location());
            config = config.withLocations(places);
        }
        VillagerController controller = controllers.get(villager.getUUID());
        // The same UUID with a different entity instance, such as after a reload, gets a fresh
        // controller instead of one bound to the old body.
        if (controller != null && controller.body() != villager) {
            remove(villager.getUUID()); controller = null;
        }
        if (controller == null) {
            controller = new VillagerController(villager, config, repository, budget, reservations, doors);
            controllers.put(villager.getUUID(), controller);
        }
        // The alert repeats on every tick until the 40-tick window set by checkEditorDanger
        // passes.
        if (forcedDanger.getOrDefault(villager.getUUID(), 0L) > villager.level().getGameTime()) {
            controller.alertDanger();
        }
        controller.tick(config, pauses.getOrDefault(villager.getUUID(), 0L) > server.overworld().getGameTime(),
                routine);
    }

    public boolean allows(Villager villager, BehaviorControl<?> behavior) {
        VillagerController controller = controllers.get(villager.getUUID());
        // Villagers without a controller keep all vanilla behaviours.
        return controller == null || controller.allows(behavior);
    }

    public void pause(UUID villager) {
        // Pauses last 600 overworld ticks unless resume clears them earlier.
        pauses.put(villager, server.overworld().getGameTime() + 600L);
    }

    public void resume(UUID villager) {
        pauses.remove(villager);
    }

    public String status(UUID villager) {
        if (isBeingEdited(villager)) return "Paused while editing";
        VillagerController controller = controllers.get(villager);
        return controller == null ? "Vanilla behaviour" : controller.status();
    }

    public VillagerStatus snapshot(UUID id) {
        VillagerController controller = controllers.get(id);
        if (controller != null) return controller.snapshot(isBeingEdited(id));
        VillagerConfig config = repository.find(id).orElse(null);
        // Without a controller, the fallback reports an idle route, a last attempt of -1 and zero
        // attempts and retry ticks. A disabled config reads as paused rather than vanilla.
        return new VillagerStatus(
                config == null || config.enabled() ? "Vanilla behaviour" : "Custom behaviour paused",
                RouteState.IDLE, -1, 0, 0, config == null ? null : config.problem(),
                isBeingEdited(id));
    }

    public int activeCount() {
        return controllers.size();
    }

    public RoutePreview liveRoute(UUID id) {
        VillagerController controller = controllers.get(id);
        return controller == null ? RoutePreview.empty(RoutePreview.Status.WAITING) : controller.liveRoute();
    }

    public PathBudget.Metrics pathMetrics() { return budget.metrics(); }

    public void leave(Villager body) {
        VillagerController controller = controllers.get(body.getUUID());
        // The controller is removed only if it belongs to this body. An older instance leaving
        // cannot tear down the controller of a newer instance with the same UUID.
        if (controller == null || controller.body() == body) remove(body.getUUID());
        routines.remove(body.getUUID());
        pauses.remove(body.getUUID());
        editors.values().removeIf(edit -> edit.villager().equals(body.getUUID()));
    }

    /**
     * Clears the cache, controller and recorded problem so the next tick rebuilds everything from
     * scratch.
     */
    public void retry(UUID villager) {
        routines.remove(villager);
        remove(villager);
        repository.recordProblem(villager, null);
    }

    public RoutePreview preview(Villager body, UUID locationId) {
        // orElseThrow fails when the villager has no stored config.
        VillagerConfig config = repository.resolved(repository.find(body.getUUID()).orElseThrow());
        var location = config.locations().get(locationId);
        // A location missing from the villager's own config is looked up among the library's
        // shared destinations and added to a config copy.
        if (location == null) {
            var shared = repository.library().destinations().get(locationId);
            if (shared == null) throw new IllegalStateException("This location no longer exists.");
            location = shared.location();
            var places = new LinkedHashMap<>(config.locations()); places.put(locationId, location);
            config = config.withLocations(places);
        }
        var shared = repository.library().destinations().get(locationId);
        var choice = repository.library().choices().get(body.getUUID());
        // The preview loops when the destination is a shared patrol route, or when the villager's
        // current choice resolved to this id with a PATROL activity.
        boolean loop = shared != null && shared.kind() == SharedDestination.Kind.PATROL_ROUTE
                || choice != null && locationId.equals(choice.resolvedId())
                && choice.activity() == ActivityType.PATROL;
        return previews.find(body, config, location, loop, choice == null ? null : choice.execution());
    }

    public void remove(UUID id) {
        routines.remove(id);
        VillagerController controller = controllers.remove(id);
        // The controller is closed before reservations are released and path requests cancelled.
        if (controller != null) controller.close();
        previews.remove(id);
        reservations.release(id);
        budget.cancel(id);
    }

    public void cleanup() {
        doors.tick();
        // Door ticking and danger expiry run on every call. The rest runs only every 100 ticks.
        forcedDanger.values().removeIf(expiry -> expiry <= server.overworld().getGameTime());
        if (server.overworld().getGameTime() % 100L != 0) return;
        // The keys are copied because remove changes controllers while the loop runs.
        for (UUID id : List.copyOf(controllers.keySet())) if (controllers.get(id).body().isRemoved()) remove(id);
        pauses.values().removeIf(expiry -> expiry <= server.overworld().getGameTime());
        editors.values().removeIf(e -> e.expires() <= server.overworld().getGameTime());
    }

    @Override
    public void close() {
        controllers.values().forEach(VillagerController::close);
        controllers.clear();
        routines.clear();
        doors.close();
        pauses.clear();
        editors.clear();
        previews.clear();
    }
}
