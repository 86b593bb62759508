/*
 * Keeps one PathBudget per server in a static map: get creates it on first use, which also
 * initializes the class and registers the hooks; each server tick then works off that budget's
 * queue, and stopping the server discards it.
 */
package dev.welratro.base.navigation;

import dev.welratro.base.platform.ServerEvents;
import dev.welratro.base.platform.ServerHooks;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;

/** One {@link PathBudget} per running server, worked off at the end of every server tick. */
public final class ServerPathBudgets {
    private static final Map<MinecraftServer, PathBudget> BUDGETS = new HashMap<>();

    static {
        ServerEvents.register(new ServerHooks() {
            @Override
            public void tick(MinecraftServer server) {
                PathBudget budget = BUDGETS.get(server);
                // A server that never called get has no budget, so its ticks do nothing here.
                if (budget != null) budget.tick();
            }

            @Override
            public void stopped(MinecraftServer server) {
                BUDGETS.remove(server);
            }
        });
    }

    private ServerPathBudgets() {}

    public static PathBudget get(MinecraftServer server) {
        return BUDGETS.computeIfAbsent(server, key -> new PathBudget());
    }
}
