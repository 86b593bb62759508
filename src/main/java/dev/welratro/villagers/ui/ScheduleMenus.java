/*
 * Builds the dialog menus for viewing and editing a daily routine of appointments, either for one
 * villager or, when the villager is null, for a template. show lists the routine's entries and
 * wires the buttons and client actions that open entry, the advanced editors or the previous menu.
 * entry builds an add or edit form for one appointment that can be shown as a single place with an
 * optional rain alternative, and hands other entries to the advanced editor. Every change goes
 * through library.editRoutine together with the revision array that library.version() returned
 * when that form was built, and then the routine is read again before the next menu is drawn.
 */
package dev.welratro.villagers.ui;

import dev.welratro.base.domain.GameClock;
import dev.welratro.base.ui.DialogForm;
import dev.welratro.villagers.domain.ActivityType;
import dev.welratro.villagers.domain.library.DestinationRef;
import dev.welratro.villagers.domain.library.Routine;
import dev.welratro.villagers.domain.library.RoutineAssignment;
import dev.welratro.villagers.domain.library.SimpleAppointment;
import dev.welratro.villagers.storage.VillagerRepository;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.villager.Villager;

final class ScheduleMenus {
    private final LibraryMenus library;
    private final DialogService dialogs;
    private final VillagerRepository repository;
    ScheduleMenus(LibraryMenus library, DialogService dialogs, VillagerRepository repository) { this.library = library; this.dialogs = dialogs; this.repository = repository; }
    void show(ServerPlayer p, Villager v, UUID template) { show(p, v, template, "", ""); }

    /**
     * selected holds the entry id to highlight, and notice holds the status text; both are empty
     * when the menu is opened from outside.
     */
    private void show(ServerPlayer p, Villager v, UUID template, String selected, String notice) {
        // rev is captured before the form is built, so later edits from this form carry the
        // revision this view was based on.
        Routine routine = library.getRoutine(v, template); long[] rev = library.version();
        CompoundTag data = new CompoundTag(); data.putString("name", routine.name()); data.putString("selected", selected); data.putString("notice", notice.isEmpty() ? "Changes save automatically" : notice);
        ListTag rows = new ListTag();
        // Each row ends at the next entry's minute, and the last row wraps to the first. For
        // example, with entries at 480 and 1200 the first row runs until format(1200), and the
        // second row runs until format(480) plus " next day" because 480 <= 1200. A lone entry
        // wraps onto itself and is also marked next day.
        for (int i = 0; i < routine.entries().size(); i++) { var e = routine.entries().get(i); CompoundTag row = new CompoundTag(); row.putString("id", e.id().toString()); row.putInt("minute", e.minute()); int end = routine.entries().get((i + 1) % routine.entries().size()).minute(); row.putString("until", GameClock.format(end) + (end <= e.minute() ? " next day" : "")); row.putString("label", label(v, e)); rows.add(row); }
        data.put("entries", rows);
        var f = library.form("Daily schedule", "Each appointment lasts until the next. Click to edit. Drag an appointment onto the clock to change its time. Changes save automatically.");
        // The same rows go to the client under this key, so the drag and click actions below can
        // refer to entries by their id string.
        f.clientData("welratro_schedule", data);
        for (var e : routine.entries()) f.button(GameClock.format(e.minute()) + " - " + label(v, e), t -> entry(p, v, template, e.id()));
        f.button("+ Add appointment", t -> entry(p, v, template, null));
        f.button("Advanced settings", t -> library.advancedRoutine(p, v, template));
        // With no villager the menu is editing a template, so Back returns to the template list
        // starting at index 0.
        f.button(v == null ? "Back to templates" : "Back to villager", t -> { if (v == null) library.templates(p, null, 0); else dialogs.overview(p, v); });
        f.action("schedule_edit", t -> entry(p, v, template, UUID.fromString(DialogForm.string(t, "entry"))));
        f.action("schedule_add", t -> entry(p, v, template, null));
        f.action("schedule_advanced", t -> library.advancedRoutine(p, v, template));
        f.action("schedule_back", t -> { if (v == null) library.templates(p, null, 0); else dialogs.overview(p, v); });
        // The minute is limited to 0..1439. The id is checked against the routine read when this
        // menu was built, so a stale drag of a deleted entry fails with a message instead of being
        // applied.
        f.action("schedule_move", t -> { UUID id = UUID.fromString(DialogForm.string(t, "entry")); int minute = DialogForm.number(t, "minute", 0, 1439); if (routine.entries().stream().noneMatch(e -> e.id().equals(id))) throw new IllegalArgumentException("This appointment no longer exists.");
            // Only the matching entry's minute changes and its options stay as they were. The menu
            // then reopens with that entry selected and the new time in the notice.
            library.editRoutine(p, v, template, rev, r -> r.withEntries(r.entries().stream().map(e -> e.id().equals(id) ? new Routine.Entry(id, minute, e.options()) : e).toList())); show(p, v, template, id.toString(), "Saved - " + GameClock.format(minute)); });
        library.show(p, v, f);
    }
    /**
     * A simple appointment shows its one place, or both places when it has a weather plan. Any
     * other entry lists up to three distinct destination names followed by "(choices)".
     */
    private String label(Villager v, Routine.Entry entry) { Optional<SimpleAppointment> simple = SimpleAppointment.from(entry); if (simple.isPresent()) { var s = simple.get(); return s.weather() ? "Dry: " + targetName(v, s.dry().destination()) + " / Rain: " + targetName(v, s.wet().destination()) : targetName(v, s.dry().destination()); }
        return entry.options().stream().map(o -> targetName(v, o.destination())).distinct().limit(3).collect(Collectors.joining(" / ")) + " (choices)"; }
    /**
     * Personal places are looked up in this villager's stored locations, and shared places in the
     * library's destinations; a missing id gives a placeholder name. Every other kind that is not
     * PERSONAL_HOME is shown as "Own work".
     */
    private String targetName(Villager v, DestinationRef target) { if (target.kind() == DestinationRef.Kind.PERSONAL) return repository.find(v.getUUID()).orElseThrow().locations().containsKey(target.id()) ? repository.find(v.getUUID()).orElseThrow().locations().get(target.id()).name() : "Missing place"; if (target.kind() == DestinationRef.Kind.SHARED) { var d = repository.library().destinations().get(target.id()); return d == null ? "Missing shared place" : d.location().name(); } return target.kind() == DestinationRef.Kind.PERSONAL_HOME ? "Own home" : "Own work"; }
    /**
     * The keys keep the order of library.targetOptions. For a villager, the home and work options
     * are left out while its assignment has no home or work id. Shared places get a " (shared)"
     * suffix so they can be told apart from personal ones.
     */
    private Map<String, String> targets(Villager v, boolean template) { LinkedHashMap<String, String> result = new LinkedHashMap<>(); library.targetOptions(v, template).forEach((key, ignored) -> { DestinationRef ref = LibraryMenus.parseTarget(key); RoutineAssignment a = repository.library().assignments().getOrDefault(v == null ? new UUID(0, 0) : v.getUUID(), RoutineAssignment.empty()); if (!template && ref.kind() == DestinationRef.Kind.PERSONAL_HOME && a.homeId() == null) return; if (!template && ref.kind() == DestinationRef.Kind.PERSONAL_WORK && a.workId() == null) return; result.put(key, targetName(v, ref) + (ref.kind() == DestinationRef.Kind.SHARED ? " (shared)" : "")); }); return result; }

