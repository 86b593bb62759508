/*
 * Builds the villager dashboard and applies multi-villager changes. rows merges stored configs,
 * live entities, remembered identities, runtime status and the shared library into one sorted list
 * cached for all players. Each call then narrows that list by the caller's permissions and filter.
 * summary builds on rows. bulk and copy check the caller's revisions against the stored ones
 * before saving one batch, then invalidate the cache so the next rows call rebuilds it.
 */
package dev.welratro.villagers.management;

import static dev.welratro.villagers.management.Capability.MANAGE_ACCESS;
import static dev.welratro.villagers.management.Capability.MANAGE_ALL_VILLAGERS;
import static dev.welratro.villagers.management.Capability.VIEW_DASHBOARD;

import dev.welratro.base.domain.GameClock;
import dev.welratro.villagers.domain.VillagerConfig;
import dev.welratro.villagers.domain.library.RoutineAssignment;
import dev.welratro.villagers.management.DashboardModels.DashboardSummary;
import dev.welratro.villagers.management.DashboardModels.Filter;
import dev.welratro.villagers.management.DashboardModels.PermissionSummary;
import dev.welratro.villagers.management.DashboardModels.VillagerProblemSummary;
import dev.welratro.villagers.management.DashboardModels.VillagerSummary;
import dev.welratro.villagers.server.PermissionService;
import dev.welratro.villagers.server.StatusFormatter;
import dev.welratro.villagers.server.VillagerManager;
import dev.welratro.villagers.storage.VillagerRepository;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.villager.Villager;

public final class DashboardService {
    private final MinecraftServer server;
    private final VillagerRepository repository;
    private final VillagerManager villagers;
    private final PermissionService permissions;
    private final ManagementData data;
    /**
     * Shared by every player and built without permission or filter narrowing; narrowing happens
     * on each read.
     */
    private List<VillagerSummary> cache = List.of();
    /**
     * Long.MIN_VALUE marks the cache as stale and forces a rebuild on the next rows call.
     */
    private long cacheAt = Long.MIN_VALUE;

    public DashboardService(MinecraftServer server, VillagerRepository repository, VillagerManager villagers, PermissionService permissions, ManagementData data) {
        this.server = server; this.repository = repository; this.villagers = villagers; this.permissions = permissions; this.data = data;
    }

    public Villager loaded(UUID id) {
        // Searches every level and skips dead or removed entities; returns null when the villager
        // is not loaded anywhere.
        for (var level : server.getAllLevels()) if (level.getEntity(id) instanceof Villager v && v.isAlive() && !v.isRemoved()) return v;
        return null;
    }
    public void remember(Villager v) {
        // Only managed villagers are remembered. Their name, profession and dimension stay
        // available to rows after the entity unloads.
        if (repository.find(v.getUUID()).isPresent()) data.remember(v.getUUID(), new ManagementData.Identity(v.getName().getString(), v.getVillagerData().profession().value().name().getString(), v.level().dimension().identifier().toString()));
    }
    public void invalidate() { cacheAt = Long.MIN_VALUE; }

    public List<VillagerSummary> rows(ServerPlayer player, Filter filter) {
        // Checked before any cache work, so a refused player never triggers a rebuild.
        if (!permissions.canDashboard(player)) throw new IllegalStateException("You do not have access to the Villagers dashboard.");
        // Overworld game time is the cache clock for every dimension.
        long tick = server.overworld().getGameTime();
        // rebuild the cached rows at most once every 20 ticks
        if (cacheAt == Long.MIN_VALUE || tick - cacheAt >= 20) {
            var rows = new ArrayList<VillagerSummary>();
            var library = repository.library();
            for (var config : repository.all()) {
                var body = loaded(config.villagerId()); if (body != null) remember(body);
                var identity = data.identity(config.villagerId()); var status = villagers.snapshot(config.villagerId());
                var assignment = library.assignments().getOrDefault(config.villagerId(), RoutineAssignment.empty());
                var group = library.groups().get(assignment.groupId());
                var choice = library.choices().get(config.villagerId());
                // A stored choice wins, even when its resolvedId is null. Otherwise the current
                // journey's location is used, and with no journey the default location.
                var destinationId = choice != null ? choice.resolvedId() : config.journey() == null ? config.behavior().defaultLocationId() : config.journey().locationId();
                // The villager's own locations are looked up first; a shared library destination
                // is used only when no own location has that id.
                var destination = config.locations().get(destinationId);
                if (destination == null && library.destinations().containsKey(destinationId)) destination = library.destinations().get(destinationId).location();
                var destinationName = destination == null ? "—" : destination.name();
                var problem = status.problem();
                var attention = problem == null ? null : new VillagerProblemSummary(problem.code().name(), problem.destination(), StatusFormatter.reason(problem.code()));
                // A routine problem is shown only when no runtime problem exists, the villager is
                // enabled and its choice failed to resolve.
                if (attention == null && config.enabled() && choice != null && choice.resolvedId() == null) attention = new VillagerProblemSummary("ROUTINE", destinationName, choice.reason());
                // When no identity is remembered, the name falls back to "Villager " plus the
                // first 8 characters of the UUID. Status prefers Unloaded, then Paused, then the
                // live activity.
                rows.add(new VillagerSummary(config.villagerId(), identity == null ? "Villager " + config.villagerId().toString().substring(0, 8) : identity.name(), identity == null ? "Unknown" : identity.profession(), group == null ? "—" : group.name(), body == null ? "Unloaded" : !config.enabled() ? "Paused" : status.activity(), destinationName, config.enabled(), body != null, body != null ? body.level().dimension().identifier().toString() : identity == null ? "Unknown" : identity.dimension(), attention, config.revision()));
            }
            // Sorting by id after the case-insensitive name keeps villagers with equal names in a
            // stable order between rebuilds.
            rows.sort(Comparator.comparing(VillagerSummary::name, String.CASE_INSENSITIVE_ORDER).thenComparing(v -> v.id().toString()));
            cache = List.copyOf(rows); cacheAt = tick;
        }
        // Players holding any of these three capabilities see every managed row; others see only
        // villagers they can edit.
        boolean all = permissions.has(player, VIEW_DASHBOARD) || permissions.has(player, MANAGE_ALL_VILLAGERS) || permissions.has(player, MANAGE_ACCESS);
        // Cached rows whose villager is no longer in the repository are dropped here even before
        // the next rebuild.
        return cache.stream().filter(v -> repository.find(v.id()).map(c -> all || permissions.canEdit(player, c)).orElse(false)).filter(filter::matches).toList();
    }

