// Stand-in for Minecraft's PermissionSet: what a player or command source is allowed.
package net.minecraft.server.permissions;

public interface PermissionSet {
    boolean hasPermission(Permission permission);
}
