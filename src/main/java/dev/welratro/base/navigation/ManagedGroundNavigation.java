package dev.welratro.base.navigation;

import dev.welratro.base.domain.Point;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.pathfinder.Path;

/**
 * A ground navigation a controller installs in a mob. Controller searches run a slice per tick
 * under the server's {@link PathBudget} and honour the {@link TraversalPolicy}; paths are followed
 * the vanilla way. While controller-owned, every other path request is refused; otherwise vanilla
 * requests are planned at once under the policy.
 */
public class ManagedGroundNavigation extends GroundPathNavigation {
    /** Positions one budgeted search step may examine. */
    private static final int STEP_POSITIONS = 1024;
    /** Positions a vanilla request may examine; it is answered at once. */
    private static final int VANILLA_POSITIONS = 2048;

    private final ServerLevel serverLevel;
    private final PathBudget budget;
    private TraversalPolicy policy;
    private RouteSearch search;
    private TraversalPolicy.SurfaceMode pathMode = TraversalPolicy.SurfaceMode.NORMAL;
    private boolean owned, denied, limited, continuable;
    private long examined, grantedTick = -1L;

    /** Copies the door and swimming abilities of the mob's current navigation. */
    public ManagedGroundNavigation(Mob body, ServerLevel level, PathBudget budget) {
        super(body, level);
        this.serverLevel = level;
        this.budget = budget;
        PathNavigation current = body.getNavigation();
        if (current != null) {
            setCanOpenDoors(current.canOpenDoors());
            setCanFloat(current.canFloat());
        }
    }

    /** While owned, only controller paths are accepted. */
    public void setControllerOwned(boolean owned) {
        this.owned = owned;
    }

    public TraversalPolicy policy() {
        return policy;
    }

    /** Replaces the policy, keeping the surface mode of the search or path under way; the path goes on. */
    public void setPolicy(TraversalPolicy policy) {
        if (policy == null) return;
        policy.surfaceMode(search != null ? search.mode() : isDone() ? TraversalPolicy.SurfaceMode.NORMAL : pathMode);
        this.policy = policy;
    }

    /** Takes this tick's search allowance from the budget; false means try again next tick. */
    public boolean requestSearchSlot() {
        long now = serverLevel.getGameTime();
        if (grantedTick == now) return true;
        denied = !budget.acquire();
        if (!denied) grantedTick = now;
        return !denied;
    }

    /**
     * Searches a slice further toward the nearest of the targets (feet blocks) under the policy.
     * Returns the finished route, reached or partial, or null while the search is pending or the
     * budget refused this tick; the same targets resume the search.
     */
    public Path createControllerPath(Set<BlockPos> targets, int accuracy) {
        Objects.requireNonNull(policy, "policy");
        if (search == null || !search.matches(targets, accuracy)) {
            search = new RouteSearch(policy, mob.blockPosition(), targets, accuracy);
            limited = false;
            continuable = false;
        }
        if (grantedTick != serverLevel.getGameTime() && !requestSearchSlot()) return null;
        grantedTick = -1L;
        denied = false;
        long started = System.nanoTime();
        Path path = search.step(policy, STEP_POSITIONS);
        budget.record(System.nanoTime() - started);
        if (path == null) return null;
        examined = search.examined();
        limited = search.limited();
        continuable = search.canContinue();
        pathMode = search.mode();
        search = null;
        return path;
    }

    /** Follows a controller path; false when there is none to follow. */
    public boolean moveControllerPath(Path path, double speed) {
        return super.moveTo(path, speed);
    }

    @Override
    public boolean moveTo(Path path, double speed) {
        return !owned && super.moveTo(path, speed);
    }

    /** Vanilla requests: refused while owned, otherwise planned at once under the policy. */
    @Override
    public Path createPath(BlockPos target, int accuracy) {
        if (owned || target == null) return null;
        if (policy == null) return super.createPath(target, accuracy);
        RouteSearch request = new RouteSearch(policy, mob.blockPosition(), Set.of(target), accuracy);
        Path path = request.step(policy, VANILLA_POSITIONS);
        return path != null ? path : request.partial();
    }

    /** Stops the path and drops any pending search. */
    @Override
    public void stop() {
        super.stop();
        search = null;
    }

    public boolean searchPending() {
        return search != null;
    }

    /** The last request found no budget this tick. */
    public boolean budgetDenied() {
        return denied;
    }

    /** The last finished search stopped at its position limit. */
    public boolean searchLimited() {
        return limited;
    }

    /** The last finished route falls short but leads back to an allowed floor, so it is worth following. */
    public boolean searchCanContinue() {
        return continuable;
    }

    /** Positions examined by the current search, or by the last one. */
    public long examinedPositions() {
        return search != null ? search.examined() : examined;
    }

    /** The path's nodes as feet points; an empty route for no path. */
    public RoutePreview describe(Path path, RoutePreview.Status status) {
        return new RoutePreview(status, path == null ? List.of() : points(path, 0));
    }

    /** The search's best route so far, the rest of the path being followed, or WAITING. */
    public RoutePreview liveRoute() {
        if (search != null) return new RoutePreview(RoutePreview.Status.SEARCHING, search.bestPoints());
        if (isDone()) return RoutePreview.empty(RoutePreview.Status.WAITING);
        return new RoutePreview(path.canReach() ? RoutePreview.Status.FOUND : RoutePreview.Status.PARTIAL,
                points(path, Math.max(0, path.getNextNodeIndex() - 1)));
    }

    /** The feet points of the path's nodes from index from on. */
    static List<Point> points(Path path, int from) {
        List<Point> points = new ArrayList<>();
        for (int i = from; i < path.getNodeCount(); i++) points.add(TraversalPolicy.feetOf(path.getNodePos(i)));
        return points;
    }
}
