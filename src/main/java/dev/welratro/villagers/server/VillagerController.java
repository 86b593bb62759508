/*
 * Takes over one villager's movement by swapping its vanilla PathNavigation for a
 * ManagedGroundNavigation, and hands the original back on close() if the swap is still in place.
 * Each server tick, tick() picks one mode: emergency flight, a paused stop, plain vanilla
 * behaviour, or walking the villager to a configured Location chosen by a routine or the planner.
 * In the walking mode it handles waypoints, position reservations, sleep and a fallback location.
 * Route searches are queued through the shared PathBudget and run later in searchNow(), which puts
 * the path into the brain's PATH memory. Failures go through fail(), which stores a ProblemRecord
 * and schedules a retry. allows() filters brain behaviours so vanilla goals do not fight the
 * controller, and the counters and timers in the fields are shared by all these methods.
 */
package dev.welratro.villagers.server;

import dev.welratro.base.domain.JourneyCheckpoint;
import dev.welratro.base.domain.Point;
import dev.welratro.base.domain.Region;
import dev.welratro.base.mixin.MobNavigationAccess;
import dev.welratro.base.navigation.LocationResolver;
import dev.welratro.base.navigation.ManagedGroundNavigation;
import dev.welratro.base.navigation.PathBudget;
import dev.welratro.base.navigation.RouteDiagnostics;
import dev.welratro.base.navigation.RoutePreview;
import dev.welratro.base.navigation.TraversalPolicy;
import dev.welratro.base.navigation.WaypointProgress;
import dev.welratro.base.server.PositionReservations;
import dev.welratro.villagers.domain.ActivityIntent;
import dev.welratro.villagers.domain.ActivityType;
import dev.welratro.villagers.domain.Location;
import dev.welratro.villagers.domain.ProblemRecord;
import dev.welratro.villagers.domain.VillagerConfig;
import dev.welratro.villagers.domain.library.RoutineResolver;
import dev.welratro.villagers.storage.VillagerRepository;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.behavior.BehaviorControl;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.schedule.Activity;
import net.minecraft.world.phys.Vec3;

/**
 * Owns the villager's navigation slot, so close() must run before the controller is dropped or the
 * managed navigation stays installed on the body.
 */
public final class VillagerController implements AutoCloseable {
    private final Villager body;
    private final ServerLevel level;
    private final VillagerRepository repository;
    /**
     * The villager's own navigation, captured in the constructor and put back by close().
     */
    private final PathNavigation original;
    private final ManagedGroundNavigation navigation;
    private final PathBudget budget;
    private final PositionReservations reservations;
    private final LocationSleepController sleep;
    private final ManagedDoors doors;
    private final BehaviorPlanner planner = new DefaultBehaviorPlanner();
    private final PlannerState plan = new PlannerState();
    private final LocationResolver resolver = new LocationResolver();
    private final WaypointProgress waypoints = new WaypointProgress();
    /**
     * A separate progress tracker, so a trip to the fallback location does not move the main
     * journey's waypoint index.
     */
    private final WaypointProgress fallbackWaypoints = new WaypointProgress();
    private VillagerConfig config;
    /**
     * Id of the activity intent now being run. When the selected intent has a different id, tick()
     * resets all per-execution state.
     */
    private UUID execution;
    /**
     * When non-null, the controller travels to this location instead of the selected one, after
     * the selected one failed.
     */
    private UUID fallbackId;
    private boolean lockFacing;
    private Point progressPosition, stayPosition, lastAttemptPosition;
    /**
     * Game-tick timestamps. reservationWait is -1 while the villager is not waiting on an occupied
     * exact spot.
     */
    private long nextSearch, lastProgress, sequence, dangerUntil, nextRetry, reservationWait = -1L;
    /**
     * Counts finished non-wander searches. Three of them with the navigation idle turn into a
     * failure.
     */
    private int attempts;
    private boolean ownsMovement, emergency, failed;
    private String status = "Applying settings";
    private RouteState routeState = RouteState.IDLE;
    /**
     * Failure code used when attempts run out. It keeps the latest specific reason, such as STUCK,
     * and otherwise falls back to this default.
     */
    private ProblemRecord.Code lastFailure = ProblemRecord.Code.NO_PATH_WITHIN_LIMITS;
    /**
     * Overworld clock of the last non-wander search. -1 means none, and fail() then uses the
     * current clock instead.
     */
    private long lastAttemptClock = -1L;
    /**
     * Used to spot a jump of more than 8 blocks within one tick, for example a teleport, which
     * restarts the journey.
     */
    private Point previousTickPosition;
    /**
     * Lets the saved journey checkpoint be applied only to the first execution this controller
     * sees.
     */
    private boolean restorePending = true;
    /**
     * Candidate targets kept while an incremental search is pending, so resumed searches aim at
     * the same set. stopMovement() clears it.
     */
    private Set<BlockPos> searchTargets;
    /**
     * searchStartedNanos is 0 when no search is running. Both values are wall-clock nanoseconds,
     * not game ticks.
     */
    private long searchStartedNanos, nextDiagnosticNanos;

