/*
 * Builds the server-side dialog menus for a villager management dashboard: an overview, paged and
 * filterable villager lists with multi-select, per-villager detail, bulk actions, setup copying,
 * groups, settings and access grants. Each screen builds a DialogForm whose button lambdas build
 * the next screen, and show() registers that form as the player's single session with an expiry
 * tick. Incoming dialog actions reach handle(), which matches the payload nonce to the session,
 * re-checks expiry and access, saves the submitted fields, then runs the button callback. Two
 * per-player maps are shared state: open sessions and the bulk selection. tick() prunes stale
 * entries and close() clears both.
 */
package dev.welratro.villagers.ui;

import dev.welratro.base.ui.DialogForm;
import dev.welratro.villagers.domain.VillagerConfig;
import dev.welratro.villagers.domain.library.RoutineAssignment;
import dev.welratro.villagers.management.Capability;
import dev.welratro.villagers.management.DashboardModels;
import dev.welratro.villagers.management.DashboardService;
import dev.welratro.villagers.management.ManagementData;
import dev.welratro.villagers.management.SetupCopy;
import dev.welratro.villagers.server.PermissionService;
import dev.welratro.villagers.storage.VillagerRepository;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.dialog.body.PlainMessage;
import net.minecraft.server.level.ServerPlayer;

public final class DashboardMenus implements AutoCloseable {
    /**
     * Rows or entries per page on every paged screen, and the divisor for the page clamp in
     * list().
     */
    private static final int PAGE_SIZE = 12;
    private final MinecraftServer server;
    private final VillagerRepository repository;
    private final PermissionService permissions;
    private final ManagementData data;
    private final DashboardService service;
    private final DialogService dialogs;
    /**
     * The form currently accepted from a player, and the overworld game time after which its
     * actions are refused.
     */
    private record Session(DialogForm form, long expires) {}
    /**
     * At most one session per player: each show() overwrites the previous entry, so only the
     * newest form's nonce matches in handle().
     */
    private final Map<UUID, Session> sessions = new HashMap<>();
    /**
     * Villagers picked for bulk actions, per player. LinkedHashSet keeps click order, and list()
     * and groups() cap it at 100. Cleared by open(), end(), expiry in tick(), and after any bulk
     * action is applied.
     */
    private final Map<UUID, Set<UUID>> selected = new HashMap<>();

    public DashboardMenus(MinecraftServer server, VillagerRepository repository,
            PermissionService permissions, ManagementData data,
            DashboardService service, DialogService dialogs) {
        this.server = server;
        this.repository = repository;
        this.permissions = permissions;
        this.data = data;
        this.service = service;
        this.dialogs = dialogs;
    }

    /**
     * Every dashboard screen uses the same dialog identifier and a function that returns null for
     * any value. Screens differ only in title, description and the inputs and buttons added
     * afterwards.
     */
    private DialogForm form(String title, String description) {
        return new DialogForm("welratro_villagers_management", value -> null, title, description);
    }

    /**
     * Entry point. It ends the player's DialogService state and discards any earlier bulk
     * selection before building the overview. The old session is not removed here; home() replaces
     * it through show().
     */
    public void open(ServerPlayer player) {
        dialogs.end(player);
        selected.remove(player.getUUID());
        home(player);
    }

