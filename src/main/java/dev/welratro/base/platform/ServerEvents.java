package dev.welratro.base.platform;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Keeps the registered {@link ServerHooks}; the library's mixins call the dispatch methods, and
 * every hook receives every event in registration order.
 */
public final class ServerEvents {
    private static final List<ServerHooks> HOOKS = new CopyOnWriteArrayList<>();

    private ServerEvents() {}

    public static void register(ServerHooks hooks) {
        HOOKS.add(Objects.requireNonNull(hooks, "hooks"));
    }

    public static void started(MinecraftServer server) {
        for (ServerHooks hooks : HOOKS) hooks.started(server);
    }

    public static void stopped(MinecraftServer server) {
        for (ServerHooks hooks : HOOKS) hooks.stopped(server);
    }

    public static void tick(MinecraftServer server) {
        for (ServerHooks hooks : HOOKS) hooks.tick(server);
    }

    public static void removed(Entity entity, ServerLevel level) {
        for (ServerHooks hooks : HOOKS) hooks.removed(entity, level);
    }

    public static void disconnected(ServerPlayer player) {
        for (ServerHooks hooks : HOOKS) hooks.disconnected(player);
    }

    /** True when any hook consumed the use; later hooks still see it. */
    public static boolean useBlock(ServerPlayer player, InteractionHand hand, BlockHitResult hitResult) {
        boolean consumed = false;
        for (ServerHooks hooks : HOOKS) consumed |= hooks.useBlock(player, hand, hitResult);
        return consumed;
    }

    /** True when any hook consumed the use; later hooks still see it. */
    public static boolean useItem(ServerPlayer player, InteractionHand hand) {
        boolean consumed = false;
        for (ServerHooks hooks : HOOKS) consumed |= hooks.useItem(player, hand);
        return consumed;
    }

    public static void commands(CommandDispatcher<CommandSourceStack> dispatcher) {
        for (ServerHooks hooks : HOOKS) hooks.commands(dispatcher);
    }
}