    private RoutePreview lastRoute = RoutePreview.empty(RoutePreview.Status.WAITING);

    /** Live route while searching or moving, otherwise the most recent computed route. */
    public RoutePreview liveRoute() {
        return navigation.searchPending() || !navigation.isDone() ? navigation.liveRoute() : lastRoute;
    }

    /**
     * The countdown shows time until the retry while failed, and time until the next search
     * otherwise. Both are clamped at 0. The problem is read fresh from the repository, not from
     * the cached config.
     */
    public VillagerStatus snapshot(boolean editing) {
        return new VillagerStatus(status + (navigation.searchPending()
                ? "\nSearch progress: " + navigation.examinedPositions() + " positions checked" : ""), routeState,
                lastAttemptClock, attempts, failed
                ? Math.max(0, nextRetry - level.getGameTime()) : Math.max(0, nextSearch - level.getGameTime()),
                repository.find(body.getUUID()).map(VillagerConfig::problem).orElse(null), editing);
    }

    public VillagerController(Villager body, VillagerConfig config, VillagerRepository repository, PathBudget budget,
            PositionReservations reservations) {
        // The public constructor creates its own door manager. The package-private one below
        // accepts an injected ManagedDoors.
        this(body, config, repository, budget, reservations, new ManagedDoors());
    }

    VillagerController(Villager body, VillagerConfig config, VillagerRepository repository, PathBudget budget,
            PositionReservations reservations, ManagedDoors doors) {
        this.doors = doors;
        this.budget = budget;
        this.body = body;
        this.level = (ServerLevel) body.level();
        this.config = config;
        this.repository = repository;
        this.reservations = reservations;
        // Reads the vanilla navigation through the mixin accessor and stops it, so any path it was
        // following does not carry over.
        original = ((MobNavigationAccess) body).welratro$getNavigation();
        original.stop();
        navigation = new ManagedGroundNavigation(body, level, budget);
        // The sleep controller drives the same managed navigation that is installed on the body on
        // the next line.
        sleep = new LocationSleepController(body, navigation);
        ((MobNavigationAccess) body).welratro$setNavigation(navigation);
    }

    public Villager body() {
        return body;
    }

    public void alertDanger() {
        // Opens the same 40-tick emergency window that tick() sets when it sees a threat itself.
        dangerUntil = level.getGameTime() + 40;
    }

    public String status() {
        return status;
    }

        /**
         * Without a routine resolution, tick() lets the built-in planner choose the activity.
         */
        public void tick(VillagerConfig current, boolean dialogPause) {
            tick(current, dialogPause, null);
        }