    /**
     * The access check runs before anything is opened or registered, so a refused player keeps no
     * new session. When show() is reached from a button callback, this exception is caught in
     * handle() and reported to the player. The form gets a callback that ends the dashboard
     * session.
     */
    public void show(ServerPlayer player, DialogForm form) {
        if (!permissions.canDashboard(player))
            throw new IllegalStateException("No dashboard access. Ask an operator for View "
                    + "dashboard, or manage your own villager.");
        // DialogService is released first, the reverse of detail(), which drops this session
        // before handing the player to DialogService.
        dialogs.release(player);
        form.open(player, () -> end(player));
        // Sessions expire 12,000 ticks after the form is shown.
        sessions.put(player.getUUID(), new Session(form,
                server.overworld().getGameTime() + 12_000));
    }
    /**
     * True only when the player has a session and the payload is a compound tag whose "nonce"
     * equals that form's nonce. A missing nonce compares as an empty string. Neither the action
     * nor the expiry is checked here; handle() does that.
     */
    boolean handles(ServerPlayer player, Optional<Tag> payload) {
        Session session = sessions.get(player.getUUID());
        return session != null && payload.orElse(null) instanceof CompoundTag tag
                && session.form().nonce().toString().equals(tag.getString("nonce").orElse(""));
    }
    public void handle(ServerPlayer player, Identifier action, Optional<Tag> payload) {
        Session session = sessions.get(player.getUUID());
        // Payloads with no session, no compound tag or a stale nonce are ignored silently, with no
        // message to the player.
        if (session == null || !(payload.orElse(null) instanceof CompoundTag tag)) return;
        if (!session.form().nonce().toString().equals(tag.getString("nonce").orElse(""))) return;
        // The action path selects the button callback registered on the form. An unknown path is
        // also ignored silently.
        Consumer<CompoundTag> callback = session.form().actions().get(action.getPath());
        if (callback == null) return;
        try {
            // Expiry uses a strict comparison, so a session expiring at 13,000 still accepts an
            // action at tick 13,000 but refuses one at 13,001. Access is re-checked here because
            // it can be revoked while the form is open.
            if (!player.isAlive() || session.expires() < server.overworld().getGameTime()
                    || !permissions.canDashboard(player))
                throw new IllegalStateException(
                        "This management session expired or your access was revoked.");
            // Submitted fields are saved before the callback runs, so values typed into the form
            // are stored even if the callback then fails.
            session.form().saveChanges(tag);
            // An autosave leaves the form live. Any other action consumes the session, so the same
            // form cannot fire twice; the callback usually registers a fresh session by calling
            // show().
            if (!action.getPath().equals("autosave")) sessions.remove(player.getUUID());
            callback.accept(tag);
        } catch (RuntimeException error) {
            end(player);
            player.sendSystemMessage(Component.literal("More Life: " + error.getMessage()));
        }
    }

    /**
     * Drops sessions that have expired or whose player is not online, and that player's bulk
     * selection with them.
     */
    public void tick() {
        long now = server.overworld().getGameTime();
        sessions.entrySet().removeIf(entry -> {
            boolean expired = entry.getValue().expires() < now
                    || server.getPlayerList().getPlayer(entry.getKey()) == null;
            if (expired) selected.remove(entry.getKey());
            return expired;
        });
    }
    /**
     * Forgets both the session and the selection; show() passes this as the form's callback.
     */
    public void end(ServerPlayer player) {
        sessions.remove(player.getUUID());
        selected.remove(player.getUUID());
    }

    /**
     * Overview built from service.summary(). Each button leads to another screen, and the refresh
     * button invalidates the service before rebuilding.
     */
    public void home(ServerPlayer player) {
        var s = service.summary(player);
        DialogForm form = form("Villagers · Overview", "Managed villagers: " + s.managed()
                + "\nActive: " + s.active() + "   Paused: " + s.paused()
                + "\nProblems: " + s.problems()
                + "\nShared places: " + s.sharedPlaces() + "   Groups: " + s.groups()
                + "\n" + s.time() + " · " + s.weather()
                + "\n\nUse a compass on a villager to start managing it. Owners see their own/"
                + "trusted villagers; View dashboard grants the server-wide overview.");
        form.button("Villagers", a -> list(player, DashboardModels.Filter.all(), 0, false));
        // The Filter arguments are name, profession, group, status, activity and problems, in the
        // order filters() builds them. This one matches everything but keeps only villagers with
        // problems.
        form.button("Problems", a -> list(player,
                new DashboardModels.Filter("", "", "", "", "all", true), 0, false));
        form.button("Groups & Templates", a -> groups(player, 0));
        form.button("Shared Library", a -> dialogs.library().destinations(player, null, 0));
        form.button("Settings", a -> settings(player));
        form.button("Access", a -> access(player, 0));
        form.button("Refresh overview", a -> { service.invalidate(); home(player); });
        show(player, form);
    }

