/*
 * Builds the server dialog menus for a shared village library: shared destinations, schedule
 * templates, groups, each villager's assignment with Home and Work bindings, temporary plans and
 * recurring events. Each menu reads repository.library() and captures its revision in a
 * one-element array. Every button or field change then goes through update, which applies an edit
 * function to the current library, rejects it if the revision moved, checks capabilities for
 * shared sections, saves, and refreshes the captured revision. Schedule editing is handed to
 * ScheduleMenus, which receives this instance, and getRoutine and editRoutine resolve which
 * routine an edit targets. When no villager is given, show and home open the central dialogs
 * instead of villager-bound ones.
 */
package dev.welratro.villagers.ui;

import dev.welratro.base.domain.GameClock;
import dev.welratro.base.ui.DialogForm;
import dev.welratro.villagers.domain.ActivityType;
import dev.welratro.villagers.domain.Location;
import dev.welratro.villagers.domain.SleepWindow;
import dev.welratro.villagers.domain.VillagerConfig;
import dev.welratro.villagers.domain.library.DestinationRef;
import dev.welratro.villagers.domain.library.Routine;
import dev.welratro.villagers.domain.library.RoutineAssignment;
import dev.welratro.villagers.domain.library.RoutineResolver;
import dev.welratro.villagers.domain.library.SharedDestination;
import dev.welratro.villagers.domain.library.VillageLibrary;
import dev.welratro.villagers.management.Capability;
import dev.welratro.villagers.server.PermissionService;
import dev.welratro.villagers.server.StatusFormatter;
import dev.welratro.villagers.storage.VillagerRepository;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.villager.Villager;

/** Shared library menus: destinations, schedule templates, groups, bindings, temporary plans and events. */
final class LibraryMenus {
    private final DialogService dialogs;
    private final VillagerRepository repository;
    private final PermissionService permissions;

    LibraryMenus(DialogService dialogs, VillagerRepository repository, PermissionService permissions) {
        this.dialogs = dialogs;
        this.repository = repository;
        this.permissions = permissions;
    }

    /**
     * Every menu here is built through this method, so all of them share the same dialog namespace
     * and button-help lookup.
     */
    DialogForm form(String title, String description) {
        return new DialogForm("welratro_villagers", ButtonHelp::forLabel, title, description);
    }

    /**
     * A null villager means the menu was opened from the central dialogs, so it is shown without
     * being tied to any villager.
     */
    void show(ServerPlayer p, Villager v, DialogForm f) {
        if (v == null) dialogs.centralShow(p, f);
        else dialogs.show(p, v, f, true);
    }

    /**
     * The array is mutable on purpose. Lambdas on a form capture it, and update writes the new
     * revision back into it after each save. For example, a form opened at revision 5 that saves
     * once holds the new revision, so the next change on the same form still passes the revision
     * check.
     */
    long[] version() { return new long[] {repository.library().revision()}; }

    // ── Library hub and schedule entry points ───────────────────────────────

    private void update(ServerPlayer p, Villager v, long[] revision, boolean shared,
                        UnaryOperator<VillageLibrary> edit) {
        // Personal edits call dialogs.editable for this villager before anything else. Its return
        // value is discarded, so only its side effects or exceptions matter here. Shared edits
        // skip this call and rely on capability checks instead.
        if (!shared) dialogs.editable(p, v);
        VillageLibrary current = repository.library();
        // Optimistic concurrency check. If another edit saved after this menu captured its
        // revision, the stale form is rejected rather than overwriting newer data. For example, a
        // form captured at 7 and a library now at 8 means the player must reopen the menu.
        if (current.revision() != revision[0]) {
            throw new IllegalStateException("The library changed. Open this menu again.");
        }
        VillageLibrary next = edit.apply(current);
        if (shared) {
            // Shared edits are checked section by section. Changed destinations need
            // MANAGE_SHARED_LIBRARY, and changed templates, groups or events need MANAGE_GROUPS.
            // Any change to assignments is refused outright, so personal data is only written
            // through non-shared edits.
            if (!next.destinations().equals(current.destinations())) permissions.require(p, Capability.MANAGE_SHARED_LIBRARY);
            if (!next.templates().equals(current.templates()) || !next.groups().equals(current.groups())
                    || !next.events().equals(current.events())) permissions.require(p, Capability.MANAGE_GROUPS);
            if (!next.assignments().equals(current.assignments())) {
                throw new IllegalStateException("Shared edits cannot change personal assignments.");
            }
        }
        // Nothing is written when the edit produced an equal library. Otherwise the expected
        // revision is passed to the repository along with the new value.
        if (!next.equals(current)) repository.saveLibrary(next, revision[0]);
        // Re-read after the possible save so the captured array matches whatever revision is now
        // stored, whether or not anything was written.
        revision[0] = repository.library().revision();
    }

    /**
     * Villagers without a stored assignment get RoutineAssignment.empty(), so callers never see
     * null here.
     */
    private RoutineAssignment assignment(UUID villager) {
        return repository.library().assignments().getOrDefault(villager, RoutineAssignment.empty());
    }

    void home(ServerPlayer p, Villager v) {
        // With no villager there are no personal assignments to show, so the central home dialog
        // is used instead.
        if (v == null) { dialogs.centralHome(p); return; }
        DialogForm f = form("Shared library",
                "Reuse places, walking rounds and schedules. Shared geometry updates for every villager that uses it. Changes save automatically.");
        f.button("Shared places & routes", t -> destinations(p, v, 0));
        f.button("Schedule templates", t -> templates(p, v, 0));
        f.button("Groups & bindings", t -> bindings(p, v));
        f.button("Temporary plan", t -> temporary(p, v));
        f.button("Recurring events", t -> events(p, v));
        f.button("Back", t -> dialogs.overview(p, v));
        show(p, v, f);
    }

