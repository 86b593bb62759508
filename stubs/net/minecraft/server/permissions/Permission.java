// Stand-in for Minecraft's Permission: something a player or command source may be allowed to do.
package net.minecraft.server.permissions;

public interface Permission {
    /** Allowed from a command level upwards. */
    record HasCommandLevel(PermissionLevel level) implements Permission {
    }
}
