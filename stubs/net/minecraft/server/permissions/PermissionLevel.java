// Stand-in for Minecraft's PermissionLevel: the operator levels used here, from everyone up to owner.
package net.minecraft.server.permissions;

public enum PermissionLevel {
    ALL, GAMEMASTERS, OWNERS;

    public boolean isEqualOrHigherThan(PermissionLevel other) {
        return ordinal() >= other.ordinal();
    }
}