    void schedule(ServerPlayer p, Villager v) {
        dialogs.editable(p, v);
        // Migrate the existing personal routine into an assignment once.
        if (!repository.library().assignments().containsKey(v.getUUID())) {
            VillagerConfig c = dialogs.editable(p, v);
            // The migrated routine becomes the personal override, and the config's default
            // location becomes the Home binding. Template, group, Work and temporary plan all
            // start unset.
            RoutineAssignment a = new RoutineAssignment(null, null, RoutineResolver.migrate(c),
                    c.behavior().defaultLocationId(), null, null);
            // A fresh version() is used because no form revision exists yet. The array used later
            // by the buttons is captured afterwards, at the call below.
            update(p, v, version(), false, l -> l.withAssignment(v.getUUID(), a));
        }
        RoutineAssignment a = assignment(v.getUUID());
        // An existing personal override takes priority, so the routine editor opens directly and
        // this summary is skipped.
        if (a.personal() != null) { routine(p, v, null); return; }
        // The library resolves the routine from the assignment's template or group. Null means the
        // referenced template no longer exists, which the description reports as missing.
        Routine inherited = repository.library().routine(a);
        DialogForm f = form("Daily schedule",
                "Using " + (inherited == null ? "a missing template" : inherited.name()) + ". Template changes apply automatically. Create a personal override to customize only this villager.");
        long[] revision = version();
        f.button("Create personal override", t -> {
            // A missing template falls back to migrating the villager's own config. Otherwise the
            // template's entries are copied under a new id, so later template edits no longer
            // reach this villager. The rebuilt assignment keeps its template, group, bindings and
            // temporary plan.
            Routine own = inherited == null ? RoutineResolver.migrate(dialogs.editable(p, v))
                    : new Routine(UUID.randomUUID(), "Personal schedule", inherited.entries());
            update(p, v, revision, false, l -> l.withAssignment(v.getUUID(),
                    new RoutineAssignment(a.templateId(), a.groupId(), own, a.homeId(), a.workId(), a.temporary())));
            routine(p, v, null);
        });
        f.button("Groups & bindings", t -> bindings(p, v));
        f.button("Back", t -> dialogs.overview(p, v));
        show(p, v, f);
    }

    // ── Editable routines ───────────────────────────────────────────────────

    Routine getRoutine(Villager v, UUID template) {
        // A null template id selects this villager's personal override; otherwise the shared
        // template is used. The method throws when the routine is gone, for example after a
        // template was deleted while this menu was open.
        Routine value = template == null ? assignment(v.getUUID()).personal()
                : repository.library().templates().get(template);
        if (value == null) throw new IllegalStateException("This routine was removed. Reopen the schedule.");
        return value;
    }

    void editRoutine(ServerPlayer p, Villager v, UUID template, long[] rev, UnaryOperator<Routine> edit) {
        // Template edits go through update as shared edits, so capability checks apply to them.
        // Personal edits are written back into the villager's assignment, with every other
        // assignment field carried over unchanged.
        update(p, v, rev, template != null, l -> {
            Routine next = edit.apply(getRoutine(v, template));
            if (template != null) return l.withTemplate(next);
            RoutineAssignment a = assignment(v.getUUID());
            return l.withAssignment(v.getUUID(), new RoutineAssignment(a.templateId(), a.groupId(), next,
                    a.homeId(), a.workId(), a.temporary()));
        });
    }

    void routine(ServerPlayer p, Villager v, UUID template) {
        // A new ScheduleMenus is created for each call, so it holds no state between openings.
        new ScheduleMenus(this, dialogs, repository).show(p, v, template);
    }