    /**
     * Shows one page of the rows service.rows() returns for this player and filter. In selecting
     * mode a row click toggles the villager in the selection; otherwise it opens detail(). Every
     * button that stays on this screen rebuilds it with the same filter, page and mode.
     */
    void list(ServerPlayer player, DashboardModels.Filter filter, int page, boolean selecting) {
        List<DashboardModels.VillagerSummary> rows = service.rows(player, filter);
        // Clamps the page to what exists. With 25 rows the last page index is (25 - 1) / 12 = 2,
        // so a request for page 5 shows page 2. With 0 rows, (0 - 1) / 12 truncates to 0, and a
        // negative page also becomes 0.
        int current = Math.max(0, Math.min(page, Math.max(0, (rows.size() - 1) / PAGE_SIZE)));
        // The selection set is created on demand and captured by the button lambdas, so toggles
        // made in them persist in the selected map.
        var selection = selected.computeIfAbsent(player.getUUID(), ignored -> new LinkedHashSet<>());
        DialogForm form = form(filter.problems() ? "Villagers · Problems" : "Villagers",
                rows.size() + " matching villagers · Page " + (current + 1)
                        + (selecting ? "\nClick rows to select. Selected: " + selection.size() + " / 100"
                        : "\nName · Profession · Group\nStatus → Destination · Active/Paused"
                        + "\nUnloaded villagers are listed without loading terrain."));
        for (var row : rows.stream().skip((long) current * PAGE_SIZE).limit(PAGE_SIZE).toList()) {
            String prefix = selecting ? (selection.contains(row.id()) ? "[x] " : "[ ] ") : "";
            String label = prefix + row.name() + " · " + row.profession()
                    + " · " + row.group() + "\n" + row.status() + " → " + row.destination()
                    + " · " + (row.enabled() ? "Active" : "Paused")
                    + (row.problem() == null ? "" : "\n! " + row.problem().code() + " · " + row.problem().detail());
            // In selecting mode the click re-reads the villager and requires edit rights, so a
            // stale row whose rights were revoked throws. remove() returning false means the
            // villager was not selected, so it is added unless 100 are already held. The 101st add
            // throws and handle() reports it.
            form.button(label, a -> {
                if (selecting) {
                    VillagerConfig config = repository.find(row.id()).orElseThrow();
                    permissions.requireEdit(player, config);
                    if (!selection.remove(row.id())) {
                        if (selection.size() >= 100)
                            throw new IllegalArgumentException("Select at most 100 villagers.");
                        selection.add(row.id());
                    }
                    list(player, filter, current, true);
                } else detail(player, row.id(), () -> list(player, filter, current, false));
            });
        }
        // With 25 rows, page index 1 shows Next page because (1 + 1) * 12 = 24 < 25; page index 2
        // does not, since 36 is not below 25.
        if (current > 0) form.button("Previous page", a -> list(player, filter, current - 1, selecting));
        if ((current + 1) * PAGE_SIZE < rows.size())
            form.button("Next page", a -> list(player, filter, current + 1, selecting));
        form.button("Search / filters", a -> filters(player, filter, selecting));
        // The select toggle appears only if at least one row in the whole filtered result, not
        // just this page, is editable. A villager the repository no longer finds counts as not
        // editable.
        if (rows.stream().anyMatch(row -> repository.find(row.id())
                .map(config -> permissions.canEdit(player, config)).orElse(false)))
            form.button(selecting ? "Done selecting" : "Select villagers",
                    a -> list(player, filter, current, !selecting));
        // The selection survives filter and page changes, so bulk actions can apply to villagers
        // not shown on the current page.
        if (!selection.isEmpty()) {
            form.button("Bulk actions (" + selection.size() + ")",
                    a -> bulk(player, () -> list(player, filter, current, selecting)));
            form.button("Clear selection", a -> { selection.clear();
                list(player, filter, current, selecting); });
        }
        form.button("Refresh", a -> { service.invalidate();
            list(player, filter, current, selecting); });
        // Offered only on the problems view, and only when the player's recovery map is non-empty.
        if (filter.problems() && !service.recovery(player).isEmpty())
            form.button("Stored data needs recovery (" + service.recovery(player).size() + ")",
                    a -> recovery(player, 0));
        form.button("Back to Dashboard", a -> home(player));
        show(player, form);
    }

