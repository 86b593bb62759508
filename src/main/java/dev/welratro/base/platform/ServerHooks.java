package dev.welratro.base.platform;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.BlockHitResult;

/** Optional server callbacks; register an implementation with {@link ServerEvents#register}. */
public interface ServerHooks {
    /** The levels exist and saved data is readable; no gameplay tick has run yet. */
    default void started(MinecraftServer server) {}

    /** The server is stopping, before the world is saved. */
    default void stopped(MinecraftServer server) {}

    /** Once per server tick, after the levels ticked. */
    default void tick(MinecraftServer server) {}

    /** An entity left a server level; its removal reason is already set. */
    default void removed(Entity entity, ServerLevel level) {}

    default void disconnected(ServerPlayer player) {}

    /** A player uses the held item on a block; true consumes the use. */
    default boolean useBlock(ServerPlayer player, InteractionHand hand, BlockHitResult hitResult) {
        return false;
    }

    /** A player uses the held item in the air; true consumes the use. */
    default boolean useItem(ServerPlayer player, InteractionHand hand) {
        return false;
    }

    default void commands(CommandDispatcher<CommandSourceStack> dispatcher) {}
}