    /**
     * Runs once per server tick. Door handling and config change detection come first. Then
     * emergency, pause, routine, planner and failure checks return early in that order, and only
     * after them do travel, arrival or search logic run.
     */
    public void tick(VillagerConfig current, boolean dialogPause, RoutineResolver.Resolution routine) {
        long now = level.getGameTime();
        // Heartbeat logging is throttled by real time to once every 5 seconds, not by game ticks.
        if (System.nanoTime() >= nextDiagnosticNanos) {
            nextDiagnosticNanos = System.nanoTime() + 5_000_000_000L;
            RouteDiagnostics.event(body, "CONTROLLER_HEARTBEAT", () -> "tick=" + now
                    + " clock=" + level.getOverworldClockTime() + " status=" + status + " routeState=" + routeState
                    + " dialogPause=" + dialogPause + " onGround=" + body.onGround()
                    + " pending=" + navigation.searchPending() + " examined=" + navigation.examinedPositions()
                    + " queued=" + budget.queued(body.getUUID()) + " pathDone=" + navigation.isDone()
                    + " failed=" + failed + " attempts=" + attempts + " nextSearch=" + nextSearch
                    + " nextRetry=" + nextRetry + " budget=" + budget.metrics());
        }
        doors.tick();
        doors.approach(body);
        // A new config revision drops the whole execution and planner state. A change only to
        // movement or locations keeps the execution but stops the current path and clears both
        // timers, so a new search can start at once.
        if (current.revision() != config.revision()) {
            RouteDiagnostics.event(body, "CONFIG_REVISION_RESET", () -> "old=" + config.revision()
                    + " new=" + current.revision());
            resetExecution();
            plan.reset();
        } else if (!current.movement().equals(config.movement()) || !current.locations().equals(config.locations())) {
            RouteDiagnostics.event(body, "SHARED_SETTINGS_RESET", () -> "movementChanged="
                    + !current.movement().equals(config.movement())
                    + " locationsChanged=" + !current.locations().equals(config.locations()));
            stopMovement();
            nextSearch = 0L;
            nextRetry = 0L;
        }
        // Replaced only after the comparisons above, which need the old value.
        config = current;
        var currentPosition = position();
        // The squared distance is compared with 64, which means 8 blocks. For example, going from
        // x=0 to x=9 gives 81 > 64. Failure, fallback and attempts are cleared so the new place is
        // treated as a fresh start.
        if (previousTickPosition != null && previousTickPosition.distanceSquared(currentPosition) > 64D) {
            sleep.reset();
            stopMovement();
            failed = false;
            fallbackId = null;
            attempts = 0;
            nextSearch = 0L;
            progressPosition = currentPosition;
            routeState = RouteState.SEARCHING;
        }
        previousTickPosition = currentPosition;
        // Hostile or attacking entities count as a threat only within 12 blocks (144 = 12²).
        boolean threat = body.isOnFire() || body.isInWater() || body.isInLava()
                || body.getBrain().getMemory(MemoryModuleType.NEAREST_HOSTILE).filter(
                        entity -> entity.isAlive() && entity.distanceToSqr(body) < 144D).isPresent()
                || body.getBrain().getMemory(MemoryModuleType.HURT_BY_ENTITY).filter(
                        entity -> entity.isAlive() && entity.distanceToSqr(body) < 144D).isPresent()
                || body.getBrain().isActive(Activity.PANIC) || body.getBrain().isActive(Activity.RAID);
        // Every threatened tick pushes the end of the emergency 40 ticks ahead, so emergency stays
        // on for 40 ticks after the last threat and the status then reads as recovering.
        if (threat) dangerUntil = now + 40L;
        emergency = dangerUntil > now;
        if (emergency) {
            sleep.reset();
            // Gives up ownership so vanilla panic and flee behaviours can move the villager, under
            // a danger traversal policy.
            setOwnership(false);
            navigation.setPolicy(policy(null, null, true));
            status = threat ? "Fleeing from danger" : "Recovering after danger";
            routeState = threat ? RouteState.FLEEING : RouteState.RECOVERING;
            return;
        }

        // Keeps ownership while paused, so vanilla walk behaviours stay blocked and the villager
        // holds still. routeState is left unchanged.
        if (dialogPause || body.isTrading() || body.isPassenger() || body.isLeashed()) {
            setOwnership(true);
            stopMovement();
            status = body.isPassenger() || body.isLeashed() ? "Waiting for transport" : "In conversation";
            return;
        }
        ActivityIntent selected;
        // A routine that resolved to no location leaves the villager blocked in place, showing the
        // routine's own reason.
        if (routine != null && routine.location() == null) {
            sleep.reset();
            setOwnership(true);
            stopMovement();
            status = routine.choice().reason();
            routeState = RouteState.BLOCKED;
            return;
        }
        // Cleared on every tick and set again only in the STAY branch, so a facing lock never
        // outlives that activity.
        lockFacing = false;
        selected = routine == null
                ? planner.resolve(config, plan, level.getOverworldClockTime(), 0L).orElse(null)
                : new ActivityIntent(routine.choice().execution(), routine.location().id(),
                routine.choice().activity(), routine.location().name());
        // With no activity chosen, the villager goes back to vanilla AI, with a policy that has no
        // destination or containment.
        if (selected == null) {
            sleep.reset();
            setOwnership(false);
            navigation.setPolicy(policy(null, null, false));
            status = "Vanilla behaviour";
            routeState = RouteState.IDLE;
            return;
        }
        // A new intent starts clean. A stored problem that belongs to a different execution is
        // cleared from the repository.
        if (!selected.executionId().equals(execution)) {
            resetExecution();
            execution = selected.executionId();
            if (config.problem() != null && !execution.equals(config.problem().executionId()))
                repository.recordProblem(body.getUUID(), null);
            var checkpoint = config.journey();
            // The checkpoint is restored only when its execution, location and dimension all match
            // the current ones. Otherwise the journey starts from the first waypoint.
            if (restorePending && checkpoint != null && execution.equals(checkpoint.executionId())
                    && checkpoint.locationId().equals(selected.locationId())
                    && checkpoint.dimension().equals(level.dimension().identifier().toString())) {
                waypoints.restore(config.locations().get(selected.locationId()), checkpoint.waypointIndex());
                plan.lastLocation = checkpoint.lastLocationId();
            }
            restorePending = false;
            // A stored problem for this same execution puts the villager back into the failed
            // state. The retry comes after 200 ticks plus a per-entity offset; for example, entity
            // id 57 gives 200 + 17 = 217 ticks. floorMod keeps the offset between 0 and 39 even
            // for negative ids.
            if (config.problem() != null && execution.equals(config.problem().executionId())) {
                failed = true;
                lastFailure = config.problem().code();
                routeState = config.problem().code() == ProblemRecord.Code.AREA_UNAVAILABLE
                        ? RouteState.UNLOADED
                        : config.problem().code() == ProblemRecord.Code.TARGET_INVALID
                        ? RouteState.OTHER_DIMENSION
                        : lastFailure == ProblemRecord.Code.SEARCH_LIMIT_REACHED
                        ? RouteState.SEARCH_LIMIT : RouteState.BLOCKED;
                nextRetry = now + 200 + Math.floorMod(body.getId(), 40);
                fallbackId = config.behavior().fallbackLocationId();
                if (config.problem().fallbackFailed()) fallbackId = null;
            }
        }
        setOwnership(true);
        Location fallback = config.locations().get(fallbackId);
        // The villager counts as at the fallback only when it is inside the region and no fallback
        // waypoints are left.
        var atFallback = fallback != null && fallback.region().contains(
                position(), body.getBbWidth(), body.getBbHeight()) && !fallbackWaypoints.pending(fallback);
        // A retry starts once the delay has passed, and only if there is no fallback or the
        // villager has reached it. All failure bookkeeping is cleared so travel to the main
        // location begins again.
        if (failed && now >= nextRetry && (fallbackId == null || atFallback)) {
            stopMovement();
            failed = false;
            fallbackId = null;
            attempts = 0;
            nextSearch = 0L;
            lastAttemptPosition = null;
            reservationWait = -1L;
        }
        // With no fallback to walk to, a failed villager stands still. The countdown rounds ticks
        // up to whole seconds: 41 ticks gives (41 + 19) / 20 = 3 s, and the result is never below
        // 1 s.
        if (failed && fallbackId == null) {
            stopMovement();
            blockedIndicator();
            status = (lastFailure == ProblemRecord.Code.SEARCH_LIMIT_REACHED
                    ? "Search limit reached; retrying automatically in "
                    : "Route blocked; retrying automatically in ")
                    + Math.max(1L, (nextRetry - now + 19) / 20) + " s";
            return;
        }
        // While a fallback is active it replaces the selected location as the destination.
        var location = config.locations().get(fallbackId == null ? selected.locationId() : fallbackId);
        if (location == null) {
            stopMovement();
            status = "Location missing";
            return;
        }
        // A destination in another dimension cannot be walked to, so it fails at once as
        // TARGET_INVALID.
        if (!location.dimension().equals(level.dimension().identifier().toString())) {
            routeState = RouteState.OTHER_DIMENSION;
            fail(location, ProblemRecord.Code.TARGET_INVALID);
            return;
        }
        boolean inside = location.region().contains(position(), body.getBbWidth(), body.getBbHeight());
        // A sleeping villager counts as inside even when its bed lies outside the region, so
        // travel does not restart.
        if (sleep.sleeping()) inside = true;
        boolean exact = location.region().isSingleBlock();
        // For a single-block region, arriving also needs a horizontal distance under 0.3 blocks
        // from the block centre.
        boolean arrived = inside && (!exact || Math.hypot(body.getX() - location.region().center().x(),
                body.getZ() - location.region().center().z()) < 0.3D);
        var journey = fallbackId == null ? waypoints : fallbackWaypoints;
        var patrol = fallbackId == null && selected.activity() == ActivityType.PATROL;
        // Patrol loops between waypoints, so fewer than two distinct waypoints is rejected before
        // any journey starts.
        if (patrol && location.waypoints().stream().distinct().count() < 2) {
            stopMovement();
            status = "Walking round needs at least two different waypoints in " + location.name();
            return;
        }
        // For patrols the begin flag is always false, so having arrived in the region never cuts a
        // patrol short.
        journey.begin(location, arrived && !patrol);
        if (journey.advance(
                location,
                position())) {
            // When advance reports true, the current path and attempt counters are dropped so the
            // next search starts fresh.
            stopMovement();
            attempts = 0;
            nextSearch = 0L;
            lastAttemptPosition = null;
        }
        // A patrol that has no waypoints left is wound back to index 0 and searches again, which
        // makes it loop.
        if (patrol && !journey.pending(location)) {
            journey.restore(location, 0);
            stopMovement();
            nextSearch = 0L;
        }
        // Only the main journey is saved, so a fallback trip never overwrites the saved waypoint
        // progress.
        if (fallbackId == null) checkpoint(location, journey);
        arrived = arrived && !journey.pending(location);
        if (sleep.sleeping()) arrived = true;
        // Exact, non-patrol spots need a reservation. The wait is measured from the first refused
        // tick, and after more than 100 ticks (5 s) the location fails as LOCATION_BUSY.
        if (exact && !patrol && !reservations.acquire(location, body.getUUID(), now)) {
            stopMovement();
            status = "Waiting: place occupied";
            if (reservationWait < 0L) reservationWait = now;
            if (now - reservationWait > 100L) fail(location, ProblemRecord.Code.LOCATION_BUSY);
            return;
        }
        reservationWait = -1L;
        if (!exact || patrol) reservations.release(body.getUUID());
        // After arrival the policy contains movement to the region, so wandering stays inside.
        // While travelling it has no containment.
        navigation.setPolicy(policy(arrived ? location.region() : null, location, false));
        if (arrived) {
            if (navigation.isDone()) lastRoute = new RoutePreview(
                    RoutePreview.Status.ALREADY_THERE, List.of(position()));
            routeState = RouteState.IDLE;
            if (fallbackId == null && config.problem() != null)
                repository.recordProblem(body.getUUID(), null);
            attempts = 0;
            // The fallback retry timer is set only on the first arrival at that location, detected
            // by comparing with plan.lastLocation. Later ticks there do not push it back.
            if (fallbackId != null && !location.id().equals(plan.lastLocation))
                nextRetry = now + 200 + Math.floorMod(body.getId(), 40);
            plan.lastLocation = location.id();
            if (fallbackId == null) checkpoint(location, journey);
            // Ends vanilla sleep when the sleep controller has no sleep of its own in progress.
            if (body.isSleeping() && !sleep.sleeping()) body.stopSleeping();
            if (sleep.tick(location)) {
                if (sleep.sleeping()) {
                    stopMovement();
                    body.setDeltaMovement(Vec3.ZERO);
                }
                status = sleep.sleeping() ? "Sleeping in " + location.name()
                        : "Looking for a bed in " + location.name();
            } else if (!exact && selected.activity() != ActivityType.STAY
                    && selected.activity() != ActivityType.LOOK_AROUND) {
                status = "Wandering in " + location.name();
                if (navigation.isDone() && now >= nextSearch) search(location, true);
            } else {
                stopMovement();
                if (stayPosition == null) stayPosition = position();
                // STAY pins all three rotations to the location's facing and erases LOOK_TARGET,
                // so look behaviours cannot turn the villager.
                lockFacing = selected.activity() == ActivityType.STAY;
                if (lockFacing) {
                    body.getBrain().eraseMemory(MemoryModuleType.LOOK_TARGET);
                    body.setYRot(location.facing());
                    body.setYHeadRot(location.facing());
                    body.setYBodyRot(location.facing());
                }
                status = fallbackId == null
                        ? "Staying in " + location.name()
                        : "Waiting in " + location.name() + "; retrying the route automatically";
            }
            return;
        }
        sleep.reset();
        status = (fallbackId == null ? "Travelling to " : "Fallback route to ") + location.name();
        if (patrol) status = "Walking round: " + location.name();
        // The surface mode chosen by the policy overrides the travel status. RECOVERY is checked
        // last, so it wins if both checks could apply.
        if (navigation.policy().surfaceMode() == TraversalPolicy.SurfaceMode.EMERGENCY_CROSSING) {
            status = "Emergency crossing to " + location.name();
            routeState = RouteState.EMERGENCY_CROSSING;
        }
        if (navigation.policy().surfaceMode() == TraversalPolicy.SurfaceMode.RECOVERY) {
            status = "Recovering to an allowed surface";
            routeState = RouteState.RECOVERING_TO_ALLOWED_SURFACE;
        }
        if (journey.pending(location)) status += " via waypoint "
                + (journey.index() + 1) + "/" + location.waypoints().size();
        // Once the villager is 4 blocks (16 = 4²) from where the counted attempts began, the
        // attempts start over.
        if (lastAttemptPosition != null
                && position().distanceSquared(lastAttemptPosition) >= 16D) {
            attempts = 0;
            lastAttemptPosition = position();
        }
        // After one second of real search time, the status shows that a longer route is being
        // searched.
        if (searchStartedNanos != 0L && System.nanoTime() - searchStartedNanos >= 1_000_000_000L)
            status = status + "; searching a longer route";
        if (navigation.isDone()) {
            // With the path finished and the search timer due, a fourth search is not made. After
            // three counted attempts the journey fails with the last recorded reason.
            if (now >= nextSearch) {
                if (attempts >= 3) fail(location, lastFailure);
                else search(location, false);
            }
        } else if (progressPosition == null || position().distanceSquared(progressPosition) > .16D) {
            progressPosition = position();
            lastProgress = now;
        } else if (now - lastProgress > 100L) {
            stopMovement();
            nextSearch = now + 20L;
            lastFailure = ProblemRecord.Code.STUCK;
            routeState = RouteState.SEARCHING;
        }
    }

