/*
 * Runs each player's area-drawing session, keeping at most one draft per player UUID. Block clicks
 * go through RegionDrawing, which calls back into this class for the draft, menus and tool
 * changes. Nearly every interaction autosaves the draft through DialogService, so the last valid
 * shape is stored as the player goes. Each draft lookup also revalidates the draft and extends its
 * expiry. tick() evicts stale drafts, redraws the outlines of the rest and refreshes their hints.
 */
package dev.welratro.villagers.ui;

import dev.welratro.base.ui.DialogForm;
import dev.welratro.base.ui.OutlineService;
import dev.welratro.base.ui.RegionDrawing;
import dev.welratro.base.ui.RegionSelection;
import dev.welratro.villagers.domain.Location;
import dev.welratro.villagers.domain.VillagerConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.phys.BlockHitResult;

public final class RegionEditor {
  private final RegionDrawing drawing;
  private final DialogService dialogs;
  private final MinecraftServer server;
  private final OutlineService outlines;
  /**
   * A second begin for the same player replaces the earlier draft.
   */
  private final Map<UUID, RegionDraft> drafts = new HashMap<>();

  public RegionEditor(DialogService dialogs, MinecraftServer server, OutlineService outlines) {
    this.dialogs = dialogs; this.server = server; this.outlines = outlines;
    // The host answers each drawing request with the player's current draft. A manual height
    // change takes floors out of automatic mode and saves at once.
    this.drawing = new RegionDrawing(new RegionDrawing.Host() {
      @Override public RegionSelection selection(ServerPlayer player) { return required(player); }
      @Override public DialogForm form(String title, String description) {
        return new DialogForm("welratro_villagers", ButtonHelp::forLabel, title, description);
      }
      @Override public void menu(ServerPlayer player) { RegionEditor.this.menu(player); }
      @Override public void arm(ServerPlayer player, RegionSelection.Tool tool) { RegionEditor.this.arm(player, tool); }
      @Override public boolean autosave() { return true; }
      @Override public void heightsChanged(ServerPlayer player) {
        required(player).automaticHeight = false;
        autoSave(player);
      }
      @Override public void show(ServerPlayer player, DialogForm form) { RegionEditor.this.show(player, form); }
    });
  }

  private void shape(ServerPlayer player) { drawing.shape(player); }
  private void heights(ServerPlayer player, String error) { drawing.heights(player, error); }
  /**
   * Returns false when the player has no draft, so the click is left to other handling. After a
   * handled click the draft is saved, its outline is redrawn and the hint is refreshed.
   */
  public boolean click(ServerPlayer player, BlockHitResult hit) { if (!active(player)) return false; drawing.click(player, hit); var draft = required(player); autoSave(player); outlines.drawDraft(player, draft); hint(player, draft); return true; }


  public boolean active(ServerPlayer player) { return drafts.containsKey(player.getUUID()); }
  public RegionDraft draft(ServerPlayer player) { return drafts.get(player.getUUID()); }
  public void begin(ServerPlayer player, Villager villager, Location location, String name, RegionSelection.Tool tool) {
    VillagerConfig config = dialogs.editable(player, villager);
    // A new place gets a fresh random id and the player's current dimension. An existing place
    // keeps its id and region. Either way it expires 12,000 game ticks after now.
    var draft = location == null ? new RegionDraft(
        villager.getUUID(), config.revision(), player.level().dimension().identifier().toString(), name, UUID.randomUUID(), time() + 12_000) : RegionDraft.edit(villager.getUUID(), config.revision(), location, time() + 12_000);
    draft.tool = tool;
    // New places face the way the player is looking, while edits keep the stored facing.
    if (location == null) draft.facing = player.getYRot();
    drafts.put(player.getUUID(), draft);
    outlines.remove(player.getUUID());
    dialogs.release(player);
    hint(player, draft);
  }