    /**
     * Read-only listing of recovery entries sorted by key, each shown as a plain message of width
     * 340. The page is not clamped; callers start at 0 and step by one.
     */
    private void recovery(ServerPlayer player, int page) {
        var entries = service.recovery(player).entrySet().stream()
                .sorted(Map.Entry.comparingByKey()).toList();
        DialogForm form = form("Stored data recovery", "These records are preserved by the existing "
                + "storage recovery system. No reset or deletion is performed here. Ask the server "
                + "administrator to inspect the saved data and server log.");
        for (var entry : entries.stream().skip((long) page * PAGE_SIZE).limit(PAGE_SIZE).toList())
            form.body(new PlainMessage(Component.literal(entry.getKey() + "\n" + entry.getValue()), 340));
        if (page > 0) form.button("Previous page", a -> recovery(player, page - 1));
        if ((page + 1) * PAGE_SIZE < entries.size()) form.button("Next page", a -> recovery(player, page + 1));
        form.button("Back to Problems", a -> list(player,
                new DashboardModels.Filter("", "", "", "", "all", true), 0, false));
        show(player, form);
    }

    /**
     * Pre-fills every field from the previous filter. Problems is sent as the strings "true" or
     * "false" and parsed back with Boolean.parseBoolean. Apply and Clear restart at page 0, and
     * Back keeps the old filter but also returns to page 0.
     */
    private void filters(ServerPlayer player, DashboardModels.Filter old, boolean selecting) {
        DialogForm form = form("Search / filters", "Leave text fields empty to match everything.");
        form.text("name", "Name", old.name(), 48).text("profession", "Profession", old.profession(), 48)
                .text("group", "Group", old.group(), 48).text("status", "Status", old.status(), 64)
                .choice("active", "Activity", DialogService.options("all", "All",
                        "active", "Active", "paused", "Paused"), old.active())
                .choice("problems", "Problems", DialogService.options("false", "All villagers",
                        "true", "Needs attention"), Boolean.toString(old.problems()));
        form.button("Apply filters", a -> list(player, new DashboardModels.Filter(
                DialogForm.string(a, "name"), DialogForm.string(a, "profession"),
                DialogForm.string(a, "group"), DialogForm.string(a, "status"),
                DialogForm.string(a, "active"), Boolean.parseBoolean(DialogForm.string(a, "problems"))),
                0, selecting));
        form.button("Clear filters", a -> list(player, DashboardModels.Filter.all(), 0, selecting));
        form.button("Back", a -> list(player, old, 0, selecting));
        show(player, form);
    }

    /**
     * Finds the villager among all rows visible to this player; if it is not visible, orElseThrow
     * ends the session through handle(). A villager that is loaded in the player's own level goes
     * straight to the DialogService editor. Any other villager gets a summary with edit buttons
     * for players who may edit it.
     */
    private void detail(ServerPlayer player, UUID villager, Runnable back) {
        var row = service.rows(player, DashboardModels.Filter.all()).stream()
                .filter(candidate -> candidate.id().equals(villager)).findFirst().orElseThrow();
        var loaded = service.loaded(villager);
        if (loaded != null && loaded.level() == player.level()) {
            // The dashboard session is dropped so its nonce no longer matches while the
            // DialogService editor owns the player.
            sessions.remove(player.getUUID());
            dialogs.openFromDashboard(player, loaded, back);
            return;
        }
        DialogForm form = form(row.name(), row.profession() + "\n" + row.status()
                + " · " + row.dimension() + "\nLast known destination: " + row.destination()
                + "\n" + (row.problem() == null ? "" : row.problem().detail())
                + "\nOpen the existing editor when the villager is loaded in your dimension.");
        if (permissions.canEdit(player, repository.find(villager).orElseThrow())) {
            form.button("Copy setup from villager", a -> copySources(player, villager, 0, () -> detail(player, villager, back)));
            // Pause or resume goes through the bulk path with a single villager, using the
            // revision from the row and the library revision current at click time. The label and
            // action are fixed from row.enabled() when the screen is built.
            form.button(row.enabled() ? "Pause" : "Resume", a -> {
                service.bulk(player, Map.of(villager, row.revision()),
                        repository.library().revision(), row.enabled() ? "pause" : "resume", null);
                detail(player, villager, back);
            });
        }
        form.button("Back", a -> back.run());
        show(player, form);
    }

