package dev.welratro.base.navigation;

import dev.welratro.base.domain.PathPreference;
import dev.welratro.base.domain.Point;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;

/**
 * A cheapest-first search from one feet block to the nearest of several target blocks under a
 * {@link TraversalPolicy}, run a number of positions at a time. Steps go to the four neighbours,
 * one block up or down a drop of at most three.
 */
final class RouteSearch {
    /** Positions one search (and its emergency retry) may examine before it stops with the best partial route. */
    static final int MAX_EXAMINED = 16_384;
    /** Nodes a route may have. */
    static final int MAX_NODES = 1023;
    /** How far, in blocks, a route may stray sideways beyond the box around its start and targets. */
    static final int MARGIN = 32;

    /** A search position; recovered tells a recovering body has reached an allowed floor. */
    private record State(BlockPos pos, boolean recovered) {}

    private record Entry(State state, Entry parent, double cost, double estimate, int nodes) {}

    private final BlockPos start;
    private final Set<BlockPos> targets;
    private final int accuracy;
    private final int minX, minZ, maxX, maxZ;
    /** The area the search stays in: the start and targets with MARGIN around them. */
    private final int lowX, lowZ, highX, highZ;
    private final Map<BlockPos, Boolean> standable = new HashMap<>();
    private final Map<BlockPos, Boolean> passable = new HashMap<>();
    private final Map<BlockPos, PathPreference> preferences = new HashMap<>();
    private PriorityQueue<Entry> open;
    private Map<State, Double> costs;
    private Set<State> closed;
    private TraversalPolicy.SurfaceMode mode;
    private Entry nearest, recovery;
    private long examined;
    private int examinedInMode;
    private boolean limited, unloaded, continuable;
    private double minimumCost;

    RouteSearch(TraversalPolicy policy, BlockPos start, Set<BlockPos> targets, int accuracy) {
        this.start = start;
        this.targets = Set.copyOf(targets);
        this.accuracy = accuracy;
        minX = this.targets.stream().mapToInt(BlockPos::getX).min().orElse(start.getX());
        minZ = this.targets.stream().mapToInt(BlockPos::getZ).min().orElse(start.getZ());
        maxX = this.targets.stream().mapToInt(BlockPos::getX).max().orElse(start.getX());
        maxZ = this.targets.stream().mapToInt(BlockPos::getZ).max().orElse(start.getZ());
        lowX = Math.min(minX, start.getX()) - MARGIN;
        lowZ = Math.min(minZ, start.getZ()) - MARGIN;
        highX = Math.max(maxX, start.getX()) + MARGIN;
        highZ = Math.max(maxZ, start.getZ()) + MARGIN;
        restart(policy, policy.rulesActive() && preference(policy, start) == PathPreference.FORBIDDEN
                ? TraversalPolicy.SurfaceMode.RECOVERY : TraversalPolicy.SurfaceMode.NORMAL);
    }

    boolean matches(Set<BlockPos> targets, int accuracy) {
        return this.accuracy == accuracy && this.targets.equals(targets);
    }

    /**
     * Examines up to count positions; returns the route when the search has finished (reaching a
     * target, or the best partial route), or null while more steps are needed.
     */
    Path step(TraversalPolicy policy, int count) {
        try {
            for (int n = 0; n < count && !open.isEmpty(); n++) {
                Entry at = open.poll();
                if (!closed.add(at.state())) continue;
                examined++;
                if (goal(at.state().pos())) return route(at, true);
                if (nearest == null || closer(at, nearest)) nearest = at;
                if (mode == TraversalPolicy.SurfaceMode.RECOVERY && at.state().recovered()
                        && (recovery == null || at.cost() < recovery.cost())) recovery = at;
                if (++examinedInMode >= MAX_EXAMINED) break;
                expand(policy, at);
            }
            if (!open.isEmpty() && examinedInMode < MAX_EXAMINED) return null;
            // No allowed route was found: cross forbidden floors when the rules permit it.
            if (mode != TraversalPolicy.SurfaceMode.EMERGENCY_CROSSING && policy.emergencyCrossing()) {
                restart(policy, TraversalPolicy.SurfaceMode.EMERGENCY_CROSSING);
                return null;
            }
            limited = examinedInMode >= MAX_EXAMINED;
            return partial();
        } finally {
            unloaded |= policy.encounteredUnloaded();
            if (unloaded) policy.markUnloaded();
        }
    }

    /**
     * Ends the search now with the best partial route: back to the nearest allowed floor when
     * recovering, otherwise as close to the targets as it came.
     */
    Path partial() {
        continuable = recovery != null;
        return route(recovery != null ? recovery : nearest != null ? nearest
                : new Entry(new State(start, true), null, 0D, 0D, 1), false);
    }