    public DashboardSummary summary(ServerPlayer player) {
        var rows = rows(player, Filter.all()); int active = (int) rows.stream().filter(VillagerSummary::enabled).count();
        var world = player.level();
        // The problem count adds one for each recovery notice visible to this player on top of the
        // rows with problems.
        return new DashboardSummary(rows.size(), active, rows.size() - active, (int) rows.stream().filter(v -> v.problem() != null).count() + recovery(player).size(), repository.library().destinations().size(), repository.library().groups().size(), GameClock.format(GameClock.minuteOfDay(world.getOverworldClockTime())), world.isThundering() ? "Thunder" : world.isRaining() ? "Rain" : "Clear");
    }
    /**
     * Recovery notices follow the same three-capability rule as full row visibility in rows.
     */
    public Map<String, String> recovery(ServerPlayer player) { return !permissions.has(player, VIEW_DASHBOARD) && !permissions.has(player, MANAGE_ALL_VILLAGERS) && !permissions.has(player, MANAGE_ACCESS) ? Map.of() : repository.recoveryNotices(); }
    /**
     * edit and access are false when no config is given; capabilities lists every capability the
     * player holds.
     */
    public PermissionSummary permissions(ServerPlayer p, VillagerConfig c) { var caps = EnumSet.noneOf(Capability.class); for (var cap : Capability.values()) if (permissions.has(p, cap)) caps.add(cap); return new PermissionSummary(permissions.canDashboard(p), c != null && permissions.canEdit(p, c), c != null && permissions.canAccess(p, c), caps); }

    public void bulk(ServerPlayer player, Map<UUID, Long> revisions, long libraryRevision, String action, UUID value) {
        // Nothing is saved when a check or a villager fails partway, because the single save
        // happens after the loop.
        if (revisions.isEmpty() || revisions.size() > 100) throw new IllegalArgumentException("Select between 1 and 100 villagers.");
        var library = repository.library();
        // The whole library must match the revision the caller saw; each villager's own revision
        // is checked in current.
        if (library.revision() != libraryRevision) throw new IllegalStateException("Library changed. Reopen bulk actions.");
        if (action.equals("template") && !library.templates().containsKey(value)) throw new IllegalArgumentException("Template missing.");
        if (action.equals("group") && !library.groups().containsKey(value)) throw new IllegalArgumentException("Group missing.");
        var changes = new ArrayList<VillagerConfig>();
        for (var entry : revisions.entrySet()) {
            var config = current(player, entry.getKey(), entry.getValue());
            var a = library.assignments().getOrDefault(entry.getKey(), RoutineAssignment.empty());
            // pause, resume and palette change the config. template and group change only the
            // library assignment, and the config is saved with just its problem cleared.
            config = switch (action) {
                case "pause" -> config.withEnabled(false);
                case "resume" -> config.withEnabled(true);
                case "palette" -> config.withSharedPalette(true);
                // Assigning a template keeps the group, home and work but clears the personal
                // routine and the temporary.
                case "template" -> { library = library.withAssignment(entry.getKey(), new RoutineAssignment(value, a.groupId(), null, a.homeId(), a.workId(), null)); yield config; }
                // Assigning a group keeps every other assignment field, including a personal
                // routine, which routine() still prefers.
                case "group" -> { library = library.withAssignment(entry.getKey(), new RoutineAssignment(a.templateId(), value, a.personal(), a.homeId(), a.workId(), a.temporary())); yield config; }
                default -> throw new IllegalArgumentException("Unknown bulk action.");
            };
            // Every selected villager has its problem cleared, whatever the action.
            changes.add(config.withProblem(null));
        }
        // The expected library revision goes along with the batch so the repository can compare it
        // when saving.
        repository.saveBatch(changes, library, libraryRevision); invalidate();
    }
    public void copy(ServerPlayer p, UUID source, long sourceRevision, UUID target, long targetRevision, long libraryRevision, SetupCopy.Options options) {
        var from = current(p, source, sourceRevision); var to = current(p, target, targetRevision); var library = repository.library();
        if (library.revision() != libraryRevision) throw new IllegalStateException("Library changed. Reopen Copy setup.");
        // Both villagers' revisions and edit rights were checked by current before planning.
        var result = SetupCopy.plan(from, to, library, options);
        repository.saveBatch(List.of(result.config()), library.withAssignment(target, result.assignment()), libraryRevision); invalidate();
    }
    /**
     * Throws when the villager is no longer managed, when the player may not edit it, or when its
     * revision differs from the one the player saw.
     */
    private VillagerConfig current(ServerPlayer p, UUID id, long revision) { var c = repository.find(id).orElseThrow(() -> new IllegalStateException("Villager is no longer managed.")); permissions.requireEdit(p, c); if (c.revision() != revision) throw new IllegalStateException("A selected villager changed. Reopen this page."); return c; }
}