    /**
     * Records each selected villager's revision, and the library revision, at the moment this
     * screen is built. Every action on it passes those snapshots rather than values read at click
     * time. requireEdit throws if any selected villager is no longer editable, which ends the
     * session instead of showing the screen.
     */
    private void bulk(ServerPlayer player, Runnable back) {
        LinkedHashMap<UUID, Long> revisions = new LinkedHashMap<>();
        for (UUID id : selected.getOrDefault(player.getUUID(), Set.of())) {
            VillagerConfig config = repository.find(id).orElseThrow();
            permissions.requireEdit(player, config);
            revisions.put(id, config.revision());
        }
        long version = repository.library().revision();
        DialogForm form = form("Bulk actions · " + revisions.size() + " villagers",
                "Applies to all selected villagers. Apply template replaces personal "
                        + "schedule overrides and temporary plans. Assign group preserves "
                        + "those overrides. No delete or reset actions.");
        // The three parameterless actions share one callback. The switch maps the action name to
        // its label, and palette falls to the default branch. After applying, the selection is
        // cleared and back returns to the list.
        for (String action : List.of("pause", "resume", "palette"))
            form.button(switch (action) {
                case "pause" -> "Pause";
                case "resume" -> "Resume";
                default -> "Use shared walking palette";
            }, a -> {
                service.bulk(player, revisions, version, action, null);
                selected.remove(player.getUUID());
                back.run();
            });
        form.button("Apply template", a -> bulkChoice(player, revisions, version, "template", back, 0));
        form.button("Assign group", a -> bulkChoice(player, revisions, version, "group", back, 0));
        form.button("Back", a -> back.run());
        show(player, form);
    }

    /**
     * Lists template names when action is "template" and group names for any other action; callers
     * pass only "template" or "group". The chosen id is passed as the bulk argument, using the
     * revisions snapshotted in bulk(). Back rebuilds bulk(), which takes fresh snapshots.
     */
    private void bulkChoice(ServerPlayer player, Map<UUID, Long> revisions, long version,
                            String action, Runnable back, int page) {
        LinkedHashMap<UUID, String> options = new LinkedHashMap<>();
        if (action.equals("template")) repository.library().templates()
                .forEach((id, record) -> options.put(id, record.name()));
        else repository.library().groups().forEach((id, group) -> options.put(id, group.name()));
        DialogForm form = form("Choose " + action, "Apply to " + revisions.size() + " selected villagers.");
        options.entrySet().stream().skip((long) page * PAGE_SIZE).limit(PAGE_SIZE).forEach(option ->
                form.button(option.getValue(), a -> {
                    service.bulk(player, revisions, version, action, option.getKey());
                    selected.remove(player.getUUID());
                    back.run();
                }));
        if (page > 0) form.button("Previous page", a -> bulkChoice(player, revisions, version, action, back, page - 1));
        if ((page + 1) * PAGE_SIZE < options.size()) form.button("Next page", a -> bulkChoice(player, revisions, version, action, back, page + 1));
        form.button("Back", a -> bulk(player, back));
        show(player, form);
    }

    /**
     * Candidate sources are the player's visible villagers, excluding the target and any the
     * player cannot edit, paged in service.rows() order.
     */
    void copySources(ServerPlayer player, UUID target, int page, Runnable back) {
        var rows = service.rows(player, DashboardModels.Filter.all()).stream()
                .filter(row -> !row.id().equals(target) && repository.find(row.id())
                        .map(config -> permissions.canEdit(player, config)).orElse(false)).toList();
        DialogForm form = form("Copy setup · Choose source", "Choose a villager whose settings you can manage. Names and ownership are never copied.");
        rows.stream().skip((long) page * PAGE_SIZE).limit(PAGE_SIZE)
                .forEach(row -> form.button(row.name(), a -> copyOptions(player, row.id(), target, back)));
        if (page > 0) form.button("Previous page", a -> copySources(player, target, page - 1, back));
        if ((page + 1) * PAGE_SIZE < rows.size()) form.button("Next page", a -> copySources(player, target, page + 1, back));
        form.button("Back", a -> back.run());
        show(player, form);
    }