    private TraversalPolicy policy(Region containment, Location destination, boolean danger) {
        return TraversalPolicy.forLocation(level, body, config, containment, destination, danger);
    }

    /**
     * Runs at most one queued job per villager. The job is skipped if the villager has died or
     * been removed by the time the budget runs it.
     */
    private void search(Location location, boolean wander) {
        if (budget.queued(body.getUUID())) return;
        if (searchStartedNanos == 0L) searchStartedNanos = System.nanoTime();
        if (!wander) routeState = RouteState.BUDGET;
        budget.submit(body.getUUID(), () -> {
            if (body.isRemoved() || !body.isAlive()) return;
            searchNow(location, wander);
            // After a completed wander search, the next one waits 60 plus 0–99 ticks. The spread
            // comes from the UUID hash and the sequence counter.
            if (wander && !navigation.budgetDenied() && !navigation.searchPending()) nextSearch = level.getGameTime()
                    + 60 + Math.floorMod(body.getUUID().hashCode() + sequence, 100);
        });
    }

    private void searchNow(Location location, boolean wander) {
        long now = level.getGameTime();
        // Searches start only from the ground. In the air, the next attempt is 10 ticks later.
        if (!body.onGround()) {
            routeState = RouteState.SETTLING;
            nextSearch = now + 10;
            return;
        }
        // Without a free search slot the request is repeated on the next tick, and no attempt is
        // counted.
        if (!navigation.requestSearchSlot()) {
            if (!wander) routeState = RouteState.BUDGET;
            nextSearch = now + 1;
            return;
        }
        if (!wander) {
            lastAttemptClock = level.getOverworldClockTime();
            routeState = RouteState.SEARCHING;
        }
        // A search still in progress keeps its stored candidates. New candidates are built only
        // when no search is pending.
        Set<BlockPos> candidates = navigation.searchPending() ? searchTargets : null;
        if (candidates == null) {
            RouteDiagnostics.event(body, "DESTINATION", () -> "id=" + location.id()
                    + " name=" + location.name() + " dimension=" + location.dimension()
                    + " region=" + location.region() + " wander=" + wander
                    + " waypointIndex=" + (fallbackId == null ? waypoints : fallbackWaypoints).index()
                    + " waypoints=" + location.waypoints() + " " + navigation.policy().diagnosticSettings());
            candidates = resolver.candidates(
                level, body, location, navigation.policy(), body.getUUID().hashCode() ^ (navigation.searchPending() ? sequence : ++sequence), wander);
            var journey = fallbackId == null ? waypoints : fallbackWaypoints;
            // A pending waypoint replaces all candidates with that one node, and only if the
            // policy can stand there. Otherwise the set stays empty and the route fails as
            // WAYPOINT_UNREACHABLE.
            if (!wander && journey.pending(location)) {
                candidates.clear();
                var point = WaypointProgress.node(journey.target(location));
                if (navigation.policy().canStand(point)) candidates.add(point);
            }
            // Wandering drops candidates within about 0.9 blocks (0.8 squared) of the villager, so
            // it does not pick the spot it is already on.
            if (wander) candidates.removeIf(point -> point.distToCenterSqr(body.position()) < .8D);
            searchTargets = candidates;
            RouteDiagnostics.event(body, "CANDIDATES", () -> "count=" + searchTargets.size()
                    + " positions=" + searchTargets + " lastEvaluationRejection=" + navigation.policy().lastRejection());
        }
        var journey = fallbackId == null ? waypoints : fallbackWaypoints;
        // No candidates at all: a travel search counts an attempt and fails at once, while a
        // wander search just waits 60 ticks.
        if (candidates.isEmpty()) {
            searchStartedNanos = 0L;
            lastRoute = new RoutePreview(RoutePreview.Status.NO_DESTINATION_FLOOR, List.of(position()));
            if (!wander) {
                attempts++;
                lastFailure = navigation.policy().encounteredUnloaded()
                        ? ProblemRecord.Code.AREA_UNAVAILABLE
                        : journey.pending(location) ? ProblemRecord.Code.WAYPOINT_UNREACHABLE
                        : ProblemRecord.Code.NO_STANDING_POSITION;
            }
            nextSearch = now + 60;
            if (!wander) fail(location, lastFailure);
            return;
        }
        var path = navigation.createControllerPath(candidates, 0);
        // A path search that was denied by the budget or has not finished yet is resumed on the
        // next tick, keeping the same candidates.
        if (navigation.budgetDenied() || navigation.searchPending()) {
            nextSearch = now + 1;
            if (!wander) routeState = navigation.budgetDenied() ? RouteState.BUDGET : RouteState.SEARCHING;
            return;
        }
        // Attempts count only finished searches, and the first finished search marks where the
        // attempts began.
        if (!wander) {
            if (lastAttemptPosition == null) lastAttemptPosition = position();
            attempts++;
        }
        searchStartedNanos = 0L;
        lastRoute = navigation.describe(path, path != null && path.canReach()
                ? RoutePreview.Status.FOUND : RoutePreview.Status.NO_ROUTE);
        // Default spacing before the next search is 40 ticks plus 0–16 ticks from the entity id.
        nextSearch = now + 40 + Math.floorMod(body.getId(), 17);
        // The path is rejected if it is null, partial and unable to continue, partial with fewer
        // than two nodes, reachable but ending outside the candidates, or refused by the
        // navigation. A path of 1023 or more nodes is reported as a search limit.
        if (path == null || (!path.canReach() && !navigation.searchCanContinue())
                || (path.getNodeCount() < 2 && !path.canReach())
                || (path.canReach() && !candidates.contains(path.getTarget()))
                || !navigation.moveControllerPath(path, .5D)) {
            if (!wander) lastFailure = navigation.policy().encounteredUnloaded()
                    ? ProblemRecord.Code.AREA_UNAVAILABLE
                    : navigation.searchLimited() || path != null && path.getNodeCount() >= 1023
                    ? ProblemRecord.Code.SEARCH_LIMIT_REACHED : ProblemRecord.Code.NO_PATH_WITHIN_LIMITS;
            lastRoute = new RoutePreview(RoutePreview.Status.NO_ROUTE, lastRoute.points());
            if (!wander) fail(location, lastFailure);
            return;
        }
        // An accepted partial path only leads back toward an allowed surface, not to the
        // destination.
        if (!wander) routeState = path.canReach()
                ? RouteState.AVAILABLE : RouteState.RECOVERING_TO_ALLOWED_SURFACE;
        nextSearch = now + 1;
        // A working route to the main location clears any stored problem.
        if (!wander && fallbackId == null)
            repository.recordProblem(body.getUUID(), null);
        // Resets the stuck-detection baseline, so the 100-tick no-progress window starts from this
        // path.
        progressPosition = position();
        lastProgress = now;
        body.getBrain().setMemory(MemoryModuleType.PATH, path);
    }

