// Stand-in for Minecraft's Permissions: the named permissions that commands and the mod check.
package net.minecraft.server.permissions;

public final class Permissions {
    public static final Permission COMMANDS_GAMEMASTER = new Permission.HasCommandLevel(PermissionLevel.GAMEMASTERS);
    private Permissions() {
    }
}