    void advancedRoutine(ServerPlayer p, Villager v, UUID template) {
        // One revision array is shared by every button and field on this form, so consecutive
        // edits keep passing the revision check.
        Routine value = getRoutine(v, template); long[] rev = version();
        DialogForm f = form(value.name(),
                "At each time the villager switches immediately. Add one destination, or several weighted choices. Weights do not need to add up to 100.");
        // Renaming keeps the routine's id and entries and replaces only the name.
        f.text("name", "Schedule name", value.name(), 48).onChange(t -> editRoutine(p, v, template, rev,
                old -> new Routine(old.id(), DialogForm.string(t, "name"), old.entries())));
        // One button per entry, labelled with its formatted start time and how many weighted
        // choices it holds.
        for (Routine.Entry entry : value.entries()) {
            f.button(GameClock.format(entry.minute()) + " · " + entry.options().size() + " destination(s)",
                    t -> entry(p, v, template, entry.id()));
        }
        f.button("+ Appointment", t -> {
            LinkedHashMap<String, String> options = targetOptions(v, template != null);
            if (options.isEmpty()) throw new IllegalArgumentException("Create a place or shared route first.");
            Routine old = getRoutine(v, template);
            // Start new entries at 08:00 or the next free minute so no two entries share a time.
            int minute = 8 * 60; HashSet<Integer> used = new HashSet<>();
            old.entries().forEach(e -> used.add(e.minute()));
            while (used.contains(minute)) minute = (minute + 1) % 1440;
            // The new entry points at the first key in the options map. For a personal routine
            // that is the first personal place if any exist, otherwise the Personal Home binding.
            // For a template it is always PERSONAL_HOME. The option has weight 1, activity
            // inherited and no conditions.
            Routine.Entry row = new Routine.Entry(UUID.randomUUID(), minute,
                    List.of(new Routine.Option(parseTarget(options.keySet().iterator().next()), 1, null, Set.of())));
            // The row is built outside the edit function so its id is still known after saving,
            // which lets the entry editor open on it directly.
            editRoutine(p, v, template, rev, r -> {
                ArrayList<Routine.Entry> rows = new ArrayList<>(r.entries()); rows.add(row);
                return r.withEntries(rows);
            });
            entry(p, v, template, row.id());
        });
        if (template == null) {
            if (permissions.has(p, Capability.MANAGE_GROUPS)) {
                f.button("Save as shared template", t -> {
                    // Replace personal Home/Work references with portable bindings before sharing.
                    Routine source = getRoutine(v, null);
                    // The template gets a new id, and so does every entry, so it shares no ids
                    // with the personal routine. Each option goes through portable, which throws
                    // on private places before update runs, so nothing is saved in that case.
                    Routine portable = new Routine(UUID.randomUUID(), source.name(), source.entries().stream()
                            .map(e -> new Routine.Entry(UUID.randomUUID(), e.minute(), e.options().stream()
                                    .map(o -> portable(v, o)).toList())).toList());
                    // Saved as a shared edit, so update requires MANAGE_GROUPS because the
                    // templates changed.
                    update(p, v, rev, true, l -> l.withTemplate(portable));
                    routine(p, v, portable.id());
                });
            }
            f.button("Use template / group", t -> bindings(p, v));
        }
        if (template != null && permissions.has(p, Capability.MANAGE_GROUPS)) {
            f.button("Delete template", t -> {
                // Counts assignments that select this template directly or whose group defaults to
                // it. The count is approximate ("may"), because a directly selected template
                // overrides the group's default.
                long count = repository.library().assignments().values().stream()
                        .filter(a -> template.equals(a.templateId()) || a.groupId() != null
                                && repository.library().groups().containsKey(a.groupId())
                                && template.equals(repository.library().groups().get(a.groupId()).templateId()))
                        .count();
                confirm(p, v, "Delete template?", count + " villagers may inherit it. References are kept and shown as missing until repaired.", () -> {
                // Only the template is removed. Assignments and groups that reference it keep
                // their ids and later resolve to a missing routine.
                update(p, v, rev, true, l -> l.withoutTemplate(template)); templates(p, v, 0);
                }, () -> routine(p, v, template));
            });
        }
        f.button("Back", t -> home(p, v)); show(p, v, f);
    }

    private Routine.Option portable(Villager v, Routine.Option o) {
        // Shared destinations and existing Home or Work bindings pass through unchanged.
        if (o.destination().kind() != DestinationRef.Kind.PERSONAL) return o;
        RoutineAssignment a = assignment(v.getUUID());
        // Home is checked before Work. For example, an option pointing at place X where homeId
        // equals X becomes a PERSONAL_HOME binding with no id. If Home and Work are the same
        // place, the option becomes Home.
        DestinationRef.Kind kind =
                Objects.equals(o.destination().id(), a.homeId()) ? DestinationRef.Kind.PERSONAL_HOME
                        : Objects.equals(o.destination().id(), a.workId()) ? DestinationRef.Kind.PERSONAL_WORK : null;
        if (kind == null) throw new IllegalArgumentException("Templates cannot contain private places. Bind Home/Work or use shared destinations first.");
        return new Routine.Option(new DestinationRef(kind, null), o.weight(), o.activity(), o.conditions());
    }

    void entry(ServerPlayer p, Villager v, UUID template, UUID id) {
        new ScheduleMenus(this, dialogs, repository).entry(p, v, template, id);
    }

    void advancedEntry(ServerPlayer p, Villager v, UUID template, UUID id) {
        // orElseThrow fails when the entry was removed after the calling menu was built.
        Routine.Entry row = getRoutine(v, template).entries().stream().filter(e -> e.id().equals(id)).findFirst().orElseThrow();
        long[] rev = version();
        DialogForm f = form("Appointment",
                "One destination is direct. Multiple destinations are chosen once per appointment, then remembered through restarts. A full or missing destination is skipped when choosing.");
        // Changing the start time keeps the entry id and its options.
        f.time("start", "Start time", row.minute()).onChange(t -> replaceEntry(p, v, template, rev, id,
                old -> new Routine.Entry(id, DialogForm.minute(t, "start"), old.options())));
        for (int i = 0; i < row.options().size(); i++) {
            // The loop index is copied into a local so each button's lambda keeps its own
            // position.
            int index = i; Routine.Option option = row.options().get(i);
            f.button(targetLabel(v, option.destination()) + " · weight " + option.weight(),
                    t -> option(p, v, template, id, index));
        }
        // Entries are capped at 10 choices. A new choice starts as a copy of the first one, which
        // requires the entry to hold at least one option.
        if (row.options().size() < 10) f.button("+ Weighted destination", t -> {
            replaceEntry(p, v, template, rev, id, old -> {
                ArrayList<Routine.Option> opts = new ArrayList<>(old.options());
                opts.add(old.options().getFirst()); return old.withOptions(opts);
            }); entry(p, v, template, id);
        });
        f.button("Delete appointment", t -> confirm(p, v, "Delete appointment?", "This removes only this appointment.", () -> {
            editRoutine(p, v, template, rev, r -> r.withEntries(r.entries().stream()
                    .filter(e -> !e.id().equals(id)).toList())); routine(p, v, template);
        }, () -> entry(p, v, template, id)));
        f.button("Back", t -> routine(p, v, template)); show(p, v, f);
    }

    private void replaceEntry(ServerPlayer p, Villager v, UUID template, long[] rev, UUID id,
                              UnaryOperator<Routine.Entry> edit) {
        // Only the entry with the matching id is passed through the edit. If no entry matches, the
        // entries stay as they were.
        editRoutine(p, v, template, rev, r -> r.withEntries(r.entries().stream()
                .map(e -> e.id().equals(id) ? edit.apply(e) : e).toList()));
    }