  public void beginShared(ServerPlayer player, Location location, String name, long libraryRevision) {
    var draft = location == null
        ? new RegionDraft(null, 0, player.level().dimension().identifier().toString(), name, UUID.randomUUID(), time() + 12_000)
        : RegionDraft.edit(null, 0, location, time() + 12_000);
    // Shared drafts have no villager and revision 0. New ones open straight into rectangle
    // drawing; existing ones open in view mode with the menu shown.
    draft.shared = true; draft.sharedNew = location == null; draft.libraryRevision = libraryRevision;
    draft.tool = location == null ? RegionSelection.Tool.RECTANGLE : RegionSelection.Tool.VIEW;
    drafts.put(player.getUUID(), draft);
    outlines.remove(player.getUUID());
    dialogs.release(player);
    hint(player, draft);
    if (location != null) menu(player);
  }

  public void menu(ServerPlayer player) {
    // Saving first keeps saveStatus in the description up to date.
    autoSave(player); var draft = required(player);
    var form = new DialogForm("welratro_villagers", ButtonHelp::forLabel, draft.name,
        draft.vertices.size() + " boundary points · " + draft.heightDescription() + "\n" + draft.saveStatus
            + "\nThe entire area inside the boundary is included. The villager waits while you edit.");
    form.button("Draw / edit boundary", t -> shape(player));
    // Clearing the start corner makes the next click the first corner again.
    form.button("Rectangle: 2 corner blocks", t -> { draft.rectangleStart = null; arm(player, RegionSelection.Tool.RECTANGLE); });
    form.button("One block (1×1)", t -> arm(player, RegionSelection.Tool.SINGLE));
    form.button("Floors / stairs (optional)", t -> heights(player, null));
    form.button("Name & sleeping", t -> properties(player));
    form.button("Preview area", t -> { draft.showVolume = true; arm(player, RegionSelection.Tool.VIEW); });
    form.button("Done", t -> save(player));
    // The draft is discarded without a further save, so only what autosave already stored remains.
    form.button("Stop drawing", t -> { drafts.remove(player.getUUID()); dialogs.overview(player, target(draft)); });
    show(player, form);
  }

  private void properties(ServerPlayer player) {
    var draft = required(player);
    var form = new DialogForm("welratro_villagers", ButtonHelp::forLabel, "Place settings", "Changes save automatically once the boundary is valid.")
        .text("name", "Place name", draft.name, 48)
        .choice("sleep", "May sleep here at bedtime", DialogService.options("no","Off","yes","On"), draft.sleepAllowed ? "yes" : "no")
        .onChange(t -> {
          // The name is checked before anything is assigned, so a blank name leaves both name and
          // sleep setting unchanged.
          var name = DialogForm.string(t, "name");
          if (name.isBlank()) throw new IllegalArgumentException("Give this place a name.");
          draft.name = name;
          draft.sleepAllowed = DialogForm.string(t, "sleep").equals("yes");
          autoSave(player);
        });
    form.button("Back", t -> menu(player));
    show(player, form);
  }
  /**
   * Only IllegalArgumentException is caught. It becomes the status text and leaves the draft open;
   * other exceptions propagate.
   */
  private void autoSave(ServerPlayer player) {
    var draft = required(player);
    try {
      // Manual adjustments take ownership; without them floors follow the boundary continuously.
      if (draft.automaticHeight || !draft.hasHeight()) draft.useSampledFloors();
      draft.applyWalkingRange();
      dialogs.saveDraft(player, draft, draft.build());
      draft.saveStatus = "Saved automatically.";
    }
    catch (IllegalArgumentException incomplete) { draft.saveStatus = "Drawing incomplete: " + incomplete.getMessage() + " The last valid area is kept."; }
  }

  private void save(ServerPlayer player) {
    // autoSave may fill in floors. A draft that still has no height is sent to the heights page
    // instead of being saved.
    var draft = required(player); autoSave(player);
    if (!draft.hasHeight()) { heights(player, "Choose a floor to complete this place."); return; }
    try {
      var location = draft.build();
      dialogs.saveDraft(player, draft, location);
      // The draft is removed before the result form is shown. For that reason the form goes
      // straight to DialogService rather than through show(), which would look up the now-missing
      // draft and throw.
      drafts.remove(player.getUUID());
      outlines.show(player, List.of(location));
      var done = new DialogForm("welratro_villagers", ButtonHelp::forLabel, "Location saved",
          "'" + location.name() + "' has been saved.\n" + location.region().vertices().size() + " boundary points · " + draft.heightDescription());
      done.button(draft.shared ? "Go to Shared Library" : "Go to my locations", t -> {
        if (draft.shared) dialogs.library().destination(player, null, location.id());
        else dialogs.overview(player, target(draft));
      });
      // begin creates a non-shared draft, so the shared flag and library revision are copied onto
      // the resumed draft before the menu opens.
      done.button("Edit area", t -> { if (draft.villagerId == null) beginShared(player, location, location.name(), draft.libraryRevision); else { begin(player, target(draft), location, location.name(), RegionSelection.Tool.VIEW); var resumed = required(player); resumed.shared = draft.shared; resumed.libraryRevision = draft.libraryRevision; menu(player); } });
      dialogs.show(player, target(draft), done, true);
    } catch (IllegalArgumentException e) { error(player, e.getMessage()); }
  }

