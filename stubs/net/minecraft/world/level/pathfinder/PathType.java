// Stand-in for Minecraft's PathType: what a block position is to a walking mob.
package net.minecraft.world.level.pathfinder;

public enum PathType {
    /** Something solid is in the way. */
    BLOCKED,
    /** Empty, with nothing to stand on. */
    OPEN,
    /** Empty, with solid ground below. */
    WALKABLE,
    WATER,
    LAVA,
    DOOR_OPEN,
    /** A closed door hands can open. */
    DOOR_WOOD_CLOSED,
    DOOR_IRON_CLOSED
}