    private void option(ServerPlayer p, Villager v, UUID template, UUID entry, int index) {
        Routine.Entry row = getRoutine(v, template).entries().stream().filter(e -> e.id().equals(entry)).findFirst().orElseThrow();
        // The option is looked up by its position in the list, so this menu depends on the option
        // list not shrinking while it is open.
        Routine.Option option = row.options().get(index); long[] rev = version();
        DialogForm f = form("Destination choice",
                "Allowed weather/time conditions are checked when the appointment starts. Inherit uses the shared place's default behaviour. Patrol routes repeat until the next appointment.");
        optionFields(f, v, option, template != null);
        // Any field change reads the whole form and replaces the option at this index.
        f.onChange(t -> replaceEntry(p, v, template, rev, entry, old -> {
            ArrayList<Routine.Option> options = new ArrayList<>(old.options());
            options.set(index, readOption(t)); return old.withOptions(options);
        }));
        // Offered only when more than one choice exists, so an entry never drops to zero options
        // from this button. The entry menu is reopened afterwards because the indices of the later
        // choices shift down.
        if (row.options().size() > 1) f.button("Remove this choice", t -> {
            replaceEntry(p, v, template, rev, entry, old -> {
                ArrayList<Routine.Option> options = new ArrayList<>(old.options());
                options.remove(index); return old.withOptions(options); });
            entry(p, v, template, entry);
        });
        f.button("Back", t -> entry(p, v, template, entry)); show(p, v, f);
    }

    private void optionFields(DialogForm f, Villager v, Routine.Option option, boolean template) {
        LinkedHashMap<String, String> targets = targetOptions(v, template);
        String key = targetKey(option.destination());
        // Keeps the stored destination selectable even if it was deleted, labelled as missing, so
        // the dialog still has a valid current value.
        targets.putIfAbsent(key, "Missing destination — choose another");
        f.choice("destination", "Go to", targets, key);
        f.text("weight", "Weight (1–10000)", "" + option.weight(), 5);
        // A null activity is shown as the "inherit" choice.
        f.choice("activity", "On arrival", activities(true), option.activity() == null ? "inherit" : option.activity().name());
        // The condition set is split three ways: one weather ID, one daylight ID, and everything
        // else. Only the first matching weather or daylight ID found is shown; "always" stands for
        // none.
        f.choice("weather", "Weather condition", ordered("always", "Any weather", "clear", "Clear", "rain", "Rain",
                "thunder", "Thunder"), option.conditions().stream().filter(x -> Set.of("clear", "rain", "thunder")
                        .contains(x)).findFirst().orElse("always"));
        f.choice("daylight", "Time condition", ordered("always", "Any time", "day", "Day", "night", "Night"),
                option.conditions().stream().filter(x -> Set.of("day", "night").contains(x)).findFirst().orElse("always"));
        // Any condition IDs other than weather and daylight are edited as free text.
        f.text("custom", "Additional condition IDs (optional, comma separated)", String.join(",",
                option.conditions().stream().filter(x -> !Set.of("day", "night", "clear", "rain", "thunder").contains(x))
                        .sorted().toList()), 1024);
    }

    private Routine.Option readOption(CompoundTag t) {
        HashSet<String> conditions = new HashSet<>();
        // Rebuilds the condition set from scratch. "always" adds nothing. For example, weather
        // "rain", daylight "always" and custom " fest, ,market" produce {rain, fest, market}, with
        // blanks dropped and duplicates merged.
        for (String key : List.of("weather", "daylight")) {
            if (!DialogForm.string(t, key).equals("always")) conditions.add(DialogForm.string(t, key));
        }
        for (String condition : DialogForm.string(t, "custom").split(",")) {
            if (!condition.isBlank()) conditions.add(condition.trim());
        }
        // "inherit" maps back to a null activity. Any other value must be an ActivityType name, or
        // valueOf throws.
        return new Routine.Option(parseTarget(DialogForm.string(t, "destination")), integer(t, "weight"),
                DialogForm.string(t, "activity").equals("inherit") ? null : ActivityType.valueOf(DialogForm.string(t, "activity")),
                conditions);
    }

    LinkedHashMap<String, String> targetOptions(Villager v, boolean template) {
        // Keys use the format parseTarget reads: "PERSONAL:<uuid>", "PERSONAL_HOME",
        // "PERSONAL_WORK" and "SHARED:<uuid>". Insertion order puts personal places first, then
        // the two bindings, then shared destinations. Personal places are left out for templates,
        // and orElseThrow requires the villager to be stored in the repository.
        LinkedHashMap<String, String> options = new LinkedHashMap<>();
        if (!template) {
            repository.find(v.getUUID()).orElseThrow().locations().values()
                    .forEach(l -> options.put("PERSONAL:" + l.id(), "Personal · " + l.name()));
        }
        options.put("PERSONAL_HOME", "Personal Home binding");
        options.put("PERSONAL_WORK", "Personal Work binding");
        repository.library().destinations().values()
                .forEach(d -> options.put("SHARED:" + d.id(), d.kind() + " · " + d.location().name()));
        return options;
    }

    String targetLabel(Villager v, DestinationRef target) {
        // Passing v == null as the template flag skips the personal-place lookup when there is no
        // villager. Personal references then fall back to "Missing destination".
        return targetOptions(v, v == null).getOrDefault(targetKey(target), "Missing destination");
    }