    private void blockedIndicator() {
        // Each villager shows the marker once every 10 ticks, with its phase set by the entity id,
        // so nearby villagers do not all emit on the same tick.
        if (level.getGameTime() % 10L != Math.floorMod(body.getId(), 10)) return;
        for (double height : new double[] { .12D, .34D, .43D, .52D })
            level.sendParticles(new DustParticleOptions(0xFFFF55, .65F), body.getX(),
                    body.getY() + body.getBbHeight() + height, body.getZ(), 1, 0D, 0D, 0D, 0D);
    }

    /**
     * Stores the failure, stops movement and starts the retry timer. A failure while already on
     * the fallback is stored as FALLBACK_UNREACHABLE, and no new fallback is chosen.
     */
    private void fail(Location location, ProblemRecord.Code code) {
        RouteDiagnostics.event(body, "JOURNEY_FAILURE", () -> "code=" + code
                + " destination=" + location.name() + " destinationId=" + location.id()
                + " attempts=" + attempts + " examined=" + navigation.examinedPositions()
                + " limited=" + navigation.searchLimited()
                + " pending=" + navigation.searchPending()
                + " lastEvaluationRejection="
                + (navigation.policy() == null ? "no_policy" : navigation.policy().lastRejection()));
        stopMovement();
        boolean wasFallback = fallbackId != null;
        var journey = wasFallback ? fallbackWaypoints : waypoints;
        repository.recordProblem(body.getUUID(), new ProblemRecord(
                wasFallback ? ProblemRecord.Code.FALLBACK_UNREACHABLE : code, location.name(), execution,
                lastAttemptClock >= 0 ? lastAttemptClock : level.getOverworldClockTime(), attempts, wasFallback,
                journey.pending(location) ? "Waypoint " + (journey.index() + 1)
                        + (code == ProblemRecord.Code.SEARCH_LIMIT_REACHED
                        ? ": search limit reached before a route was confirmed. Check the live route and floor rules."
                        : " could not be reached. Check this point, passages and allowed floor blocks.") : "Check the live route, passages and allowed floor blocks. No automatic teleport will bypass your rules."));
        failed = true;
        lastFailure = code;
        routeState = code == ProblemRecord.Code.AREA_UNAVAILABLE ? RouteState.UNLOADED
                : code == ProblemRecord.Code.TARGET_INVALID ? RouteState.OTHER_DIMENSION
                : code == ProblemRecord.Code.SEARCH_LIMIT_REACHED ? RouteState.SEARCH_LIMIT : RouteState.BLOCKED;
        // A search-limit failure waits 600 ticks before retrying, any other failure 40 ticks, each
        // plus 0–19 ticks from the entity id.
        nextRetry = level.getGameTime() + (code == ProblemRecord.Code.SEARCH_LIMIT_REACHED ? 600 : 40)
                + Math.floorMod(body.getId(), 20);
        var candidate = wasFallback ? null : config.behavior().fallbackLocationId();
        // A fallback that is the same location that just failed is ignored, leaving the villager
        // waiting in place.
        fallbackId = Objects.equals(candidate, location.id()) ? null : candidate;
        attempts = 0;
        nextSearch = level.getGameTime() + 40L;
    }