    /**
     * Both villagers must be editable when the screen is built. Their revisions and the library
     * revision are captured then and passed to service.copy on click.
     */
    private void copyOptions(ServerPlayer player, UUID source, UUID target, Runnable back) {
        VillagerConfig from = repository.find(source).orElseThrow();
        VillagerConfig to = repository.find(target).orElseThrow();
        permissions.requireEdit(player, from);
        permissions.requireEdit(player, to);
        long libraryRevision = repository.library().revision();
        DialogForm form = form("Copy setup", "Home/Work placeholders keep the target's bindings. Enabling Home, Work or Personal locations explicitly copies their coordinates as new locations. Other private schedule destinations require Personal locations. Shared bindings retains shared references in the copied schedule.");
        String[] keys = {"schedule", "movement", "shared", "group", "places", "home", "work"};
        String[] labels = {"Schedule", "Walking rules", "Shared bindings", "Group/template",
                "Personal locations", "Home coordinates", "Work coordinates"};
        // Seven Include/Keep choices. i < 4 defaults schedule, movement, shared and group to
        // Include, and places, home and work to Keep target.
        for (int i = 0; i < keys.length; i++)
            form.choice(keys[i], labels[i], DialogService.options("true", "Include", "false", "Keep target"), Boolean.toString(i < 4));
        form.button("Copy selected settings", a -> {
            service.copy(player, source, from.revision(), target, to.revision(), libraryRevision,
                    new SetupCopy.Options(yes(a, "schedule"), yes(a, "movement"), yes(a, "shared"),
                            yes(a, "group"), yes(a, "places"), yes(a, "home"), yes(a, "work")));
            back.run();
        });
        form.button("Back", a -> copySources(player, target, 0, back));
        show(player, form);
    }
    /**
     * Reads a choice as a boolean: only "true", ignoring case, gives true.
     */
    private static boolean yes(CompoundTag tag, String key) {
        return Boolean.parseBoolean(DialogForm.string(tag, key));
    }

    /**
     * Pages through the library's groups. Each group button builds a detail form inline, offering
     * to view members, select editable members for bulk actions, and edit defaults for holders of
     * MANAGE_GROUPS.
     */
    void groups(ServerPlayer player, int page) {
        var values = new ArrayList<>(repository.library().groups().values());
        DialogForm form = form("Groups & Templates", "Group members inherit a template unless they have a selected template or personal override.");
        values.stream().skip((long) page * PAGE_SIZE).limit(PAGE_SIZE).forEach(group -> form.button(group.name(), a -> {
            DialogForm detail = form(group.name(), "Group defaults and members");
            // Members are found by filtering on the group's name, while bulk selection below
            // matches the assignment's group id.
            detail.button("View members", b -> list(player, new DashboardModels.Filter("", "", group.name(), "", "all", false), 0, false));
            // The select button appears only when at least one editable villager is assigned to
            // this group. A villager with no assignment is checked against
            // RoutineAssignment.empty().
            if (repository.all().stream().anyMatch(config -> permissions.canEdit(player, config) && group.id().equals(repository.library().assignments()
                    .getOrDefault(config.villagerId(), RoutineAssignment.empty()).groupId())))
                detail.button("Select members for bulk actions", b -> {
                    // Collects every editable villager assigned to this group. More than 100
                    // throws instead of truncating, and otherwise replaces any earlier selection
                    // wholesale before opening the list in selecting mode.
                    LinkedHashSet<UUID> ids = new LinkedHashSet<>();
                    for (VillagerConfig config : repository.all()) {
                        RoutineAssignment assignment = repository.library().assignments().get(config.villagerId());
                        if (assignment != null && group.id().equals(assignment.groupId())
                                && permissions.canEdit(player, config)) ids.add(config.villagerId());
                    }
                    if (ids.size() > 100) throw new IllegalArgumentException(
                            "This group has more than 100 editable villagers. Select a smaller batch in Villagers.");
                    selected.put(player.getUUID(), ids);
                    list(player, new DashboardModels.Filter("", "", group.name(), "", "all", false), 0, true);
                });
            if (permissions.has(player, Capability.MANAGE_GROUPS)) detail.button("Edit group defaults", b -> dialogs.library().group(player, null, group.id()));
            detail.button("Back", b -> groups(player, page));
            show(player, detail);
        }));
        if (page > 0) form.button("Previous page", a -> groups(player, page - 1));
        if ((page + 1) * PAGE_SIZE < values.size()) form.button("Next page", a -> groups(player, page + 1));
        form.button("Schedule templates", a -> dialogs.library().templates(player, null, 0));
        if (permissions.has(player, Capability.MANAGE_GROUPS)) form.button("+ Group", a -> dialogs.library().group(player, null, null));
        form.button("Back to Dashboard", a -> home(player));
        show(player, form);
    }