    static String targetKey(DestinationRef ref) {
        // Produces keys like "PERSONAL_HOME" when there is no id, or "SHARED:<uuid>" when there is
        // one. These match the keys built in targetOptions.
        return ref.kind() + (ref.id() == null ? "" : ":" + ref.id());
    }

    static DestinationRef parseTarget(String value) {
        // A limit of 2 keeps the UUID part whole. An unknown kind or a malformed UUID makes
        // valueOf or fromString throw.
        String[] parts = value.split(":", 2);
        return new DestinationRef(
                DestinationRef.Kind.valueOf(parts[0]),
                parts.length == 2 ? UUID.fromString(parts[1]) : null);
    }

    // ── Destinations, templates, groups and events ──────────────────────────

    void destinations(ServerPlayer p, Villager v, int page) {
        DialogForm f = form("Shared places & routes",
                "Everyone references the same geometry. To create one, draw a personal place or walking round, then publish it here.");
        ArrayList<SharedDestination> values = new ArrayList<>(
                repository.library().destinations().values());
        // Shows 20 per page, with the skip count computed as a long. For example, page 2 shows
        // items 40 to 59.
        values.stream().skip(page * 20L).limit(20)
                .forEach(d -> f.button(d.location().name(), t -> destination(p, v, d.id())));
        if (page > 0) f.button("Previous page", t -> destinations(p, v, page - 1));
        // "Next page" appears only when items exist past this page. With 45 items, page 1 checks
        // 45 > 40 and shows it; page 2 checks 45 > 60 and does not.
        if (values.size() > (page + 1) * 20) f.button("Next page", t -> destinations(p, v, page + 1));
        // Publishing copies a villager's personal place, so it is offered only when a villager is
        // attached.
        if (v != null && permissions.has(p, Capability.MANAGE_SHARED_LIBRARY)) {
            f.button("Publish a personal place", t -> publish(p, v));
        }
        if (permissions.has(p, Capability.MANAGE_SHARED_LIBRARY)) f.button("+ Create shared place", t -> dialogs.newSharedPlace(p));
        f.button("Back", t -> home(p, v)); show(p, v, f);
    }

    private void publish(ServerPlayer p, Villager v) {
        VillagerConfig c = dialogs.editable(p, v); long[] rev = version();
        DialogForm f = form("Publish a place",
                "Creates a separate shared destination from this outline and its waypoints. Existing personal appointments keep their current place. Choose the shared destination in new appointments.");
        for (Location location : c.locations().values()) {
            // Each click creates a new id and copies every location field. The shared destination
            // is therefore a separate record, and personal appointments keep pointing at the
            // original place.
            f.button(location.name(), t -> { UUID id = UUID.randomUUID();
                Location shared = new Location(id, location.name(), location.dimension(), location.region(),
                        location.facing(), location.sleepAllowed(), location.movementMode(), location.route(),
                        location.waypoints(), location.sleepWindow());
                // A single-block region becomes a FIXED_POINT and anything larger a PLACE.
                // Capacity starts at 0, which the destination form describes as unlimited, and the
                // social preference starts off.
                update(p, v, rev, true, l -> l.withDestination(new SharedDestination(
                        shared, shared.region().isSingleBlock() ? SharedDestination.Kind.FIXED_POINT
                                : SharedDestination.Kind.PLACE, 0, false)));
                destination(p, v, id);
            });
        }
        f.button("Back", t -> destinations(p, v, 0)); show(p, v, f);
    }

    void destination(ServerPlayer p, Villager v, UUID id) {
        SharedDestination shared = repository.library().destinations().get(id);
        // The destination can disappear between menus, so its absence is reported instead of
        // building a form for it.
        if (shared == null) throw new IllegalStateException("Shared destination was removed.");
        VillageLibrary.Usage usage = repository.library().usage(id); long[] rev = version();
        DialogForm f = form(shared.location().name(),
                "Used by " + usage.villagers() + " villagers in " + usage.entries() + " active routine entries. Defaults apply to choices set to Inherit. Capacity 0 means unlimited.");
        // Players without MANAGE_SHARED_LIBRARY see only the usage description and Back.
        if (permissions.has(p, Capability.MANAGE_SHARED_LIBRARY)) {
            f.text("name", "Name", shared.location().name(), 48)
                    .choice("kind", "Destination type", ordered("PLACE", "Shared place", "FIXED_POINT", "Fixed point (1 block)", "PATROL_ROUTE", "Looping patrol route"), shared.kind().name())
                    .choice("arrival", "Default on arrival", activities(false), shared.location().movementMode().name())
                    .choice("sleep", "May sleep here at bedtime", ordered("false", "Off", "true", "On"), "" + shared.location().sleepAllowed())
                    .time("sleepFrom", "Sleep from", shared.location().sleepWindow().startMinute())
                    .time("wakeAt", "Wake at", shared.location().sleepWindow().endMinute())
                    .text("capacity", "Capacity (0 = unlimited)", "" + shared.capacity(), 5)
                    .choice("social", "Prefer some company (small bonus)", ordered("false", "Off", "true", "On"), "" + shared.social());
            // Each change rebuilds from the library's current copy of the destination. Only name,
            // sleep flag, sleep window and arrival mode are replaced on the location, so the
            // outline and waypoints are carried over. Kind, capacity and social come from the
            // form.
            f.onChange(t -> update(p, v, rev, true, l -> {
                var old = l.destinations().get(id);
                return l.withDestination(new SharedDestination(
                        old.location().withProperties(DialogForm.string(t, "name"), Boolean.parseBoolean(DialogForm.string(t, "sleep")))
                                .withSleepWindow(new SleepWindow(DialogForm.minute(t, "sleepFrom"), DialogForm.minute(t, "wakeAt")))
                                .withMovementMode(ActivityType.valueOf(DialogForm.string(t, "arrival"))),
                        SharedDestination.Kind.valueOf(DialogForm.string(t, "kind")),
                        integer(t, "capacity"), Boolean.parseBoolean(DialogForm.string(t, "social"))));
            }));
            f.button("Edit shared outline", t -> dialogs.editSharedOutline(p, v, id));
            if (v != null) f.button("Edit shared waypoints", t -> dialogs.editSharedWaypoints(p, v, id));
            f.button("Delete shared destination", t -> {
                // Usage is recounted when the button is clicked, so the confirmation shows current
                // numbers rather than those from when the menu opened.
                VillageLibrary.Usage currentUsage = repository.library().usage(id);
                confirm(p, v, "Delete shared destination?",
                        currentUsage.villagers() + " villagers / " + currentUsage.entries() + " routine entries refer to it. Their references remain visible as Missing destination until repaired. No other geometry is deleted.", () -> {
                update(p, v, rev, true, l -> l.withoutDestination(id)); destinations(p, v, 0);
                }, () -> destination(p, v, id));
            });
        }
        f.button("Back", t -> destinations(p, v, 0)); show(p, v, f);
    }

