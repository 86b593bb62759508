// Stand-in for Minecraft's Direction: the six block faces with their unit steps.
package net.minecraft.core;

import java.util.List;

public enum Direction {
    DOWN(0, -1, 0), UP(0, 1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), WEST(-1, 0, 0), EAST(1, 0, 0);

    /** The four horizontal directions, clockwise from south. */
    public static final List<Direction> HORIZONTALS = List.of(SOUTH, WEST, NORTH, EAST);

    private final int stepX;
    private final int stepY;
    private final int stepZ;

    Direction(int stepX, int stepY, int stepZ) {
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
    }

    public int getStepX() {
        return stepX;
    }

    public int getStepY() {
        return stepY;
    }

    public int getStepZ() {
        return stepZ;
    }

    public Direction getOpposite() {
        return switch (this) {
            case DOWN -> UP;
            case UP -> DOWN;
            case NORTH -> SOUTH;
            case SOUTH -> NORTH;
            case WEST -> EAST;
            case EAST -> WEST;
        };
    }

    public Direction getClockWise() {
        return HORIZONTALS.get((HORIZONTALS.indexOf(this) + 1) % 4);
    }

    /** The horizontal direction an entity with this yaw (degrees) faces. */
    public static Direction fromYRot(double yRot) {
        return HORIZONTALS.get(Math.floorMod((int) Math.floor(yRot / 90.0 + 0.5), 4));
    }

}
