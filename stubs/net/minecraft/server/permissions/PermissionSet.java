// Stand-in for Minecraft's PermissionSet: what a player or command source is allowed.
package net.minecraft.server.permissions;

public interface PermissionSet {
    PermissionSet NO_PERMISSIONS = LevelBasedPermissionSet.ALL;
    PermissionSet ALL_PERMISSIONS = LevelBasedPermissionSet.OWNER;

    boolean hasPermission(Permission permission);
}