    void templates(ServerPlayer p, Villager v, int page) {
        DialogForm f = form("Schedule templates",
                "Reusable schedules use shared destinations and Personal Home / Work bindings. Editing a template updates its users; personal overrides remain separate.");
        ArrayList<Routine> values = new ArrayList<>(repository.library().templates().values());
        for (Routine r : values.stream().skip(page * 20L).limit(20).toList()) {
            // Without MANAGE_GROUPS, the template opens as read-only text with one line per entry,
            // such as "08:00 · Personal Home binding / Market", instead of the editor.
            f.button(r.name(), t -> { if (!permissions.has(p, Capability.MANAGE_GROUPS)) {
                DialogForm readOnly = form(r.name(), r.entries().stream().map(e -> GameClock.format(e.minute()) + " · "
                        + e.options().stream().map(o -> targetLabel(v, o.destination())).collect(Collectors.joining(" / ")))
                        .collect(Collectors.joining("\n")));
                readOnly.button("Back", a -> templates(p, v, page)); show(p, v, readOnly); return; }
            routine(p, v, r.id()); });
        }
        if (page > 0) f.button("Previous page", t -> templates(p, v, page - 1));
        if (values.size() > (page + 1) * 20) f.button("Next page", t -> templates(p, v, page + 1));
        if (permissions.has(p, Capability.MANAGE_GROUPS)) f.button("+ Empty template", t -> {
            // The capability is checked again when the button is pressed, in addition to when the
            // button is offered.
            permissions.require(p, Capability.MANAGE_GROUPS); Routine r = new Routine(UUID.randomUUID(), "New template", List.of());
            update(p, v, version(), true, l -> l.withTemplate(r)); routine(p, v, r.id());
        });
        // Back returns to the central groups dialog when no villager is attached.
        f.button("Back", t -> { if (v == null) dialogs.centralGroups(p); else home(p, v); }); show(p, v, f);
    }

    private void bindings(ServerPlayer p, Villager v) {
        RoutineAssignment a = assignment(v.getUUID()); long[] rev = version();
        DialogForm f = form("Groups & personal bindings",
                "Priority: personal schedule → selected template → group template. Home and Work always refer to this villager's personal places.");
        // Each choice map starts with "none" and then uses UUID strings as keys. key and uuid
        // convert between those keys and null or UUID values.
        LinkedHashMap<String, String> places = ordered("none", "Not assigned");
        repository.find(v.getUUID()).orElseThrow().locations().values().forEach(l -> places.put(l.id().toString(), l.name()));
        LinkedHashMap<String, String> templates = ordered("none", "Inherit from group");
        repository.library().templates().values().forEach(r -> templates.put(r.id().toString(), r.name()));
        LinkedHashMap<String, String> groups = ordered("none", "No group");
        repository.library().groups().values().forEach(g -> groups.put(g.id().toString(), g.name()));
        // Ids that are still stored but whose place, template or group is gone stay selectable
        // under a "Missing" label, so the current selection remains valid.
        for (UUID id : new UUID[] {a.homeId(), a.workId()}) {
            if (id != null) places.putIfAbsent(key(id), "Missing personal place");
        }
        if (a.templateId() != null) templates.putIfAbsent(key(a.templateId()), "Missing template");
        if (a.groupId() != null) groups.putIfAbsent(key(a.groupId()), "Missing group");
        f.choice("home", "Personal Home", places, key(a.homeId()))
                .choice("work", "Personal Work", places, key(a.workId()))
                .choice("group", "Group", groups, key(a.groupId()))
                .choice("template", "Schedule template", templates, key(a.templateId()))
                .choice("mode", "Schedule source", ordered("personal", "Personal override", "shared", "Template / group"), a.personal() == null ? "shared" : "personal");
        f.onChange(t -> update(p, v, rev, false, l -> {
            // In personal mode an existing override is kept. If there is none, the resolved
            // template's entries are copied, or the stored villager config is migrated when
            // nothing resolves. Shared mode sets personal to null, which discards any override.
            // The temporary plan is always carried over.
            RoutineAssignment old = assignment(v.getUUID()); Routine personal = DialogForm.string(t, "mode").equals("personal")
                    ? (old.personal() == null ? (l.routine(old) == null ? RoutineResolver.migrate(repository.find(v.getUUID()).orElseThrow()) :
                            new Routine(UUID.randomUUID(), "Personal schedule", l.routine(old).entries())) : old.personal()) : null;
            // This is a non-shared update because assignments change, and update refuses
            // assignment changes in shared mode.
            return l.withAssignment(v.getUUID(), new RoutineAssignment(uuid(t, "template"), uuid(t, "group"), personal,
                    uuid(t, "home"), uuid(t, "work"), old.temporary()));
        }));
        if (permissions.has(p, Capability.MANAGE_GROUPS)) {
            f.button("+ Group", t -> group(p, v, null));
            if (a.groupId() != null) f.button("Edit group's defaults", t -> group(p, v, a.groupId()));
        }
        f.button("Back", t -> home(p, v)); show(p, v, f);
    }