    /**
     * Door-closing behaviours are always refused. During emergency only HOME behaviours are
     * refused. Without ownership everything runs. With ownership, walk and home behaviours are
     * refused, and look behaviours run only when the villager is idle and its facing is not
     * locked.
     */
    public boolean allows(BehaviorControl<?> behavior) {
        if (behavior.getRequiredMemories().contains(MemoryModuleType.DOORS_TO_CLOSE)) return false;
        if (emergency) return !behavior.getRequiredMemories().contains(MemoryModuleType.HOME);
        if (!ownsMovement) return true;
        var memories = behavior.getRequiredMemories();
        return (!memories.contains(MemoryModuleType.LOOK_TARGET) || navigation.isDone() && !lockFacing)
                && !memories.contains(MemoryModuleType.WALK_TARGET) && !memories.contains(MemoryModuleType.HOME);
    }

    /**
     * ownsMovement is set before the loop, so allows() judges the running behaviours by the new
     * ownership and stops those that are no longer allowed.
     */
    private void setOwnership(boolean value) {
        if (ownsMovement == value) return;
        ownsMovement = value;
        navigation.setControllerOwned(value);
        for (BehaviorControl<? super Villager> behavior : body.getBrain().getRunningBehaviors())
            if (!allows(behavior))
                behavior.doStop(level, body, level.getGameTime());
        stopMovement();
    }