    /** Whether the finished route, though short of a target, leads a recovering body back to an allowed floor. */
    boolean canContinue() {
        return continuable;
    }

    long examined() {
        return examined;
    }

    boolean limited() {
        return limited;
    }

    TraversalPolicy.SurfaceMode mode() {
        return mode;
    }

    /** The feet points of the best route found so far. */
    List<Point> bestPoints() {
        List<Point> points = new ArrayList<>();
        if (nearest != null) for (Entry at = nearest; at != null; at = at.parent()) points.addFirst(TraversalPolicy.feetOf(at.state().pos()));
        return points;
    }

    private void restart(TraversalPolicy policy, TraversalPolicy.SurfaceMode mode) {
        this.mode = mode;
        examinedInMode = 0;
        minimumCost = policy.minimumCost();
        open = new PriorityQueue<>(Comparator.comparingDouble(Entry::estimate));
        costs = new HashMap<>();
        closed = new HashSet<>();
        nearest = null;
        recovery = null;
        State first = new State(start, mode != TraversalPolicy.SurfaceMode.RECOVERY);
        costs.put(first, 0D);
        open.add(new Entry(first, null, 0D, estimate(start), 1));
    }

    private void expand(TraversalPolicy policy, Entry at) {
        if (at.nodes() >= MAX_NODES) return;
        BlockPos from = at.state().pos();
        for (Direction direction : Direction.HORIZONTALS) {
            BlockPos next = step(policy, from, direction);
            if (next == null || next.getX() < lowX || next.getX() > highX || next.getZ() < lowZ || next.getZ() > highZ) continue;
            PathPreference preference = preference(policy, next);
            boolean forbidden = preference == PathPreference.FORBIDDEN;
            if (forbidden && (mode == TraversalPolicy.SurfaceMode.NORMAL
                    || mode == TraversalPolicy.SurfaceMode.RECOVERY && at.state().recovered())) continue;
            State state = new State(next, at.state().recovered() || !forbidden);
            double cost = at.cost() + policy.cost(next, preference) + (next.getY() != from.getY() ? .5D : 0D);
            if (closed.contains(state) || cost >= costs.getOrDefault(state, Double.MAX_VALUE)) continue;
            costs.put(state, cost);
            open.add(new Entry(state, at, cost, cost + estimate(next), at.nodes() + 1));
        }
    }

    /** Where a step in this direction lands: level, one block up, or a drop of up to three. */
    private BlockPos step(TraversalPolicy policy, BlockPos from, Direction direction) {
        BlockPos side = from.relative(direction);
        if (standable(policy, side)) return side;
        if (passable(policy, side) && passable(policy, side.above())) {
            for (int drop = 1; drop <= 3; drop++) {
                BlockPos below = side.below(drop);
                if (standable(policy, below)) return below;
                if (!passable(policy, below)) return null;
            }
            return null;
        }
        return passable(policy, from.above(policy.height())) && standable(policy, side.above()) ? side.above() : null;
    }

    private boolean goal(BlockPos pos) {
        if (accuracy <= 0) return targets.contains(pos);
        for (BlockPos target : targets) if (target.distManhattan(pos) <= accuracy) return true;
        return false;
    }

    /** A lower bound of the remaining cost: the horizontal distance to the targets' bounds. */
    private double estimate(BlockPos pos) {
        int dx = Math.max(0, Math.max(minX - pos.getX(), pos.getX() - maxX));
        int dz = Math.max(0, Math.max(minZ - pos.getZ(), pos.getZ() - maxZ));
        return (dx + dz) * minimumCost;
    }

    private boolean closer(Entry a, Entry b) {
        double ea = a.estimate() - a.cost(), eb = b.estimate() - b.cost();
        return ea < eb || ea == eb && a.cost() < b.cost();
    }

    private Path route(Entry end, boolean reached) {
        LinkedList<Node> nodes = new LinkedList<>();
        for (Entry at = end; at != null; at = at.parent())
            nodes.addFirst(new Node(at.state().pos().getX(), at.state().pos().getY(), at.state().pos().getZ()));
        return new Path(nodes, end.state().pos(), reached);
    }

    private boolean standable(TraversalPolicy policy, BlockPos pos) {
        return standable.computeIfAbsent(pos, policy::standable);
    }

    private boolean passable(TraversalPolicy policy, BlockPos pos) {
        return passable.computeIfAbsent(pos, policy::passable);
    }

    private PathPreference preference(TraversalPolicy policy, BlockPos pos) {
        return preferences.computeIfAbsent(pos, policy::preference);
    }
}
