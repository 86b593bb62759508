/*
 * Connects platform server hooks to the villager services registered for each server. Startup and
 * shutdown create and tear down the services, and each tick forwards to them. Villager removal,
 * player disconnects, compass use and command registration are passed to the matching service.
 * Every hook except start, stop and commands first looks up the server's services and does nothing
 * (or returns false) when none are registered.
 */
package dev.welratro.villagers.server;

import com.mojang.brigadier.CommandDispatcher;

import dev.welratro.base.platform.ServerHooks;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;

public final class VillagerEvents implements ServerHooks {
    @Override
    public void started(MinecraftServer server) {
        ServerContexts.start(server);
    }

    @Override
    public void stopped(MinecraftServer server) {
        ServerContexts.stop(server);
    }

    @Override
    public void tick(MinecraftServer server) {
        ServerServices services = ServerContexts.get(server);
        if (services != null) {
            services.tick();
        }
    }

    @Override
    public void removed(Entity entity, ServerLevel level) {
        // Only villagers matter here; other entities return at once.
        if (!(entity instanceof Villager villager)) return;
        ServerServices services = ServerContexts.get(level.getServer());
        if (services == null) return;
        // Dashboard, dialog and manager state is cleared for every removal, including unloads.
        // Stored data is dropped only further down.
        services.dashboardService().remember(villager);
        services.dashboardService().invalidate();
        services.dialogs().invalidate(villager.getUUID());
        services.villagers().leave(villager);
        Entity.RemovalReason reason = villager.getRemovalReason();
        // In Minecraft, shouldDestroy holds for killed or discarded entities but not for chunk
        // unloads or dimension changes. An unloaded villager therefore keeps its repository and
        // management records for when it loads again.
        if (reason != null && reason.shouldDestroy()) {
            services.repository().forget(villager.getUUID());
            services.management().forget(villager.getUUID());
        }
    }

    @Override
    public void disconnected(ServerPlayer player) {
        ServerServices services = ServerContexts.get(player.level().getServer());
        if (services != null) {
            services.dialogs().end(player);
            services.dashboard().end(player);
        }
    }

    @Override
    public boolean useBlock(ServerPlayer player, InteractionHand hand, BlockHitResult hitResult) {
        // Only a compass held in the main hand is handled. Any other hand or item returns false
        // without touching the services.
        if (hand != InteractionHand.MAIN_HAND || !player.getItemInHand(hand).is(Items.COMPASS)) return false;
        ServerServices services = ServerContexts.get(player.level().getServer());
        return services != null && services.dialogs().select(player, hitResult);
    }

    @Override
    public boolean useItem(ServerPlayer player, InteractionHand hand) {
        if (hand != InteractionHand.MAIN_HAND || !player.getItemInHand(hand).is(Items.COMPASS)) return false;
        ServerServices services = ServerContexts.get(player.level().getServer());
        // air is the compass-use path when no block is hit. The result is true only when the
        // dialog service handles the use.
        return services != null && services.dialogs().air(player);
    }

    @Override
    public void commands(CommandDispatcher<CommandSourceStack> dispatcher) {
        VillagerCommands.register(dispatcher);
    }
}
