// Stand-in for Minecraft's PathNavigation: holds a mob's path and walks it node by node through the move control.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.pathfinder.Path;

public abstract class PathNavigation {
    /** A node counts as reached within 0.1 blocks horizontally. */
    private static final double REACHED_SQUARED = 0.01D;
    /** Ticks without getting closer to the next node before the path is dropped. */
    private static final int STUCK_TICKS = 60;
    protected final Mob mob;
    protected Path path;
    protected double speedModifier;
    private boolean canOpenDoors;
    private boolean canFloat;
    private double closest = Double.MAX_VALUE;
    private int stuckTicks;

    protected PathNavigation(Mob mob) {
        this.mob = mob;
    }

    /** A path from the mob's feet to the target, or to the nearest reachable node; null if none can be made. */
    public abstract Path createPath(BlockPos target, int accuracy);

    /** Starts following the path; false (and no path) for a null or empty one. */
    public boolean moveTo(Path path, double speed) {
        if (path == null || path.isDone()) {
            this.path = null;
            return false;
        }
        this.path = path;
        speedModifier = speed;
        closest = Double.MAX_VALUE;
        stuckTicks = 0;
        return true;
    }

    /** Advances past a reached node and steers toward the next one; drops a path the mob is stuck on. */
    public void tick() {
        if (isDone()) return;
        BlockPos next = path.getNextNodePos();
        double dx = next.getX() + 0.5D - mob.getX(), dy = next.getY() - mob.getY(), dz = next.getZ() + 0.5D - mob.getZ();
        if (dx * dx + dz * dz < REACHED_SQUARED && Math.abs(dy) < 1.0D) {
            path.advance();
            closest = Double.MAX_VALUE;
            stuckTicks = 0;
            if (isDone()) return;
            next = path.getNextNodePos();
            dx = next.getX() + 0.5D - mob.getX();
            dy = next.getY() - mob.getY();
            dz = next.getZ() + 0.5D - mob.getZ();
        }
        double distance = dx * dx + dy * dy + dz * dz;
        if (distance < closest - 1.0E-4D) {
            closest = distance;
            stuckTicks = 0;
        } else if (++stuckTicks > STUCK_TICKS) {
            stop();
            return;
        }
        mob.getMoveControl().setWantedPosition(next.getX() + 0.5D, next.getY(), next.getZ() + 0.5D, speedModifier);
    }

    public boolean isDone() {
        return path == null || path.isDone();
    }

    public void stop() {
        path = null;
    }

    public Path getPath() {
        return path;
    }

    public boolean canOpenDoors() {
        return canOpenDoors;
    }

    public void setCanOpenDoors(boolean value) {
        canOpenDoors = value;
    }

    public boolean canFloat() {
        return canFloat;
    }

    public void setCanFloat(boolean value) {
        canFloat = value;
    }
}
