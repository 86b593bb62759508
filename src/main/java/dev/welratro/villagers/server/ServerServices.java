/*
 * Builds and wires the per-server services around the villager and management saved data from
 * overworld storage, registers the dialog and dashboard action handlers, runs their per-tick work
 * and tears them down. Construction order matters because each service receives ones built before
 * it. Dialogs gets management, dashboard and dashboard service afterwards because the dashboard
 * itself needs dialogs. close unregisters the action handlers before closing the services.
 */
package dev.welratro.villagers.server;

import dev.welratro.base.network.DialogActions;
import dev.welratro.villagers.management.DashboardService;
import dev.welratro.villagers.management.ManagementData;
import dev.welratro.villagers.storage.VillagerSavedData;
import dev.welratro.villagers.ui.DashboardMenus;
import dev.welratro.villagers.ui.DialogService;

import net.minecraft.server.MinecraftServer;

/** All mutable runtime services for exactly one Minecraft server instance. */
public final class ServerServices implements AutoCloseable {
    private final AutoCloseable dialogRegistration;
    private final VillagerSavedData repository;
    private final PermissionService permissions;
    private final VillagerManager villagers;
    private final DialogService dialogs;
    private final ManagementData management;
    private final DashboardService dashboardService;
    private final DashboardMenus dashboard;
    private final AutoCloseable dashboardRegistration;

    /**
     * Both saved data objects live in overworld storage, so one copy serves every level of the
     * server.
     */
    public ServerServices(MinecraftServer server) {
        repository = server.overworld().getDataStorage().computeIfAbsent(VillagerSavedData.TYPE);
        management = server.overworld().getDataStorage().computeIfAbsent(ManagementData.TYPE);
        permissions = new PermissionService(server, management, repository);
        villagers = new VillagerManager(server, repository);
        dialogs = new DialogService(server, repository, permissions, villagers);
        dashboardService = new DashboardService(server, repository, villagers, permissions, management);
        dashboard = new DashboardMenus(server, repository, permissions, management, dashboardService, dialogs);
        // Completes dialogs only after the dashboard exists, since each needs the other.
        dialogs.management(management, dashboard, dashboardService);
        dashboardRegistration = DialogActions.register(server, "welratro_villagers_management", dashboard::handle);
        // Danger reported by the villager manager interrupts open dialogs.
        villagers.dangerHandler(dialogs::interruptForDanger);
        dialogRegistration = DialogActions.register(server, "welratro_villagers", dialogs::handle);
    }

    public VillagerSavedData repository() { return repository; }
    public VillagerManager villagers() { return villagers; }
    public DialogService dialogs() { return dialogs; }
    public ManagementData management() { return management; }
    public DashboardMenus dashboard() { return dashboard; }
    public DashboardService dashboardService() { return dashboardService; }

    /**
     * Runs once per call: dialogs first, then the dashboard, then villager cleanup.
     */
    public void tick() {
        dialogs.tick();
        dashboard.tick();
        villagers.cleanup();
    }

    @Override
    public void close() {
        // An exception from either unregistration is rethrown as IllegalStateException before the
        // services below are closed.
        try {
            dialogRegistration.close();
            dashboardRegistration.close();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        dialogs.close();
        dashboard.close();
        villagers.close();
    }
}