    void group(ServerPlayer p, Villager v, UUID id) {
        permissions.require(p, Capability.MANAGE_GROUPS); long[] rev = version();
        // A null id builds an unsaved group with a fresh UUID. It is stored only once a field
        // changes, and later changes overwrite it under the same id.
        VillageLibrary.Group value = id == null ? new VillageLibrary.Group(UUID.randomUUID(), "New group", null)
                : repository.library().groups().get(id);
        if (value == null) throw new IllegalStateException("Group missing.");
        DialogForm f = form("Group defaults", "Members inherit this schedule unless they select another template or a personal override.");
        LinkedHashMap<String, String> templates = ordered("none", "Choose a template");
        repository.library().templates().values().forEach(r -> templates.put(r.id().toString(), r.name()));
        f.text("name", "Group name", value.name(), 48).choice("template", "Default template", templates, key(value.templateId()));
        f.onChange(t -> update(p, v, rev, true, l -> l.withGroup(new VillageLibrary.Group(value.id(), DialogForm.string(t, "name"), uuid(t, "template")))));
        if (id != null) f.button("Delete group", t -> {
            // Counts only assignments that name this group directly.
            long count = repository.library().assignments().values().stream().filter(a -> id.equals(a.groupId())).count();
            confirm(p, v, "Delete group?", count + " villagers belong to this group. Their personal overrides remain. Inherited schedules need a new group or template.", () -> {
            // Returns to central groups or to this villager's bindings, matching where the menu
            // was opened from.
            update(p, v, rev, true, l -> l.withoutGroup(id)); if (v == null) dialogs.centralGroups(p); else bindings(p, v);
            }, () -> group(p, v, id));
        });
        f.button("Back", t -> { if (v == null) dialogs.centralGroups(p); else bindings(p, v); }); show(p, v, f);
    }

    private void temporary(ServerPlayer p, Villager v) {
        RoutineAssignment a = assignment(v.getUUID()); long[] rev = version();
        // Day number from the overworld clock. For example, 17999 gives floorDiv(23999, 24000) = 0
        // and 18000 gives 1, so the day rises at 18000, 42000 and so on.
        long day = Math.floorDiv(v.level().getOverworldClockTime() + 6000, 24000);
        // Defaults start at the villager's current minute of day.
        int minute = GameClock.minuteOfDay(v.level().getOverworldClockTime());
        RoutineAssignment.Temporary existing = a.temporary();
        // With no existing plan, the defaults are the Personal Home binding, weight 1, activity
        // inherited and no conditions.
        Routine.Option option = existing == null ? new Routine.Option(
                new DestinationRef(DestinationRef.Kind.PERSONAL_HOME, null),
                1, null, Set.of()) : existing.destination();
        DialogForm f = form("Temporary plan", "Overrides the schedule only during this time window, starting on the selected day. Overnight windows continue into the next day. Outside the window the current schedule resumes.");
        f.text("day", "Start day (today = " + day + ")", "" + (existing == null ? day : existing.day()), 12)
                .time("start", "From", existing == null ? minute : existing.start()).time("end", "Until", existing == null ? (minute + 60) % 1440 : existing.end());
        optionFields(f, v, option, false);
        // Each change saves the whole temporary plan from the form while keeping every other
        // assignment field.
        f.onChange(t -> update(p, v, rev, false, l -> {
            RoutineAssignment old = assignment(v.getUUID());
            return l.withAssignment(v.getUUID(), new RoutineAssignment(old.templateId(), old.groupId(), old.personal(), old.homeId(), old.workId(),
                    new RoutineAssignment.Temporary(Long.parseLong(DialogForm.string(t, "day")), DialogForm.minute(t, "start"), DialogForm.minute(t, "end"), readOption(t))));
        }));
        // Removing the plan sets temporary to null and leaves the rest of the assignment
        // untouched.
        f.button("Remove temporary plan", t -> { update(p, v, rev, false, l -> {
            RoutineAssignment old = assignment(v.getUUID());
            return l.withAssignment(v.getUUID(), new RoutineAssignment(old.templateId(), old.groupId(), old.personal(), old.homeId(), old.workId(), null));
        }); home(p, v); });
        f.button("Back", t -> home(p, v)); show(p, v, f);
    }

    private void events(ServerPlayer p, Villager v) {
        DialogForm f = form("Recurring events", "Events override regular appointments during their window. Individual events take priority over group events. A temporary plan takes priority over both.");
        for (VillageLibrary.Event e : repository.library().events().values()) {
            // Lists events addressed to this villager plus events addressed to the group in its
            // assignment.
            if (v.getUUID().equals(e.villagerId())
                    || e.groupId() != null && e.groupId().equals(assignment(v.getUUID()).groupId())) {
                f.button(e.name(), t -> event(p, v, e));
            }
        }
        // The draft is a personal event starting today by the same day formula as the temporary
        // plan. It repeats every 7 days from 12:00 to 13:00 at the Personal Home binding. It is
        // saved only once a field changes.
        f.button("+ Recurring event", t -> event(p, v, new VillageLibrary.Event(UUID.randomUUID(), "New event", null,
                v.getUUID(), Math.floorDiv(v.level().getOverworldClockTime() + 6000, 24000), 7, 12 * 60, 13 * 60,
                new Routine.Option(new DestinationRef(DestinationRef.Kind.PERSONAL_HOME, null), 1, null, Set.of()))));
        f.button("Back", t -> home(p, v)); show(p, v, f);
    }