  public void error(ServerPlayer player, String message) {
    var form = new DialogForm("welratro_villagers", ButtonHelp::forLabel, "Not saved yet", "Your drawing is kept while you fix this.").error(message);
    form.button("Edit shape", t -> shape(player));
    form.button("Choose walking heights", t -> heights(player, null));
    form.button("Back to location", t -> menu(player));
    show(player, form);
  }

  public void selectionError(ServerPlayer player, String message) {
    var tool = required(player).tool;
    // Errors raised while picking floors return to the heights page with the message; all others
    // use the general error form.
    if (tool == RegionSelection.Tool.LOWEST_FLOOR || tool == RegionSelection.Tool.HIGHEST_FLOOR) heights(player, message);
    else error(player, message);
  }

  private void show(ServerPlayer player, DialogForm form) {
    autoSave(player);
    // Opening any dialog disarms drawing by switching to VIEW and hides the volume preview.
    var draft = required(player); draft.tool = RegionSelection.Tool.VIEW; draft.showVolume = false; dialogs.show(player, target(draft), form, true);
  }

  private void arm(ServerPlayer player, RegionSelection.Tool tool) {
    var draft = required(player); draft.tool = tool;
    // Picking floors by hand ends automatic heights.
    if (tool == RegionSelection.Tool.LOWEST_FLOOR || tool == RegionSelection.Tool.HIGHEST_FLOOR) draft.automaticHeight = false;
    if (tool != RegionSelection.Tool.VIEW) draft.showVolume = false;
    // The dialog is released so that the player's next click reaches the world.
    dialogs.release(player); hint(player, draft);
  }
  private Villager target(RegionDraft draft) {
    // Shared drafts have no villager, so dialogs receive null.
    return draft.villagerId == null ? null : dialogs.target(draft.villagerId, draft.dimension);
  }
  private RegionDraft required(ServerPlayer player) {
    var draft = drafts.get(player.getUUID());
    if (draft == null) throw new IllegalStateException("Open a location to draw first.");
    dialogs.validateDraft(player, draft);
    // Each lookup pushes expiry to 12,000 ticks ahead. For example, a last access at time 1,000
    // sets 13,000, and the draft is dropped at the first checked tick after that, time 13,010.
    draft.expiresAt = time() + 12_000; return draft;
  }
  public void tick() {
    // The work runs only on every tenth game tick.
    if (time() % 10 != 0) return;
    drafts.entrySet().removeIf(e -> {
      var online = server.getPlayerList().getPlayer(e.getKey());
      // A draft is dropped when it has expired, or when its player is offline, dead or in a
      // different dimension from the draft.
      return e.getValue().expiresAt < time() || online == null || !online.isAlive() || !e.getValue().dimension.equals(online.level().dimension().identifier().toString());
    });
    // Outlines are redrawn every ten ticks. Hints are re-sent only on ticks that are multiples of
    // 40.
    for (var e : drafts.entrySet()) { var player = server.getPlayerList().getPlayer(e.getKey()); if (player != null) { outlines.drawDraft(player, e.getValue()); if (time() % 40 == 0) hint(player, e.getValue()); } }
  }
  private void hint(ServerPlayer player, RegionDraft draft) { player.sendSystemMessage(Component.literal(draft.instruction()), true); }

  public void cancel(ServerPlayer player) { drafts.remove(player.getUUID()); }
  public void clear() { drafts.clear(); }
  /**
   * Overworld time is used for every player, so expiry is measured on one clock whatever dimension
   * the player is in.
   */
  private long time() { return server.overworld().getGameTime(); }
}