    void entry(ServerPlayer p, Villager v, UUID template, UUID id) {
        // A null id means a new appointment, which gets a fresh random id that is only stored once
        // it is saved.
        Routine routine = library.getRoutine(v, template); Map<String, String> choices = targets(v, template != null); if (choices.isEmpty()) throw new IllegalArgumentException("Create a place in My places first."); boolean creating = id == null; UUID rowId = creating ? UUID.randomUUID() : id;
        Routine.Entry row;
        // The new entry's default time is the first of 480, 1020, 720, 1200 and 420 that is free.
        // If all five are taken it starts at 480 and steps forward one minute at a time, wrapping
        // at 1440. For example, if 480 is already used the default is 1020. The new entry gets the
        // first target, weight 1 and no activity.
        if (creating) { Set<Integer> used = new HashSet<>(); routine.entries().forEach(e -> used.add(e.minute())); int start = List.of(480, 1020, 720, 1200, 420).stream().filter(t -> !used.contains(t)).findFirst().orElse(480); while (used.contains(start)) start = (start + 1) % 1440; row = new Routine.Entry(rowId, start, List.of(new Routine.Option(LibraryMenus.parseTarget(choices.keySet().iterator().next()), 1, null, Set.of()))); }
        else row = routine.entries().stream().filter(e -> e.id().equals(id)).findFirst().orElseThrow(() -> new IllegalArgumentException("This appointment no longer exists."));
        // Entries that cannot be shown as a simple appointment go straight to the advanced editor.
        Optional<SimpleAppointment> simple = SimpleAppointment.from(row); if (simple.isEmpty()) { library.advancedEntry(p, v, template, rowId); return; }
        // The current destinations are added to the choices so the choice fields can preselect
        // them even after they are removed. New entries begin on the "choose" prompt, which save
        // rejects because that key is never a real target.
        SimpleAppointment initial = simple.get(); choices.putIfAbsent(LibraryMenus.targetKey(initial.dry().destination()), "Missing place - choose another"); choices.putIfAbsent(LibraryMenus.targetKey(initial.wet().destination()), "Missing place - choose another"); if (creating) { LinkedHashMap<String, String> withPrompt = new LinkedHashMap<>(); withPrompt.put("choose", "Choose a place..."); withPrompt.putAll(choices); choices = withPrompt; }
        long[] rev = library.version(); var f = library.form(creating ? "Add appointment" : "Edit appointment", "Choose a time and a place. This continues until the next appointment. " + (creating ? "Click Add appointment when ready." : "Changes save automatically.") + " Weather is checked when this appointment starts, not continuously.");
        // The behavior keys are ActivityType names, or "inherit", which save turns into a null
        // activity.
        f.text("start", "At what time? (HH:MM)", GameClock.format(row.minute()), 5); f.choice("target", "Go to", choices, creating ? "choose" : LibraryMenus.targetKey(initial.dry().destination())); f.choice("behavior", "When there", behaviors(), initial.dry().activity() == null ? "inherit" : initial.dry().activity().name()); f.choice("weather", "Weather plan", ordered("any", "Always go here", "dry", "Dry: go here / Rain or storm: go elsewhere"), initial.weather() ? "dry" : "any"); f.choice("wet", "Rain / storm destination (weather plan only)", choices, creating ? "choose" : LibraryMenus.targetKey(initial.wet().destination()));
        // The targets are computed again when saving, so a place removed since the form opened is
        // refused. The dry option keeps its earlier weight. The wet option keeps its earlier
        // activity only if the weather plan was already on, and without a weather plan it points
        // at the dry destination. The edited entry is removed by id and added back at the end of
        // the list.
        Consumer<CompoundTag> save = t -> { int minute = SimpleAppointment.parseTime(DialogForm.string(t, "start")); String dryKey = DialogForm.string(t, "target"); String wetKey = DialogForm.string(t, "wet"); boolean weather = DialogForm.string(t, "weather").equals("dry"); Map<String, String> currentTargets = targets(v, template != null); if (!currentTargets.containsKey(dryKey) || (weather && !currentTargets.containsKey(wetKey))) throw new IllegalArgumentException("Choose an existing place."); Routine.Option dry = new Routine.Option(LibraryMenus.parseTarget(dryKey), initial.dry().weight(), DialogForm.string(t, "behavior").equals("inherit") ? null : ActivityType.valueOf(DialogForm.string(t, "behavior")), Set.of()); Routine.Option wet = new Routine.Option(weather ? LibraryMenus.parseTarget(wetKey) : dry.destination(), 1, initial.weather() ? initial.wet().activity() : null, Set.of()); Routine.Entry changed = new Routine.Entry(rowId, minute, new SimpleAppointment(dry, wet, weather).options()); library.editRoutine(p, v, template, rev, old -> { var rows = new ArrayList<>(old.entries()); rows.removeIf(e -> e.id().equals(rowId)); rows.add(changed); return old.withEntries(rows); }); };
        // New appointments are stored only when Add appointment is clicked, while existing ones
        // save on every change. Cancel on the delete prompt reopens this same entry.
        if (creating) f.button("Add appointment", t -> { save.accept(t); show(p, v, template, rowId.toString(), "Appointment added"); }); else { f.onChange(save); f.button("Advanced choices", t -> library.advancedEntry(p, v, template, rowId)); f.button("Delete appointment...", t -> { var confirm = library.form("Delete appointment?", "Only this appointment will be removed. Your places stay."); confirm.button("Delete", ignored -> { library.editRoutine(p, v, template, rev, old -> old.withEntries(old.entries().stream().filter(e -> !e.id().equals(rowId)).toList())); show(p, v, template); }); confirm.button("Cancel", ignored -> entry(p, v, template, rowId)); library.show(p, v, confirm); }); }
        f.button(creating ? "Cancel" : "Back to day", t -> show(p, v, template)); library.show(p, v, f);
    }
    /**
     * The keys other than "inherit" must match ActivityType constant names, because save calls
     * ActivityType.valueOf on the chosen key.
     */
    private static Map<String, String> behaviors() { return ordered("inherit", "Use place settings", "WANDER", "Walk around", "PATROL", "Repeat walking route", "STAY", "Stand still", "LOOK_AROUND", "Look around"); }
    /**
     * The arguments are read as key and label pairs in order, so an even count is expected. The
     * LinkedHashMap keeps the display order.
     */
    private static Map<String, String> ordered(String... pairs) { LinkedHashMap<String, String> map = new LinkedHashMap<>(); for (int i = 0; i < pairs.length; i += 2) map.put(pairs[i], pairs[i + 1]); return map; }
}