    private void event(ServerPlayer p, Villager v, VillageLibrary.Event event) {
        long[] rev = version();
        DialogForm f = form("Recurring event", "Use Personal Home / Work for a group event, or a shared destination. End time may cross midnight.");
        LinkedHashMap<String, String> audience = ordered("personal", "This villager");
        // Group audiences are offered only to players with MANAGE_GROUPS. Everyone else can target
        // only this villager.
        if (permissions.has(p, Capability.MANAGE_GROUPS)) repository.library().groups().values().forEach(g -> audience.put(g.id().toString(), g.name()));
        f.text("name", "Event name", event.name(), 48)
                .choice("audience", "Audience", audience, event.groupId() == null ? "personal" : event.groupId().toString());
        f.text("day", "First day", "" + event.firstDay(), 12).text("interval", "Repeat every N days", "" + event.everyDays(), 5);
        f.time("start", "From", event.start()).time("end", "Until", event.end());
        optionFields(f, v, event.destination(), false);
        f.onChange(t -> {
            UUID group = DialogForm.string(t, "audience").equals("personal") ? null : UUID.fromString(DialogForm.string(t, "audience"));
            // A group event goes through portable, so private personal places are refused and Home
            // or Work become bindings.
            Routine.Option option = readOption(t); if (group != null) option = portable(v, option);
            // Exactly one of group and villager id is set, depending on the audience.
            VillageLibrary.Event next = new VillageLibrary.Event(event.id(), DialogForm.string(t, "name"), group,
                    group == null ? v.getUUID() : null, Long.parseLong(DialogForm.string(t, "day")), integer(t, "interval"),
                    DialogForm.minute(t, "start"), DialogForm.minute(t, "end"), option);
            // The edit counts as shared, and so requires MANAGE_GROUPS, when the event is or was a
            // group event. Keeping the same id means the stored event is overwritten.
            update(p, v, rev, group != null || event.groupId() != null, l -> l.withEvent(next));
        });
        f.button("Delete event", t -> confirm(p, v, "Delete event?", "Affected villagers resume their current regular schedule.", () -> {
            // The event is deleted by copying the library with the same revision and every section
            // unchanged except events.
            update(p, v, rev, event.groupId() != null, l -> { var events = new LinkedHashMap<>(l.events()); events.remove(event.id());
                return new VillageLibrary(l.revision(), l.destinations(), l.templates(), l.groups(), l.assignments(), events, l.choices()); });
            events(p, v);
        }, () -> event(p, v, event)));
        f.button("Back", t -> events(p, v)); show(p, v, f);
    }

    private void confirm(ServerPlayer p, Villager v, String title, String description, Runnable apply, Runnable cancel) {
        // Neither action runs until its button is clicked. Cancel usually reopens the menu that
        // asked for confirmation.
        DialogForm f = form(title, description); f.button("Confirm", t -> apply.run()); f.button("Cancel", t -> cancel.run()); show(p, v, f);
    }

    String timeline(Villager v) {
        RoutineAssignment a = repository.library().assignments().get(v.getUUID());
        // Returns an empty string for villagers without an assignment, which covers those never
        // migrated.
        if (a == null) return ""; Routine routine = repository.library().routine(a);
        if (routine == null) return "Routine missing: choose a template or personal schedule.";
        StringBuilder text = new StringBuilder("Schedule: " + routine.name());
        for (Routine.Entry row : routine.entries()) {
            // Each line reads like "08:00 → Market (3) / Personal Home binding (1)". Weights are
            // shown only when an entry has more than one choice.
            text.append("\n").append(GameClock.format(row.minute())).append(" → ")
                    .append(String.join(" / ", row.options().stream().map(o -> targetLabel(v, o.destination())
                            + (row.options().size() > 1 ? " (" + o.weight() + ")" : "")).toList()));
        }
        if (a.temporary() != null) text.append("\nTemporary plan configured (see Shared library).");
        return text.toString();
    }

    String next(Villager v, long clock) {
        return StatusFormatter.next(repository.find(v.getUUID()).orElseThrow(), clock, repository.library());
    }

    /**
     * "none" maps to null and anything else must be a UUID string. This is the inverse of key.
     */
    private static UUID uuid(CompoundTag t, String key) { return DialogForm.string(t, key).equals("none") ? null : UUID.fromString(DialogForm.string(t, key)); }
    private static String key(UUID id) { return id == null ? "none" : id.toString(); }
    private static int integer(CompoundTag t, String key) {
        // Rethrows with the field key so the player sees which number was wrong.
        try { return Integer.parseInt(DialogForm.string(t, key)); } catch (NumberFormatException ignored) {
            throw new IllegalArgumentException("Enter a whole number for " + key + ".");
        }
    }
    private static LinkedHashMap<String, String> ordered(String... values) {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        // Arguments are key and label pairs in order. An odd count throws when the last label is
        // read.
        for (int i = 0; i < values.length; i += 2) map.put(values[i], values[i + 1]); return map;
    }
    private static LinkedHashMap<String, String> activities(boolean inherit) {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        if (inherit) map.put("inherit", "Inherit destination default");
        // The optional "inherit" entry comes first, followed by every ActivityType in declaration
        // order.
        for (ActivityType activity : ActivityType.values()) map.put(activity.name(), activity.label()); return map;
    }
}