    /**
     * Shows the automatic-naming flag, and for MANAGE_GLOBAL_SETTINGS holders, toggles for naming
     * and self-claim. The data revision is read when the screen is built and passed with the
     * naming change.
     */
    private void settings(ServerPlayer player) {
        DialogForm form = form("Villagers · Settings",
                "Automatically name managed villagers: " + (data.automaticNames() ? "ON" : "OFF")
                        + "\nApplies only when a villager is initialized by More Life. "
                        + "Existing names remain. Rename and Name Tags keep working.");
        long revision = data.revision();
        if (permissions.has(player, Capability.MANAGE_GLOBAL_SETTINGS)) {
            form.button(data.automaticNames() ? "Turn automatic naming OFF" : "Turn automatic naming ON", a -> {
                // The capability is re-checked at click time because it may be revoked after the
                // screen was shown.
                permissions.require(player, Capability.MANAGE_GLOBAL_SETTINGS);
                data.automaticNames(!data.automaticNames(), revision);
                settings(player);
            });
            form.button(repository.allowSelfClaim() ? "Disable self-claim" : "Enable self-claim", a -> {
                permissions.require(player, Capability.MANAGE_GLOBAL_SETTINGS);
                repository.setAllowSelfClaim(!repository.allowSelfClaim());
                settings(player);
            });
        }
        form.button("Back to Dashboard", a -> home(player));
        show(player, form);
    }

    /**
     * Players without MANAGE_ACCESS see only their own grants, sorted by label. Managers get a
     * paged list: first every player with stored grants, named from data, then online players. An
     * online player already in the map keeps their position in LinkedHashMap order but has the
     * name replaced by their current one.
     */
    private void access(ServerPlayer player, int page) {
        if (!permissions.has(player, Capability.MANAGE_ACCESS)) {
            DialogForm form = form("Your access", "Owners and trusted players can edit their villagers. Operators manage everything.\nYour world grants:\n"
                            + String.join("\n", data.grants(player.getUUID()).stream().map(capability -> capability.label)
                            .sorted().toList()));
            form.button("Back to Dashboard", a -> home(player)); show(player, form); return;
        }
        LinkedHashMap<UUID, String> players = new LinkedHashMap<>();
        data.grants().keySet().forEach(id -> players.put(id, data.playerName(id)));
        server.getPlayerList().getPlayers().forEach(online -> players.put(online.getUUID(), online.getName().getString()));
        DialogForm form = form("Villagers · Access", "No global grants are given to ordinary players by default. Owners retain rights to their own villagers. Changes apply immediately. Online players and existing offline grants are listed.");
        players.entrySet().stream().skip((long) page * PAGE_SIZE).limit(PAGE_SIZE).forEach(entry ->
                form.button(entry.getValue(), a -> grants(player, entry.getKey(), entry.getValue())));
        if (page > 0) form.button("Previous page", a -> access(player, page - 1));
        if ((page + 1) * PAGE_SIZE < players.size()) form.button("Next page", a -> access(player, page + 1));
        form.button("Back to Dashboard", a -> home(player));
        show(player, form);
    }

    /**
     * One Granted/Not granted choice per capability, keyed by the lowercase enum name and pre-set
     * from the target's current grants. Saving re-checks MANAGE_ACCESS and builds the full set
     * from the submitted choices. It then passes that set with the data revision read when this
     * screen was built.
     */
    private void grants(ServerPlayer player, UUID target, String name) {
        permissions.require(player, Capability.MANAGE_ACCESS);
        DialogForm form = form("Access · " + name, "View dashboard shows every managed villager. Manage all does not grant library, settings or access administration. Manage own does not bypass ownership. Manage permissions can delegate every capability.");
        long revision = data.revision();
        for (Capability capability : Capability.values()) form.choice(capability.name().toLowerCase(Locale.ROOT),
                capability.label, DialogService.options("true", "Granted", "false", "Not granted"),
                Boolean.toString(data.grants(target).contains(capability)));
        form.button("Save permissions", a -> {
            permissions.require(player, Capability.MANAGE_ACCESS);
            EnumSet<Capability> grants = EnumSet.noneOf(Capability.class);
            for (Capability capability : Capability.values()) if (yes(a, capability.name().toLowerCase(Locale.ROOT))) grants.add(capability);
            data.grant(target, name, grants, revision);
            access(player, 0);
        });
        form.button("Back", a -> access(player, 0));
        show(player, form);
    }
    /**
     * Drops every session and selection at once, for all players.
     */
    @Override
    public void close() {
        sessions.clear();
        selected.clear();
    }
}
