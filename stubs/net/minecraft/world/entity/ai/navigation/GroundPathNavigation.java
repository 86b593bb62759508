// Stand-in for Minecraft's GroundPathNavigation: plans walking paths with a bounded breadth-first search over standable blocks.
package net.minecraft.world.entity.ai.navigation;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;

public class GroundPathNavigation extends PathNavigation {
    /** Positions one request may visit. */
    private static final int MAX_VISITED = 2048;

    /**
     * The level argument is ignored, and block checks go through the mob instead.
     */
    public GroundPathNavigation(Mob mob, Level level) {
        super(mob);
    }

    @Override
    public Path createPath(BlockPos target, int accuracy) {
        if (target == null) return null;
        BlockPos start = mob.blockPosition();
        Map<BlockPos, BlockPos> from = new HashMap<>();
        from.put(start, start);
        ArrayDeque<BlockPos> open = new ArrayDeque<>();
        open.add(start);
        BlockPos best = start;
        // Searches breadth-first over horizontal steps, capped at 2048 positions, while Minecraft
        // searches with A* under a node limit that grows with the mob's follow range.
        while (!open.isEmpty() && from.size() < MAX_VISITED && best.distManhattan(target) > accuracy) {
            BlockPos at = open.poll();
            if (at.distManhattan(target) < best.distManhattan(target)) best = at;
            for (Direction direction : Direction.HORIZONTALS) {
                BlockPos next = step(at, direction);
                if (next != null && from.putIfAbsent(next, at) == null) open.add(next);
            }
        }
        LinkedList<Node> nodes = new LinkedList<>();
        for (BlockPos at = best; ; at = from.get(at)) {
            nodes.addFirst(new Node(at.getX(), at.getY(), at.getZ()));
            if (at.equals(start)) break;
        }
        return new Path(nodes, target, best.distManhattan(target) <= accuracy);
    }

    /** Where a step in this direction lands: level, one block up, or a drop of up to three. */
    private BlockPos step(BlockPos from, Direction direction) {
        BlockPos side = from.relative(direction);
        if (standable(side)) return side;
        if (passable(side) && passable(side.above())) {
            for (int drop = 1; drop <= 3; drop++) {
                BlockPos below = side.below(drop);
                if (standable(below)) return below;
                if (!passable(below)) return null;
            }
            return null;
        }
        return passable(from.above(height())) && standable(side.above()) ? side.above() : null;
    }

    private boolean standable(BlockPos feet) {
        PathType type = WalkNodeEvaluator.getPathTypeStatic(mob, feet);
        if (type != PathType.WALKABLE && !door(type)) return false;
        for (int h = 1; h < height(); h++) if (!passable(feet.above(h))) return false;
        return true;
    }

    private boolean passable(BlockPos pos) {
        PathType type = WalkNodeEvaluator.getPathTypeStatic(mob, pos);
        return type == PathType.OPEN || type == PathType.WALKABLE || door(type);
    }

    private boolean door(PathType type) {
        return type == PathType.DOOR_OPEN || type == PathType.DOOR_WOOD_CLOSED && canOpenDoors();
    }

    private int height() {
        return Math.max(1, (int) Math.ceil(mob.getBbHeight()));
    }
}
