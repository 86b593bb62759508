/*
 * Decides what a player may do with managed villagers. Operators, meaning gamemaster permission or
 * the singleplayer owner on an integrated server, pass every check; other players rely on
 * capability grants stored in ManagementData or on AccessPolicy's per-villager rules. Each has or
 * can method returns a boolean, and each require method throws IllegalStateException with a
 * readable message so callers can show it as a failure.
 */
package dev.welratro.villagers.server;

import dev.welratro.villagers.domain.VillagerConfig;
import dev.welratro.villagers.management.AccessPolicy;
import dev.welratro.villagers.management.Capability;
import dev.welratro.villagers.management.ManagementData;
import dev.welratro.villagers.storage.VillagerRepository;
import dev.welratro.villagers.storage.VillagerSavedData;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;

public final class PermissionService {
    private final MinecraftServer server;
    private final ManagementData data;
    private final VillagerRepository repository;
    /**
     * Loads both saved data objects from overworld storage, creating them if they are absent.
     */
    public PermissionService(MinecraftServer server) {
        this(server,
            server.overworld().getDataStorage().computeIfAbsent(ManagementData.TYPE),
            server.overworld().getDataStorage().computeIfAbsent(VillagerSavedData.TYPE));
    }
    public PermissionService(MinecraftServer server, ManagementData data, VillagerRepository repository) {
        this.server = server;
        this.data = data;
        this.repository = repository;
    }
    public boolean has(ServerPlayer p, Capability capability) {
        // Operators bypass the grant lookup entirely.
        return isOperator(p) || data.grants(p.getUUID()).contains(capability);
    }
    public void require(ServerPlayer p, Capability capability) {
        if (!has(p, capability)) throw new IllegalStateException("Permission required: " + capability.label);
    }
    public boolean canDashboard(ServerPlayer p) {
        // The dashboard opens for operators, for anyone holding any grant, or for anyone who can
        // edit at least one saved villager; that last test scans every villager.
        return isOperator(p) || !data.grants(p.getUUID()).isEmpty()
            || repository.all().stream().anyMatch(c -> canEdit(p, c));
    }
    public boolean canAccess(ServerPlayer p, VillagerConfig c) {
        // The decision is delegated to AccessPolicy with the operator flag and the player's
        // grants.
        return AccessPolicy.access(isOperator(p), p.getUUID(), data.grants(p.getUUID()), c);
    }
    public void requireAccess(ServerPlayer p, VillagerConfig c) {
        if (!canAccess(p, c)) throw new IllegalStateException("Only the owner or an access administrator may change ownership or trusted players.");
    }
    public boolean isOperator(ServerPlayer player) {
        // On an integrated server, the singleplayer owner counts as an operator even without the
        // gamemaster permission.
        return player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)
            || (!server.isDedicatedServer() && server.isSingleplayerOwner(player.nameAndId()));
    }
    public boolean canEdit(ServerPlayer player, VillagerConfig config) {
        return AccessPolicy.edit(isOperator(player), player.getUUID(), data.grants(player.getUUID()), config);
    }
    public void requireEdit(ServerPlayer player, VillagerConfig config) {
        if (!canEdit(player, config)) throw new IllegalStateException("Only the owner, a trusted player or an operator can edit this villager.");
    }
}