    private Point position() {
        return TraversalPolicy.point(body.position());
    }

    private void stopMovement() {
        // Clearing searchTargets makes the next searchNow build a fresh candidate set. The
        // move-control wait and zero speed stop the step already under way.
        searchStartedNanos = 0L;
        navigation.stop();
        searchTargets = null;
        body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        body.getBrain().eraseMemory(MemoryModuleType.PATH);
        body.getMoveControl().setWait();
        body.setSpeed(0F);
    }

    /**
     * Returns every per-execution field to its start value and frees this villager's reservation,
     * so the next intent begins with no stale failure, waypoint or fallback state.
     */
    private void resetExecution() {
        lastRoute = RoutePreview.empty(RoutePreview.Status.WAITING);
        sleep.reset();
        stopMovement();
        reservations.release(body.getUUID());
        execution = null;
        fallbackId = null;
        attempts = 0;
        failed = false;
        nextSearch = 0L;
        stayPosition = null;
        lastAttemptPosition = null;
        waypoints.reset();
        fallbackWaypoints.reset();
        reservationWait = -1L;
        progressPosition = null;
        routeState = RouteState.SEARCHING;
        lastAttemptClock = -1L;
        lastFailure = ProblemRecord.Code.NO_PATH_WITHIN_LIMITS;
    }

    private void checkpoint(Location location, WaypointProgress journey) {
        // Saves the execution, location, dimension, waypoint index and last location, which is
        // what tick() checks before restoring a journey.
        repository.recordJourney(body.getUUID(), new JourneyCheckpoint(execution, location.id(),
                level.dimension().identifier().toString(), journey.index(), plan.lastLocation));
    }

    @Override
    public void close() {
        sleep.reset();
        stopMovement();
        navigation.setControllerOwned(false);
        reservations.release(body.getUUID());
        // Puts the original navigation back only if the managed one is still installed, so a
        // navigation installed later by something else is not overwritten.
        if (((MobNavigationAccess) body).welratro$getNavigation() == navigation)
            ((MobNavigationAccess) body).welratro$setNavigation(original);
    }
}
