/*
 * Registers chat commands: /welratro villagers opens the management dashboard for the calling
 * player, and /villagerlife offers status to anyone plus diagnostics, inspect and selfclaim to
 * gamemasters. Every handler except status returns 0 when no services are registered for the
 * server; status then reports a count of 0. Successful handlers return 1.
 */
package dev.welratro.villagers.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;

import dev.welratro.base.navigation.PathBudget;
import dev.welratro.villagers.domain.VillagerConfig;

import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;

public final class VillagerCommands {
    private VillagerCommands() {}
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("welratro").then(Commands.literal("villagers").executes(context -> {
            CommandSourceStack source = context.getSource();
            // A non-player source throws here, and Brigadier reports that as a command error.
            ServerPlayer player = source.getPlayerOrException();
            ServerServices services = ServerContexts.get(source.getServer());
            if (services == null) return 0;
            // An IllegalStateException from opening is sent back as the failure message.
            try { services.dashboard().open(player); return 1; }
            catch (IllegalStateException error) { source.sendFailure(Component.literal(error.getMessage())); return 0; }
        })));
        dispatcher.register(Commands.literal("villagerlife")
            .then(Commands.literal("status").executes(context -> {
                ServerServices services = ServerContexts.get(context.getSource().getServer());
                context.getSource().sendSuccess(() -> Component.literal("Villager Life: " + (services == null ? 0 : services.repository().all().size()) + " saved villagers. Use a compass to configure a villager."), false); return 1;
            }))
            .then(Commands.literal("diagnostics").requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)).executes(context -> {
                MinecraftServer server = context.getSource().getServer();
                ServerServices services = ServerContexts.get(server);
                if (services == null) return 0;
                PathBudget.Metrics metrics = services.villagers().pathMetrics();
                // Keeps only positive tick times, sorted ascending, for the percentile below.
                long[] ticks = Arrays.stream(server.getTickTimesNanos()).filter(n -> n > 0).sorted().toArray();
                // Nearest-rank 95th percentile: index ceil(n × 0.95) - 1, so 100 samples give
                // index 94 and one sample gives 0; nanoseconds become milliseconds.
                double p95 = ticks.length == 0 ? 0 : ticks[Math.min(ticks.length - 1, (int) Math.ceil(ticks.length * 0.95) - 1)] / 1_000_000.0;
                // Locale.ROOT keeps the decimal point a period whatever the server's default
                // locale.
                String text = String.format(Locale.ROOT,
                    "More Life: Villagers diagnostics: saved=%d active=%d searches=%d queued=%d denied=%d peakSearchesPerTick=%d searchTotalMs=%.3f longestSearchMs=%.3f averageTickMs=%.3f p95TickMs=%.3f",
                    services.repository().all().size(), services.villagers().activeCount(), metrics.searches(), metrics.queued(), metrics.denied(),
                    metrics.peakPerTick(), metrics.totalMilliseconds(), metrics.longestMilliseconds(), server.getAverageTickTimeNanos() / 1_000_000.0, p95);
                context.getSource().sendSuccess(() -> Component.literal(text), false);
                return 1;
            }))
            .then(Commands.literal("inspect").requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)).then(Commands.argument("villager", UuidArgument.uuid()).executes(context -> {
                MinecraftServer server = context.getSource().getServer();
                ServerServices services = ServerContexts.get(server);
                if (services == null) return 0;
                UUID id = UuidArgument.getUuid(context, "villager");
                VillagerConfig config = services.repository().find(id).orElse(null);
                // Combines the library-aware summary, the saved journey waypoint and the route
                // details, each built from a fresh snapshot.
                String text = config == null ? "More Life: Villagers inspect: not managed" : "More Life: Villagers inspect: " + StatusFormatter.summary(config, services.villagers().snapshot(id), server.overworld().getOverworldClockTime(), services.repository().library())
                    + "\nSaved progress: " + (config.journey() == null ? "none" : "waypoint=" + config.journey().waypointIndex())
                    + "\n" + StatusFormatter.details(services.villagers().snapshot(id));
                context.getSource().sendSuccess(() -> Component.literal(text), false);
                // An unmanaged id still gets a reply but returns 0.
                return config == null ? 0 : 1;
            })))
            .then(Commands.literal("selfclaim").requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)).then(Commands.argument("enabled", BoolArgumentType.bool()).executes(context -> {
                ServerServices services = ServerContexts.get(context.getSource().getServer());
                if (services == null) return 0;
                // The flag lives in the villager repository, and the confirmation is also
                // broadcast to operators.
                services.repository().setAllowSelfClaim(BoolArgumentType.getBool(context, "enabled"));
                context.getSource().sendSuccess(() -> Component.literal("Self-claim setting updated."), true);
                return 1;
            }))));
    }
}
