// Stand-in for Minecraft's LevelBasedPermissionSet: permissions given by an operator level.
package net.minecraft.server.permissions;

public record LevelBasedPermissionSet(PermissionLevel level) implements PermissionSet {
    /**
     * Only two sets here; the game also defines moderator, gamemaster and admin sets.
     */
    public static final LevelBasedPermissionSet ALL = new LevelBasedPermissionSet(PermissionLevel.ALL);
    public static final LevelBasedPermissionSet OWNER = new LevelBasedPermissionSet(PermissionLevel.OWNERS);

    @Override
    public boolean hasPermission(Permission permission) {
        return permission instanceof Permission.HasCommandLevel(PermissionLevel required) && level.isEqualOrHigherThan(required);
    }
}
