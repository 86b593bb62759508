/*
 * Drives the in-game dialog menus that configure managed villagers. Each menu is a DialogForm, and
 * its open instance is recorded per player as a DialogSession. handle routes button and autosave
 * payloads back to the form's actions, but only after checking the nonce, expiry, dimension,
 * stored revision and distance. World clicks arrive through select and air, which feed the region
 * editor, pick floor blocks or waypoints into a per-player RouteDraft, or open the live-route
 * preview. The per-player maps are shared state: refreshHold derives from them which villager a
 * player keeps waiting, and end tears all of it down. tick expires stale entries, closes edits
 * whose stored revision moved on, and redraws previews.
 */
package dev.welratro.villagers.ui;

import dev.welratro.base.domain.GameClock;
import dev.welratro.base.domain.MovementProfile;
import dev.welratro.base.domain.PathPreference;
import dev.welratro.base.domain.Point;
import dev.welratro.base.domain.ScheduleEntry;
import dev.welratro.base.naming.NameService;
import dev.welratro.base.navigation.RoutePreview;
import dev.welratro.base.navigation.TraversalPolicy;
import dev.welratro.base.navigation.WaypointProgress;
import dev.welratro.base.ui.DialogForm;
import dev.welratro.base.ui.DialogSession;
import dev.welratro.base.ui.OutlineService;
import dev.welratro.base.ui.RegionSelection;
import dev.welratro.base.ui.RouteBlockDisplay;
import dev.welratro.base.ui.RoutePreviewDisplay;
import dev.welratro.base.ui.WaypointDisplay;
import dev.welratro.base.ui.WorldSelections;
import dev.welratro.villagers.domain.ActivityType;
import dev.welratro.villagers.domain.BehaviorSettings;
import dev.welratro.villagers.domain.Location;
import dev.welratro.villagers.domain.SleepWindow;
import dev.welratro.villagers.domain.VillagerConfig;
import dev.welratro.villagers.domain.library.Routine;
import dev.welratro.villagers.domain.library.RoutineAssignment;
import dev.welratro.villagers.domain.library.RoutineResolver;
import dev.welratro.villagers.domain.library.SharedDestination;
import dev.welratro.villagers.domain.library.VillageLibrary;
import dev.welratro.villagers.management.Capability;
import dev.welratro.villagers.management.DashboardService;
import dev.welratro.villagers.management.ManagementData;
import dev.welratro.villagers.server.BedService;
import dev.welratro.villagers.server.PermissionService;
import dev.welratro.villagers.server.StatusFormatter;
import dev.welratro.villagers.server.VillagerManager;
import dev.welratro.villagers.server.VillagerNames;
import dev.welratro.villagers.server.VillagerStatus;
import dev.welratro.villagers.storage.VillagerRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.ClientboundClearDialogPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.dialog.body.PlainMessage;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.phys.BlockHitResult;

/** Builds and handles the dialog menus for editing villagers. */
public final class DialogService implements AutoCloseable {
  /**
   * Cached villager reference with a game-time expiry, keyed by villager UUID in targets. target()
   * uses it only when the entity cannot be found by id in its level. Every show and open pushes
   * the expiry 12000 ticks ahead.
   */
  private record Target(Villager body, long expires) {}

  /**
   * One player's live-route preview. tickRoutePreviews redraws it from the villager id and the
   * dimension string, and drops it when the player or villager leaves that dimension.
   */
  private record RouteView(UUID villager, String dimension) {}

  /**
   * In-memory working copy of one movement profile plus its waypoints, for one villager and one
   * location id. persistRoute writes it back on every change. The three revision fields hold the
   * stored versions it was last checked against; each successful save advances them so the next
   * validation passes.
   */
  private static final class RouteDraft {
    /**
     * Villager whose config is validated, whose edit permission is checked, and which refreshHold
     * keeps in place while this draft exists.
     */
    UUID villager;

    /**
     * A place id, a shared destination id, or one of the two palette sentinels below. That choice
     * decides where persistRoute saves.
     */
    UUID location;

    /**
     * Dimension id at creation. The per-tick redraw and the 40-tick cleanup both drop the draft
     * once the player is in another dimension.
     */
    String dimension;

    /**
     * Config revision the draft was loaded or last saved against. validate rejects the draft once
     * the stored revision differs, and tick closes the edit on the next 20-tick check.
     */
    long revision;

    /**
     * Game time after which validate throws and the 40-tick cleanup removes the draft. Each block
     * or waypoint pick in select moves it 12000 ticks forward.
     */
    long expires;

    /**
     * Block registry key to preference. It is filled through a TreeMap, so the keys start
     * alphabetical; later picks append in click order.
     */
    Map<String, PathPreference> blocks = new LinkedHashMap<>();

    boolean onlyListed;

    boolean emergencyCrossing;

    boolean variation = true;

    boolean routeEnabled;

    /**
     * Shared-palette revision passed to savePalette. It is read only when the draft edits
     * SHARED_PALETTE.
     */
    long paletteRevision;

    /**
     * Library revision checked before a shared destination is saved, and refreshed after each
     * save.
     */
    long libraryRevision;

    /**
     * Fixed when the draft is created. When set, persistRoute writes into the shared library
     * instead of a villager config.
     */
    boolean sharedDestination;

    /**
     * Preference written for each block clicked in block-picking mode. It is changed through the
     * "brush" choice.
     */
    PathPreference brush = PathPreference.ALLOWED;

    /**
     * Per-draft block-rule display. tick redraws it every tick while no menu is open and waypoint
     * picking is off.
     */
    final RouteBlockDisplay display = new RouteBlockDisplay();

    /**
     * Ordered stops, copied from the location when the draft is created. Palette drafts start and
     * stay without waypoints.
     */
    final List<Point> waypoints = new ArrayList<>();

    /**
     * True while the waypoint menu is in use. Plain clicks then add or move points instead of
     * assigning block rules.
     */
    boolean waypointPicking;

    /**
     * Index of the waypoint that the next click replaces; -1 means the next click appends.
     */
    int movingWaypoint = -1;

    /**
     * Zero-based page of the waypoint list, shown eight buttons per page. waypointMenu clamps it
     * to the last page.
     */
    int waypointPage;
  }

  // Fixed IDs that stand for a palette instead of a place.
  private static final UUID SHARED_PALETTE = new UUID(0, 1);

  /**
   * Location id of a draft that edits this villager's own movement profile rather than a place's.
   */
  private static final UUID PERSONAL_PALETTE = new UUID(0, 2);

  /**
   * True for either sentinel. Such drafts carry no waypoints, and their Back button returns to the
   * walking-rules menu rather than a place.
   */
  private static boolean palette(UUID id) {
    return SHARED_PALETTE.equals(id) || PERSONAL_PALETTE.equals(id);
  }

  private final MinecraftServer server;
  private final VillagerRepository repository;
  private final PermissionService permissions;
  private final VillagerManager villagers;
  private final OutlineService outlines;
  private final RegionEditor editor;
  private final LibraryMenus libraryMenus;
  /**
   * Null until management() runs. overview only enters onboarding when this is set, which the
   * Finish/Skip buttons there rely on.
   */
  private ManagementData management;
  /**
   * Null until management(). centralShow, centralHome and centralGroups call it without a check,
   * so they need management() to have run first.
   */
  private DashboardMenus dashboard;
  private DashboardService dashboardService;
  // Return action for menus opened from the dashboard's villager list.
  private final Map<UUID, Runnable> backToList = new HashMap<>();

  /** Connects the optional management features. */
  public void management(
      ManagementData data, DashboardMenus menus, DashboardService service) {
    management = data;
    dashboard = menus;
    dashboardService = service;
  }

  /**
   * Gives collaborating menu classes the shared LibraryMenus instance, which was built with this
   * service as its back-reference.
   */
  LibraryMenus library() {
    return libraryMenus;
  }

  /**
   * Shows a menu through the dashboard without creating a villager session, so nothing is held or
   * revision-checked.
   */
  void centralShow(ServerPlayer p, DialogForm f) {
    dashboard.show(p, f);
  }

  void centralHome(ServerPlayer p) {
    dashboard.home(p);
  }

  /**
   * Opens the group list at its first page, page 0.
   */
  void centralGroups(ServerPlayer p) {
    dashboard.groups(p, 0);
  }

  /** Opens the single-villager page with the dashboard list as its back target. */
  public void openFromDashboard(ServerPlayer p, Villager v, Runnable back) {
    end(p);
    WorldSelections.claim(p, "welratro_villagers", () -> end(p));
    backToList.put(p.getUUID(), back);
    targets.put(v.getUUID(), new Target(v, time() + 12000));
    overview(p, v);
  }

  /**
   * Session parked by interruptForDanger. It can receive the client's pending save under the
   * "interrupted_save" action for 100 ticks.
   */
  private record Interrupted(DialogSession session, long expires) {}

  /**
   * While a player has an entry here, handle ignores ordinary actions, select and air swallow
   * clicks, and refreshHold releases the villager.
   */
  private final Map<UUID, Interrupted> interrupted = new HashMap<>();

  /**
   * The one villager-bound menu currently open per player. handle acts only on payloads that match
   * its nonce.
   */
  private final Map<UUID, DialogSession> sessions = new HashMap<>();
  /**
   * Players whose open menu only observes, as shown by showOverview. refreshHold skips their
   * session when choosing a villager to hold.
   */
  private final Set<UUID> observing = new HashSet<>();
  private final Map<UUID, RouteDraft> routes = new HashMap<>();
  /**
   * Game time of each player's latest dialog action. Entries for offline players are pruned every
   * 40 ticks.
   */
  private final Map<UUID, Long> lastAction = new HashMap<>();
  /**
   * Game time of the last consumed block click. air uses it to ignore the item-use event that
   * follows within two ticks.
   */
  private final Map<UUID, Long> lastWorldClick = new HashMap<>();
  /**
   * Keyed by villager UUID, unlike the other per-player maps.
   */
  private final Map<UUID, Target> targets = new HashMap<>();
  private final Map<UUID, RouteView> routeViews = new HashMap<>();

  /**
   * RegionEditor and LibraryMenus get this service as a back-reference, so they can call show,
   * validateDraft, saveDraft and the other package-private methods.
   */
  public DialogService(
      MinecraftServer server,
      VillagerRepository repository,
      PermissionService permissions,
      VillagerManager villagers) {
    this.server = server;
    this.repository = repository;
    this.permissions = permissions;
    this.villagers = villagers;
    this.outlines = new OutlineService(server);
    this.editor = new RegionEditor(this, server, outlines);
    this.libraryMenus = new LibraryMenus(this, repository, permissions);
  }

  /** Opens the villager's overview, or the drawing menu while a drawing is active. */
  public void open(ServerPlayer player, Villager villager) {
    WorldSelections.claim(player, "welratro_villagers", () -> end(player));
    if (editor.active(player)) {
      editor.menu(player);
      return;
    }
    end(player);
    targets.put(villager.getUUID(), new Target(villager, time() + 12000));
    repository
        .find(villager.getUUID())
        .ifPresent(c -> outlines.show(player, c.locations().values()));
    overview(player, villager);
  }

  /**
   * Prefers the live entity in the level whose dimension id matches. Otherwise it falls back to
   * the cached Target, but only while that is unexpired, alive, not removed and in the same
   * dimension. Any failure throws IllegalStateException, which handle, select and air turn into
   * end plus a chat message.
   */
  Villager target(UUID id, String dimension) {
    for (ServerLevel level : server.getAllLevels()) {
      if (level.dimension().identifier().toString().equals(dimension)
          && level.getEntity(id) instanceof Villager villager) {
        return villager;
      }
    }
    Target target = targets.get(id);
    if (target == null
        || target.expires <= time()
        || !target.body.isAlive()
        || target.body.isRemoved()
        || !dimension.equals(target.body.level().dimension().identifier().toString())) {
      throw new IllegalStateException("Select the villager again with your compass.");
    }
    return target.body;
  }

  /** Re-checks edit permission for a stable UUID immediately before any editor mutation. */
  VillagerConfig editable(ServerPlayer player, Villager villager) {
    // An unmanaged villager fails here with IllegalStateException before any permission check.
    // Each menu and mutation calls this again, so permission is re-read at the moment of use.
    VillagerConfig c =
        repository
            .find(villager.getUUID())
            .orElseThrow(() -> new IllegalStateException("Manage this villager first."));
    permissions.requireEdit(player, c);
    return c;
  }

  /**
   * A null villager shows a dashboard menu without a session. Otherwise the previous session is
   * released first, the form opens with a close callback, and a new session snapshots the stored
   * revision, a 12000-tick expiry, the form's nonce and its action map. remote=true skips the
   * distance check in handle.
   */
  void show(ServerPlayer player, Villager villager, DialogForm form, boolean remote) {
    if (villager == null) {
      if (editor.active(player)) form.exitLabel("Back to world");
      centralShow(player, form);
      return;
    }
    // Clear the block picker's action-bar text.
    if (routes.containsKey(player.getUUID())) {
      // Overwrites the action bar with empty text, which removes the picker hint left by a route
      // draft.
      player.sendSystemMessage(Component.empty(), true);
    }
    // Drops the previous session and the observing flag before the new session is stored.
    // showOverview therefore re-adds the flag after calling this.
    release(player);
    Optional<VillagerConfig> current = repository.find(villager.getUUID());
    // While drawing, closing the menu returns to the world instead of ending the edit.
    if (editor.active(player)) form.exitLabel("Back to world");
    // Closing during a drawing only drops the session, so the drawing continues. Any other close
    // ends every edit state for the player.
    form.open(player, () -> {
      if (editor.active(player)) release(player);
      else end(player);
    });
    sessions.put(
        player.getUUID(),
        new DialogSession(
            villager.getUUID(),
            villager.level().dimension().identifier().toString(),
            current.map(VillagerConfig::revision).orElse(-1L),
            time() + 12000,
            form.nonce(),
            form.actions(),
            remote,
            form));
    targets.put(villager.getUUID(), new Target(villager, time() + 12000));
    // Recomputes which villager this player holds, now that the new session exists.
    refreshHold(player);
  }

  private void show(ServerPlayer p, Villager v, DialogForm f) {
    // Remote when drawing or when the player is more than 12 blocks away (144 is 12 squared).
    // Opened at 10 blocks (distance² 100), the menu is local, and handle later refuses actions
    // taken beyond 12 blocks.
    show(p, v, f, editor.active(p) || p.distanceToSqr(v) > 144);
  }

  /**
   * Observing menus leave the villager free to move. In the shown code, only the live-route menu
   * uses this.
   */
  private void showOverview(ServerPlayer player, Villager villager, DialogForm form) {
    show(player, villager, form, true);
    // An observing menu does not hold the villager in place.
    observing.add(player.getUUID());
    refreshHold(player);
  }

  /** Closes all menus for this villager; an open dialog may still send its pending changes. */
  public void interruptForDanger(UUID villager) {
    for (ServerPlayer player : server.getPlayerList().getPlayers()) {
      DialogSession session = sessions.get(player.getUUID());
      RegionDraft draft = editor.draft(player);
      RouteDraft route = routes.get(player.getUUID());
      RouteView preview = routeViews.get(player.getUUID());
      if ((session != null && session.entityId().equals(villager))
          || (draft != null && Objects.equals(draft.villagerId, villager))
          || (route != null && route.villager.equals(villager))
          || (preview != null && preview.villager().equals(villager))) {
        routeViews.remove(player.getUUID());
        if (session != null) {
          interrupted.put(player.getUUID(), new Interrupted(session, time() + 100));
          // The route draft and drawing are left in place here; tick calls end for this player
          // once the 100-tick window passes.
          sessions.remove(player.getUUID());
        } else {
          end(player);
        }
        villagers.releaseEditor(player.getUUID());
        player.connection.send(ClientboundClearDialogPacket.INSTANCE);
        message(
            player,
            "Danger nearby \u2014 editing closed so the villager can escape. Pending changes are being saved.");
      }
    }
  }

  /**
   * Acts only on a payload whose nonce equals the parked session's. A mismatching or empty payload
   * returns without ending, leaving the entry to expire in tick. Whether the save succeeds or
   * fails, finally calls end, which also removes the parked entry.
   */
  private void saveInterrupted(ServerPlayer player, Optional<Tag> payload) {
    Interrupted pending = interrupted.get(player.getUUID());
    if (pending == null || !(payload.orElse(null) instanceof CompoundTag tag)) return;
    DialogSession session = pending.session();
    if (!session.nonce().toString().equals(tag.getString("nonce").orElse(""))) return;
    try {
      // Deadline is 100 ticks after the interruption. Past it, the failure is only reported.
      if (time() > pending.expires()) throw new IllegalStateException("The interrupted edit expired.");
      // Runs the same expiry, dimension, revision and entity checks as a live action, so a config
      // changed in the meantime is not overwritten.
      validate(player, session.entityId(), session.dimension(), session.revision(), session.expiresAt());
      permissions.requireEdit(
          player, repository.find(session.entityId()).orElseThrow());
      session.form().saveChanges(tag);
    } catch (RuntimeException failure) {
      message(player, "Pending edit was not saved: " + failure.getMessage());
    } finally {
      end(player);
    }
  }

  /**
   * The dashboard gets the first claim on each payload. Then come the interrupted-save path, the
   * nonce and action lookup, validation and the distance check. Autosave stores values and keeps
   * the menu open; any other action releases the session and runs its handler, which normally
   * opens the next menu. Input errors (IllegalArgumentException) keep the player in the menu,
   * while stale or permission failures (IllegalStateException) end the whole edit.
   */
  public void handle(ServerPlayer player, Identifier id, Optional<Tag> payload) {
    if (dashboard != null && dashboard.handles(player, payload)) {
      dashboard.handle(player, id, payload);
      return;
    }
    if (id.getPath().equals("interrupted_save")) {
      saveInterrupted(player, payload);
      return;
    }
    // Ordinary actions are ignored until the interrupted save arrives or expires.
    if (interrupted.containsKey(player.getUUID())) return;
    DialogSession session = sessions.get(player.getUUID());
    if (session == null || !(payload.orElse(null) instanceof CompoundTag tag)) return;
    lastAction.put(player.getUUID(), time());
    try {
      // Rejects actions from a menu that is no longer the current one.
      if (!session.nonce().toString().equals(DialogForm.string(tag, "nonce"))) return;
      // An action id that this form did not register is silently ignored.
      Consumer<CompoundTag> action = session.actions().get(id.getPath());
      if (action == null) return;
      validate(player, session.entityId(), session.dimension(), session.revision(), session.expiresAt());
      // Only menus opened within 12 blocks require the player to stay within 12 blocks (144 is 12
      // squared).
      if (!session.remote()
          && player.distanceToSqr(target(session.entityId(), session.dimension())) > 144) {
        throw new IllegalStateException("Move closer to the villager.");
      }
      // The submitted field values are applied before either branch, so a button press also stores
      // what was typed.
      session.form().saveChanges(tag);
      // The server-side form intentionally survives pure autosave. Without this snapshot refresh
      // the second autosave of the same menu would be revision-validated against stale data.
      if (id.getPath().equals("autosave")) {
        // The nonce and actions are kept, so the open client menu stays valid; only the revision
        // and a fresh 12000-tick expiry change.
        long revision = repository.find(session.entityId()).map(VillagerConfig::revision).orElse(-1L);
        sessions.put(
            player.getUUID(),
            new DialogSession(
                session.entityId(), session.dimension(), revision, time() + 12000,
                session.nonce(), session.actions(), session.remote(), session.form()));
        return;
      }
      // The player is explicitly leaving the modal menu through this submit button.
      release(player);
      action.accept(tag);
    } catch (IllegalArgumentException e) {
      message(player, e.getMessage());
      // Autosave must never close or overwrite an in-progress decision. Provide lightweight
      // immediate feedback and let the player keep typing.
      if (id.getPath().equals("autosave")) {
        player.sendSystemMessage(Component.literal("Not saved: " + e.getMessage()), true);
        return;
      }
      // Reopen the form with the entered values and the error.
      if (editor.active(player)) editor.error(player, e.getMessage());
      else
        show(
            player,
            target(session.entityId(), session.dimension()),
            session.form().retainValues(tag).error("Not saved: " + e.getMessage()),
            session.remote());
    } catch (IllegalStateException e) {
      // Stale selections, lost permissions and vanished villagers all end every edit state, not
      // just the menu.
      end(player);
      message(player, e.getMessage());
    }
  }

  /**
   * Checks in order: the player is alive, the game time has not passed the expiry, and the player
   * is in the dimension; then the stored revision (-1 when none) equals the snapshot; then the
   * villager resolves and is alive. Opened at revision 5, a menu fails here once another save
   * makes it 6. Every failure is an IllegalStateException.
   */
  private void validate(
      ServerPlayer player, UUID id, String dimension, long revision, long expiry) {
    if (!player.isAlive() || time() > expiry
        || !dimension.equals(player.level().dimension().identifier().toString())) {
      throw new IllegalStateException("This selection has expired.");
    }
    if (repository.find(id).map(VillagerConfig::revision).orElse(-1L) != revision) {
      throw new IllegalStateException(
          "Settings have changed since you opened this menu. Select the villager again.");
    }
    Villager body = target(id, dimension);
    if (!body.isAlive() || body.isRemoved()) {
      throw new IllegalStateException(
          "This villager is no longer available. Select it again after the area loads.");
    }
  }

  /** Same target guard for an already-open drawing: the player may have walked away. */
  void validateDraft(ServerPlayer player, RegionDraft draft) {
    if (draft.shared) {
      permissions.require(player, Capability.MANAGE_SHARED_LIBRARY);
      if (!player.isAlive() || time() > draft.expiresAt
          || !draft.dimension.equals(player.level().dimension().identifier().toString())
          || repository.library().revision() != draft.libraryRevision) {
        throw new IllegalStateException("Shared place changed or drawing expired. Reopen Shared Library.");
      }
      return;
    }
    validate(player, draft.villagerId, draft.dimension, draft.revision, draft.expiresAt);
    permissions.requireEdit(player, repository.find(draft.villagerId).orElseThrow());
  }

  /**
   * Checks, in order: the capability, that the destination exists, and that the player is in its
   * dimension. Only after all three are current edits ended, and the shared drawing begins against
   * the current library revision.
   */
  void editSharedOutline(ServerPlayer p, Villager v, UUID id) {
    if (!permissions.has(p, Capability.MANAGE_SHARED_LIBRARY)) {
      throw new IllegalStateException(
          "Manage shared library permission is required to edit shared places.");
    }
    SharedDestination shared = repository.library().destinations().get(id);
    if (shared == null) throw new IllegalStateException("Shared destination missing.");
    if (!shared.location().dimension().equals(p.level().dimension().identifier().toString())) {
      throw new IllegalStateException("Travel to the place's dimension to draw its boundary.");
    }
    end(p);
    WorldSelections.claim(p, "welratro_villagers", () -> end(p));
    // The shared place's own location is passed, so the drawing edits its existing boundary rather
    // than a new one.
    editor.beginShared(p, shared.location(), shared.location().name(), repository.library().revision());
  }

  /**
   * Shared places are created through the central menu, with no villager session. A null location
   * tells the editor to draw a new place.
   */
  void newSharedPlace(ServerPlayer p) {
    permissions.require(p, Capability.MANAGE_SHARED_LIBRARY);
    DialogForm f = new DialogForm(
            "welratro_villagers",
            ButtonHelp::forLabel,
            "Create shared place",
            "Draw the area with your compass. All villagers using this place share its boundary.")
        .text("name", "Name", "Shared place", 48);
    f.button("Draw rectangle", t -> {
      // The capability is read again at click time, since it may have been removed while the menu
      // was open.
      permissions.require(p, Capability.MANAGE_SHARED_LIBRARY);
      String name = Routine.label(DialogForm.string(t, "name"));
      end(p);
      WorldSelections.claim(p, "welratro_villagers", () -> end(p));
      editor.beginShared(p, null, name, repository.library().revision());
    });
    f.button("Back", t -> libraryMenus.destinations(p, null, 0));
    centralShow(p, f);
  }

  /**
   * The draft is keyed on the shared destination's id, so routeDraft marks it as shared and
   * persistRoute writes it into the library.
   */
  void editSharedWaypoints(ServerPlayer p, Villager v, UUID id) {
    if (!permissions.has(p, Capability.MANAGE_SHARED_LIBRARY)) {
      throw new IllegalStateException(
          "Manage shared library permission is required to edit shared routes.");
    }
    waypointMenu(p, v, routeDraft(p, v, id));
  }

  /**
   * Personal places win over a shared destination with the same id. When neither exists, it throws
   * IllegalStateException, which ends the edit.
   */
  private Location findLocation(VillagerConfig config, UUID id) {
    Location personal = config.locations().get(id);
    if (personal != null) return personal;
    SharedDestination shared = repository.library().destinations().get(id);
    if (shared == null) throw new IllegalStateException("Destination missing. Reopen the library.");
    return shared.location();
  }

  /** Saves one completed draw and then allows further guided modifications on the same object. */
  void saveDraft(ServerPlayer player, RegionDraft draft, Location location) {
    validateDraft(player, draft);
    if (draft.shared) {
      if (!permissions.has(player, Capability.MANAGE_SHARED_LIBRARY)) {
        throw new IllegalStateException(
            "Manage shared library permission is required to edit shared places.");
      }
      VillageLibrary library = repository.library();
      // Compared again, although validateDraft already did, just before building the update.
      if (library.revision() != draft.libraryRevision) {
        throw new IllegalStateException("The shared library changed. Reopen this place.");
      }
      SharedDestination previous = library.destinations().get(location.id());
      if (previous == null && !draft.sharedNew) {
        throw new IllegalStateException("Shared destination missing.");
      }
      SharedDestination updated = new SharedDestination(location,
          previous == null ? SharedDestination.Kind.PLACE : previous.kind(),
          previous == null ? 0 : previous.capacity(),
          previous != null && previous.social());
      // An unchanged destination is not saved, so the library revision stays as it is.
      if (!updated.equals(previous)) {
        repository.saveLibrary(library.withDestination(updated), draft.libraryRevision);
      }
      draft.libraryRevision = repository.library().revision();
      draft.sharedNew = false;
      return;
    }
    VillagerConfig c = repository.find(draft.villagerId).orElseThrow();
    LinkedHashMap<UUID, Location> places = new LinkedHashMap<>(c.locations());
    // Checked on the map before the put. Replacing the only place therefore counts as not first.
    boolean first = places.isEmpty();
    places.put(location.id(), location);
    VillagerConfig updated = c.withLocations(places);
    if (first && !c.behavior().active()) {
      // The first place becomes the default location.
      updated = updated.withBehavior(new BehaviorSettings(location.id(), List.of(), null));
    }
    if (!updated.equals(c)) {
      // Storing the returned revision lets the next saveDraft and validateDraft of this drawing
      // succeed.
      draft.revision = repository.save(updated.withProblem(null), draft.revision).revision();
    }
  }

  /**
   * The update runs on a freshly read config, after an edit-permission check, and is saved against
   * that config's revision. Nothing is written when the result equals the input, and every real
   * save clears the stored problem.
   */
  private void save(
      ServerPlayer player, Villager villager, UnaryOperator<VillagerConfig> update) {
    VillagerConfig c = editable(player, villager);
    VillagerConfig updated = update.apply(c);
    if (!updated.equals(c)) repository.save(updated.withProblem(null), c.revision());
  }

  /**
   * Two-button menu: the cancel runnable decides where Cancel returns. Both run as ordinary
   * actions through handle.
   */
  private void confirm(
      ServerPlayer player,
      Villager body,
      String title,
      String description,
      Runnable apply,
      Runnable cancel) {
    DialogForm form =
        new DialogForm(
            "welratro_villagers", ButtonHelp::forLabel, title, description);
    form.button("Confirm", t -> apply.run());
    form.button("Cancel", t -> cancel.run());
    show(player, body, form);
  }

  /**
   * A null villager goes to the dashboard home. An unmanaged villager gets a claim menu. A managed
   * one either enters guided setup or gets a status page. Editors see the edit buttons; others see
   * read-only status, plus access control when allowed.
   */
  void overview(ServerPlayer p, Villager v) {
    if (v == null) { centralHome(p); return; }
    Optional<VillagerConfig> saved = repository.find(v.getUUID());
    if (saved.isEmpty()) {
      DialogForm form =
          new DialogForm(
              "welratro_villagers",
              ButtonHelp::forLabel,
              "More Life: Villagers",
              "This villager uses vanilla behaviour. It waits while you edit and continues when you close the menu.");
      // The Manage button appears only when claiming is allowed now, and the permission is read
      // again when it is clicked.
      if (permissions.has(p, Capability.MANAGE_ALL_VILLAGERS) || repository.allowSelfClaim()) {
        form.button(
            "Manage villager",
            t -> {
              if (!permissions.has(p, Capability.MANAGE_ALL_VILLAGERS)
                  && !repository.allowSelfClaim())
                throw new IllegalStateException("Self-claim is disabled.");
              // Passes -1 as the expected revision, the value used for a villager with no config.
              // The new config starts on the shared palette.
              repository.save(
                  VillagerConfig.unconfigured(v.getUUID(), p.getUUID())
                      .withSharedPalette(true),
                  -1);
              VillagerNames.initialize(v);
              // Turns onboarding on, so the overview called next shows guided setup instead of the
              // status page.
              if (management != null) management.onboarding(v.getUUID(), true);
              overview(p, v);
            });
      } else {
        form.button("Status", t -> overview(p, v));
      }
      show(p, v, form);
      return;
    }
    VillagerConfig c = saved.get();
    // Only players who may edit the villager give it its automatic name.
    if (permissions.canEdit(p, c)) VillagerNames.initialize(v);
    if (dashboardService != null) dashboardService.remember(v);
    // Guided setup is shown only to players who may edit; others get the status page even while
    // the flag is set.
    if (management != null && management.onboarding(v.getUUID()) && permissions.canEdit(p, c)) {
      onboarding(p, v);
      return;
    }
    String text =
        StatusFormatter.summary(c, villagers.snapshot(v.getUUID()), server.overworld().getOverworldClockTime()) + "\n\n";
    // With a library assignment, the config's "Next:" line is swapped for the library's next
    // entry, and the routine timeline is appended. When the exact text is absent, replace leaves
    // the summary unchanged.
    if (repository.library().assignments().containsKey(v.getUUID())) {
      text = text.replace(
          "Next: " + StatusFormatter.next(c, server.overworld().getOverworldClockTime()),
          "Next: " + libraryMenus.next(v, server.overworld().getOverworldClockTime()));
      text += libraryMenus.timeline(v);
    } else if (c.behavior().schedule().isEmpty()) {
      // Reads the default location's name straight from the config's location map.
      text += c.behavior().defaultLocationId() == null
          ? "No default location set."
          : "Staying in " + c.locations().get(c.behavior().defaultLocationId()).name() + ".";
    } else {
      for (ScheduleEntry<ActivityType> row : c.behavior().schedule()) {
        text += GameClock.format(row.startMinute()) + " \u2192 "
            + c.locations().get(row.locationId()).name() + "\n";
      }
    }
    // Problem details are added only when the config currently records a problem.
    if (c.problem() != null) text += "\n" + StatusFormatter.details(villagers.snapshot(v.getUUID()));
    DialogForm form =
        new DialogForm(
            "welratro_villagers",
            ButtonHelp::forLabel,
            v.getName().getString(),
            v.getVillagerData().profession().value().name().getString()
                + "\nChoose Places, then Schedule. Changes save automatically. The villager waits while this menu is open. Close it to continue the current schedule.\n\n"
                + text);
    form.button("Refresh status", t -> overview(p, v));
    if (permissions.canEdit(p, c)) {
      form.button("Schedule", t -> libraryMenus.schedule(p, v));
      form.button("Places", t -> locations(p, v));
      form.button("Movement", t -> walkingRules(p, v));
      form.button("More", t -> moreSettings(p, v));
    } else {
      form.button("Status & diagnostics", t -> diagnostics(p, v));
      form.button("Show red boundaries", t -> outlines.show(p, c.locations().values()));
      if (permissions.canAccess(p, c)) form.button("Owner & access", t -> ownership(p, v));
    }
    // The dashboard back action replaces the Dashboard button; it ends all edit state before
    // returning to the list.
    Runnable back = backToList.get(p.getUUID());
    if (back != null) {
      form.button("Back to Villagers", t -> {
        end(p);
        back.run();
      });
    } else if (dashboard != null && permissions.canDashboard(p)) {
      form.button("Dashboard", t -> dashboard.open(p));
    }
    show(p, v, form);
  }

  /**
   * editable runs at open, so a player without edit rights is stopped before the menu appears.
   */
  private void moreSettings(ServerPlayer p, Villager v) {
    editable(p, v);
    DialogForm f = new DialogForm("welratro_villagers", ButtonHelp::forLabel,
        "More settings",
        "Choose what happens without a schedule, share editing access, or remove custom settings.");
    f.button("Default / fallback location", t -> defaults(p, v));
    f.button("Rename", t -> rename(p, v));
    f.button("Status & diagnostics", t -> diagnostics(p, v));
    f.button("Shared library", t -> libraryMenus.home(p, v));
    f.button("Show live route", t -> beginLiveRoute(p, v));
    f.button("Show red boundaries", t -> {
      outlines.show(p, editable(p, v).locations().values());
      release(p);
    });
    if (permissions.canAccess(p, editable(p, v))) f.button("Owner & access", t -> ownership(p, v));
    if (dashboard != null) {
      f.button("Copy setup from villager", t -> dashboard.copySources(p, v.getUUID(), 0, () -> overview(p, v)));
    }
    boolean enabled = editable(p, v).enabled();
    // The label reflects the state when the menu opened, but the toggle flips the value read at
    // click time.
    f.button(enabled ? "Pause custom behaviour" : "Resume custom behaviour", t -> {
      save(p, v, x -> x.withEnabled(!x.enabled()));
      overview(p, v);
    });
    if (management != null) {
      f.button("Guided setup", t -> {
        editable(p, v);
        management.onboarding(v.getUUID(), true);
        overview(p, v);
      });
    }
    f.button("Reset to vanilla", t -> reset(p, v));
    f.button("Back", t -> overview(p, v));
    show(p, v, f);
  }

  /**
   * A name equal to the current custom name is skipped. Otherwise the unchanged config is saved at
   * its current revision before the entity is renamed, so a save that throws stops the rename.
   */
  private void rename(ServerPlayer player, Villager villager) {
    editable(player, villager);
    VillagerNames.initialize(villager);
    DialogForm form = new DialogForm("welratro_villagers", ButtonHelp::forLabel,
        "Rename " + villager.getName().getString(),
        "Change the villager's Minecraft name. Name Tags use the same name. Changes save automatically.")
        .text("name", "Name (1\u201348 characters)",
            villager.hasCustomName() ? villager.getCustomName().getString() : "", NameService.MAX_LENGTH);
    form.onChange(tag -> {
      VillagerConfig config = editable(player, villager);
      String name = NameService.validate(DialogForm.string(tag, "name"));
      if (villager.hasCustomName() && name.equals(villager.getCustomName().getString())) return;
      repository.save(config, config.revision());
      NameService.rename(villager, name);
    });
    form.button("Back", t -> overview(player, villager));
    show(player, villager, form);
  }

  /**
   * No edit check here, so read-only viewers can reach it; the live-route button appears only for
   * editors.
   */
  private void diagnostics(ServerPlayer player, Villager body) {
    VillagerConfig config = repository.find(body.getUUID()).orElseThrow();
    VillagerStatus snapshot = villagers.snapshot(body.getUUID());
    DialogForm form = new DialogForm("welratro_villagers", ButtonHelp::forLabel,
        villagerStatusTitle(body),
        StatusFormatter.summary(config, snapshot, server.overworld().getOverworldClockTime(),
            repository.library()) + "\n\n" + StatusFormatter.details(snapshot)
            + "\n\nThe villager waits while this menu is open. Choose Show live route to watch it move in the world.");
    form.button("Refresh status", t -> diagnostics(player, body));
    if (permissions.canEdit(player, config)) form.button("Show live route", t -> beginLiveRoute(player, body));
    form.button("Back", t -> overview(player, body));
    show(player, body, form);
  }

  /**
   * The "tool" keys are RegionSelection.Tool constant names, resolved with valueOf when the button
   * is pressed. A null location tells the editor to start a new place.
   */
  private void newLocation(ServerPlayer p, Villager v) {
    DialogForm form =
        new DialogForm(
                "welratro_villagers",
                ButtonHelp::forLabel,
                "Create a place",
                "Give it a name, then click the outside boundary in the world. Sneak + right-click opens the drawing menu.\nThe first saved location becomes the default location; a schedule is optional.")
            .text("name", "Name", "New location", 48)
            .choice(
                "tool",
                "Start with",
                options("ADD", "Draw a free shape", "SINGLE", "One floor block (1\u00d71)", "RECTANGLE", "Start with a rectangle"),
                "ADD");
    form.button(
        "Start drawing",
        t ->
            editor.begin(
                p, v, null, DialogForm.string(t, "name"), RegionSelection.Tool.valueOf(DialogForm.string(t, "tool"))));
    form.button("Back", t -> overview(p, v));
    show(p, v, form);
  }

  private static String villagerStatusTitle(Villager villager) {
    return "Status: " + villager.getName().getString();
  }

  /**
   * Lists places in stored order. The two add buttons start a new drawing, with no existing
   * location passed.
   */
  private void locations(ServerPlayer p, Villager v) {
    VillagerConfig c = editable(p, v);
    DialogForm form =
        new DialogForm(
            "welratro_villagers",
            ButtonHelp::forLabel,
            "Your locations",
            "Each location is a custom area. Its name does not change its behaviour.");
    if (c.locations().isEmpty()) {
      form.body(
          new PlainMessage(
              Component.literal(
                  "No locations yet. Add a location to choose where this villager may stay."),
              340));
    }
    form.button("+ Create a place", t -> newLocation(p, v));
    form.button(
        "+ One block (1\u00d71)", t -> editor.begin(p, v, null, "One block", RegionSelection.Tool.SINGLE));
    for (Location location : c.locations().values()) {
      form.button(
          location.name(),
          t ->
              location(p, v, location.id()));
    }
    form.button("Back", t -> overview(p, v));
    show(p, v, form);
  }

  /**
   * The onChange reads the location from the config fetched inside save. It therefore applies the
   * name, sleep flag and arrival mode to the latest stored place, not to the copy used to build
   * the menu.
   */
  private void location(ServerPlayer p, Villager v, UUID id) {
    if (repository.library().destinations().containsKey(id)) {
      // Shared destinations have their own menu.
      libraryMenus.destination(p, v, id);
      return;
    }
    Location place = editable(p, v).locations().get(id);
    outlines.show(p, List.of(place));
    DialogForm form = new DialogForm(
        "welratro_villagers", ButtonHelp::forLabel, place.name(),
        "Choose what the villager does on arrival. A 1\u00d71 place keeps it on that block.\n"
            + "Changes save automatically. Close to let the villager continue.\n"
            + BedService.describe((ServerLevel) v.level(), v, place))
        .text("name", "Place name", place.name(), 48)
        .choice("arrival", "Default on arrival",
            options("WANDER", "Wander", "STAY", "Stay", "LOOK_AROUND", "Look around", "PATROL", "Repeat waypoints"),
            place.movementMode().name())
        .choice("sleep", "May sleep here at bedtime", options("no", "Off", "yes", "On"),
            place.sleepAllowed() ? "yes" : "no")
        .onChange(t -> save(p, v, c -> replace(
            c,
            c.locations().get(id).withProperties(
                DialogForm.string(t, "name"), DialogForm.string(t, "sleep").equals("yes"))
            .withMovementMode(ActivityType.valueOf(DialogForm.string(t, "arrival"))))));
    form.button("Edit boundary / floors", t -> {
      // Re-reads the place, so the editor starts from the current boundary; VIEW opens it without
      // a drawing tool.
      Location current = editable(p, v).locations().get(id);
      editor.begin(p, v, current, current.name(), RegionSelection.Tool.VIEW);
      editor.menu(p);
    });
    form.button(
        "Bedtime: " + GameClock.format(place.sleepWindow().startMinute())
            + "\u2013" + GameClock.format(place.sleepWindow().endMinute()),
        t -> bedtime(p, v, id));
    form.button("Waypoints / walking round (" + place.waypoints().size() + ")",
        t -> waypointMenu(p, v, routeDraft(p, v, id)));
    form.button("Custom floor rules here", t -> route(p, v, id));
    // The reset button appears only while the place has its own enabled route. Removing the route
    // draft makes the next floor-rule edit reload the now vanilla profile.
    if (place.route().enabled()) {
      form.button("Use villager's floor rules", t -> {
        save(p, v, c -> replace(c, c.locations().get(id).withRoute(MovementProfile.vanilla())));
        routes.remove(p.getUUID());
        location(p, v, id);
      });
    }
    form.button("Show live route", t -> beginLiveRoute(p, v));
    form.button("Delete place", t -> deleteLocation(p, v, id));
    form.button("Back", t -> locations(p, v));
    show(p, v, form);
  }

  /**
   * Both times are minutes of the Minecraft day, stored together as one SleepWindow on the place
   * each time either field changes.
   */
  private void bedtime(ServerPlayer p, Villager v, UUID id) {
    Location place = editable(p, v).locations().get(id);
    DialogForm form = new DialogForm(
        "welratro_villagers", ButtonHelp::forLabel, "Bedtime in " + place.name(),
        "Arriving home does not start sleep. The villager wanders until bedtime.\n"
            + "Enable sleeping in this place and provide a free, reachable bed. An earlier "
            + "appointment wakes it up.\nTimes use the Minecraft clock. Changes save automatically.")
        .time("sleepFrom", "Sleep from", place.sleepWindow().startMinute())
        .time("wakeAt", "Wake at", place.sleepWindow().endMinute())
        .onChange(t -> save(p, v, c -> replace(c, c.locations().get(id).withSleepWindow(
            new SleepWindow(DialogForm.minute(t, "sleepFrom"), DialogForm.minute(t, "wakeAt"))))));
    form.button("Back", t -> location(p, v, id));
    show(p, v, form);
  }

  /**
   * Releasing the session lets the villager move while its path is drawn. Afterwards select and
   * air open the live-route menu instead of the overview.
   */
  private void beginLiveRoute(ServerPlayer p, Villager v) {
    editable(p, v);
    routeViews.put(p.getUUID(), new RouteView(v.getUUID(), v.level().dimension().identifier().toString()));
    outlines.remove(p.getUUID());
    release(p);
    message(p, "Live route enabled. Red: route. Green: route target. Yellow: incomplete route. Right-click compass: menu.");
  }

  /**
   * Requires edit rights; editable throws otherwise. For an incomplete route with points, the last
   * point is shown floored, so (10.5, 64.0, -3.2) reads X 10 / Y 64 / Z -4. The menu is shown as
   * observing, so it never holds the villager.
   */
  private void routePreviewMenu(ServerPlayer p) {
    RouteView view = routeViews.get(p.getUUID());
    if (view == null) return;
    Villager v = target(view.villager(), view.dimension());
    editable(p, v);
    RoutePreview result = villagers.liveRoute(view.villager());
    String detail = "The line updates automatically while the villager moves. Green marks the route "
        + "target; yellow marks the end of an incomplete route.";
    if (!result.complete() && !result.points().isEmpty()) {
      Point end = result.points().getLast();
      detail += "\nPartial route ends at X " + (int) Math.floor(end.x())
          + " / Y " + (int) Math.floor(end.y()) + " / Z " + (int) Math.floor(end.z())
          + ". This is the furthest result found, not proof that this block is the obstacle.";
    }
    DialogForm form = new DialogForm("welratro_villagers", ButtonHelp::forLabel, "Live route", detail);
    form.button("Show route in world", t -> release(p));
    form.button("Hide live route", t -> {
      routeViews.remove(p.getUUID());
      overview(p, v);
    });
    form.button("Back", t -> overview(p, v));
    showOverview(p, v, form);
  }

  /**
   * Runs every 5 ticks over a copy of the entries, so previews can be removed during the loop. A
   * preview is dropped when the player is offline or dead, the config is gone, the villager is not
   * loaded or is dead, edit permission was lost, or the player changed dimension. The status line
   * goes to the action bar every 20 ticks, and only while no menu is open.
   */
  private void tickRoutePreviews() {
    if (time() % 5 != 0) return;
    for (var entry : List.copyOf(routeViews.entrySet())) {
      ServerPlayer p = server.getPlayerList().getPlayer(entry.getKey());
      RouteView view = entry.getValue();
      VillagerConfig config = repository.find(view.villager()).orElse(null);
      Villager v = null;
      for (ServerLevel level : server.getAllLevels()) {
        if (level.dimension().identifier().toString().equals(view.dimension())
            && level.getEntity(view.villager()) instanceof Villager loaded) v = loaded;
      }
      if (p == null || !p.isAlive() || config == null || v == null || !v.isAlive()
          || v.isRemoved() || !permissions.canEdit(p, config)
          || !p.level().dimension().identifier().toString().equals(view.dimension())) {
        routeViews.remove(entry.getKey());
        continue;
      }
      RoutePreview result = villagers.liveRoute(view.villager());
      RoutePreviewDisplay.draw(p, result);
      if (time() % 20 == 0 && !sessions.containsKey(p.getUUID())) {
        VillagerStatus snapshot = villagers.snapshot(view.villager());
        p.sendSystemMessage(Component.literal("Live route: " + snapshot.activity() + " \u00b7 "
            + snapshot.route().label() + " \u00b7 Right-click compass: menu"), true);
      }
    }
  }

  /**
   * The entry count in the text counts schedule rows that name this location, read when the menu
   * opens.
   */
  private void deleteLocation(ServerPlayer p, Villager v, UUID id) {
    VillagerConfig c = editable(p, v);
    long rows = c.behavior().schedule().stream().filter(e -> e.locationId().equals(id)).count();
    DialogForm form =
        new DialogForm(
            "welratro_villagers",
            ButtonHelp::forLabel,
            "Delete location?",
            "Deletes '"
                + findLocation(c, id).name()
                + "' and the "
                + rows
                + " schedule entries that refer to it. No world blocks will be removed.");
    form.button(
        "\u2212 Delete",
        t -> {
          save(p, v, x -> x.withoutLocation(id));
          overview(p, v);
        });
    form.button("Back", t -> location(p, v, id));
    show(p, v, form);
  }

  /**
   * Both choices use "none" for an unset value; id() and uuid() convert between that key and null.
   * The schedule is copied unchanged from the config read at save time.
   */
  private void defaults(ServerPlayer p, Villager v) {
    VillagerConfig c = editable(p, v);
    Map<String, String> choices = places(c, true);
    DialogForm form =
        new DialogForm(
                "welratro_villagers",
                ButtonHelp::forLabel,
                "Without a schedule",
                "Without appointments, the villager stays in the default location. No location and no schedule means vanilla behaviour.\nA fallback location is optional when a route fails.")
            .choice("default", "Default location", choices, id(c.behavior().defaultLocationId()))
            .choice("fallback", "When a route fails", choices, id(c.behavior().fallbackLocationId()));
    form.onChange(
        t ->
            save(
                p,
                v,
                x -> x.withBehavior(new BehaviorSettings(
                    uuid(t, "default"),
                    x.behavior().schedule(),
                    uuid(t, "fallback")))));
    form.button("Back", t -> overview(p, v));
    show(p, v, form);
  }

  /**
   * Rows appear in stored order. A new appointment starts its search for a free time at 420
   * minutes (07:00).
   */
  private void schedule(ServerPlayer p, Villager v) {
    VillagerConfig c = editable(p, v);
    DialogForm form =
        new DialogForm(
            "welratro_villagers",
            ButtonHelp::forLabel,
            "Daily schedule",
            "An entry applies from its time until the next entry, including across midnight. No end times are needed.\nWithout entries, the default location is used.");
    if (c.behavior().schedule().isEmpty()) {
      form.body(
          new PlainMessage(Component.literal(
                  "No appointments yet. Add one to choose when to travel. A schedule is optional."),
              340));
    }
    form.button("+ Add appointment", t -> scheduleRow(p, v, null, 420));
    for (ScheduleEntry<ActivityType> row : c.behavior().schedule()) {
      form.button(
          GameClock.format(row.startMinute())
              + " \u00b7 "
              + c.locations().get(row.locationId()).name()
              + (row.activity() == ActivityType.PATROL ? " \u00b7 Loop" : ""),
          t -> scheduleRow(p, v, row, row.startMinute()));
    }
    form.button("Back", t -> overview(p, v));
    show(p, v, form);
  }

  /**
   * With no row, it picks the first free start minute from the given one, stepping by one and
   * wrapping at 1440. With 07:00 and 07:01 taken, 420 becomes 422. The new entry is stored at once
   * with the first place and WANDER, then this menu reopens on it. Later edits replace the row by
   * id, which moves it to the end of the list.
   */
  private void scheduleRow(
      ServerPlayer p, Villager v, ScheduleEntry<ActivityType> row, int minute) {
    VillagerConfig c = editable(p, v);
    // The new row needs a place to point at, so an empty map stops here and ends the edit.
    if (c.locations().isEmpty()) throw new IllegalStateException("Create a place first.");
    if (row == null) {
      List<Integer> occupied =
          c.behavior().schedule().stream().map(ScheduleEntry::startMinute).toList();
      while (occupied.contains(minute)) {
        minute = (minute + 1) % 1440;
      }
      ScheduleEntry<ActivityType> created =
          new ScheduleEntry<>(
              UUID.randomUUID(),
              minute,
              c.locations().keySet().iterator().next(),
              ActivityType.WANDER);
      save(
          p,
          v,
          config -> {
            ArrayList<ScheduleEntry<ActivityType>> rows =
                new ArrayList<>(config.behavior().schedule());
            rows.add(created);
            return config.withBehavior(config.behavior().withSchedule(rows));
          });
      scheduleRow(p, v, created, minute);
      return;
    }
    DialogForm form =
        new DialogForm(
                "welratro_villagers",
                ButtonHelp::forLabel,
                "Daily appointment",
                "Go to a place and wander, or repeat its waypoints until the next appointment.\n"
                    + "Example: 07:00 Repeat waypoints, 17:00 Go to place \u2192 Home.\nChanges save automatically.")
            .time("start", "Start at", row.startMinute())
            .choice("location", "Place / walking round", places(c, false), row.locationId().toString())
            .choice(
                "activity",
                "What to do",
                activities(),
                row.activity() == ActivityType.PATROL ? "PATROL" : "WANDER")
            .onChange(
                t ->
                    save(
                        p,
                        v,
                        config -> {
                          UUID target = UUID.fromString(DialogForm.string(t, "location"));
                          ActivityType activity = ActivityType.valueOf(DialogForm.string(t, "activity"));
                          Location place = config.locations().get(target);
                          // The place may have been deleted while this menu was open.
                          if (place == null) {
                            throw new IllegalArgumentException(
                                "This place no longer exists. Choose another place.");
                          }
                          // A loop needs at least two distinct points; repeated positions count
                          // once.
                          if (activity == ActivityType.PATROL
                              && place.waypoints().stream().distinct().count() < 2) {
                            throw new IllegalArgumentException(
                                "Add at least two different waypoints to this place first.");
                          }
                          ArrayList<ScheduleEntry<ActivityType>> rows =
                              new ArrayList<>(config.behavior().schedule());
                          rows.removeIf(e -> e.id().equals(row.id()));
                          rows.add(
                              new ScheduleEntry<>(
                                  row.id(),
                                  DialogForm.minute(t, "start"),
                                  target,
                                  activity));
                          return config.withBehavior(config.behavior().withSchedule(rows));
                        }));
    // Every draft row is already stored, so the editor has no "incomplete" destination to save.
    form.button("Back to schedule", t -> schedule(p, v));
    form.button(
        "Delete appointment",
        t ->
            confirm(
                p,
                v,
                "Delete appointment?",
                "The previous appointment will continue until the next one.",
                () -> {
                  save(
                      p,
                      v,
                      config ->
                          config.withBehavior(
                              config.behavior().withSchedule(
                                  config.behavior().schedule().stream()
                                      .filter(
                                          e ->
                                              !e.id()
                                                  .equals(
                                                      row.id()))
                                      .toList())));
                  schedule(p, v);
                },
                () -> scheduleRow(p, v, row, row.startMinute())));
    show(p, v, form);
  }

  /**
   * A draft for the same villager and location is reused, keeping its brush, picking mode and
   * page. Otherwise the profile comes from the shared palette, the villager's resolved movement,
   * or the location's route, and all three revisions are snapshotted. The new draft replaces any
   * draft for another target.
   */
  private RouteDraft routeDraft(ServerPlayer p, Villager v, UUID id) {
    VillagerConfig c = editable(p, v);
    RouteDraft d = routes.get(p.getUUID());
    if (d == null || !d.villager.equals(v.getUUID()) || !d.location.equals(id)) {
      d = new RouteDraft();
      d.villager = v.getUUID();
      d.location = id;
      d.dimension = v.level().dimension().identifier().toString();
      d.revision = c.revision();
      d.expires = time() + 12000;
      d.paletteRevision = repository.paletteRevision();
      d.sharedDestination = repository.library().destinations().containsKey(id);
      d.libraryRevision = repository.library().revision();
      MovementProfile profile = SHARED_PALETTE.equals(id)
          ? repository.sharedPalette()
          : PERSONAL_PALETTE.equals(id) ? repository.resolved(c).movement()
              : findLocation(c, id).route();
      d.routeEnabled = profile.enabled();
      // The TreeMap puts the initial keys in alphabetical order before they enter the ordered map.
      d.blocks.putAll(new TreeMap<>(profile.blocks()));
      d.onlyListed = profile.onlyListed();
      d.emergencyCrossing = profile.emergencyCrossing();
      d.variation = profile.variation();
      if (!palette(id)) {
        d.waypoints.addAll(findLocation(c, id).waypoints());
      }
      routes.put(p.getUUID(), d);
    }
    return d;
  }

  /** Main floor-rule menu; place rules act as exceptions. */
  private void walkingRules(ServerPlayer p, Villager v) {
    VillagerConfig c = editable(p, v);
    long exceptions = c.locations().values().stream().filter(l -> l.route().enabled()).count();
    DialogForm f = new DialogForm("welratro_villagers", ButtonHelp::forLabel, "Walking rules",
        "Choose the shared server palette once, then reuse it for every villager.\n"
            + "Using: " + (c.useSharedPalette() ? "Shared server palette" : "This villager's rules")
            + "\nPlaces with custom rules: " + exceptions
            + ". Place rules override this choice. All changes save automatically.");
    f.button("Use shared palette", t -> {
      save(p, v, x -> x.withSharedPalette(true));
      walkingRules(p, v);
    });
    f.button("Customize this villager", t -> route(p, v, PERSONAL_PALETTE));
    f.button("View shared palette", t -> {
      DialogForm view = new DialogForm("welratro_villagers", ButtonHelp::forLabel,
          "Shared server palette",
          repository.sharedPalette().onlyListed() ? "Other floor blocks: Not allowed"
              : "Other safe floor blocks: Allowed");
      RouteBlockDisplay.appendList(view, repository.sharedPalette().blocks());
      view.button("Back", data -> walkingRules(p, v));
      show(p, v, view);
    });
    if (permissions.has(p, Capability.MANAGE_SHARED_LIBRARY)) {
      f.button("Edit shared palette", t -> route(p, v, SHARED_PALETTE));
    }
    if (exceptions > 0) {
      f.button("Remove place exceptions", t -> confirm(p, v, "Remove place exceptions?",
          "All places of this villager will use its main floor rules. Waypoints stay.", () -> {
            save(p, v, x -> {
              LinkedHashMap<UUID, Location> places = new LinkedHashMap<>();
              x.locations().forEach((id, l) -> places.put(id, l.withRoute(MovementProfile.vanilla())));
              return x.withLocations(places);
            });
            walkingRules(p, v);
          }, () -> walkingRules(p, v)));
    }
    f.button("Back", t -> overview(p, v));
    show(p, v, f);
  }

  /**
   * Only holders of the shared-library capability may open the shared palette. Waypoint picking is
   * switched off, so clicks pick blocks again. Back removes the draft, which makes the next visit
   * reload the stored profile.
   */
  private void route(ServerPlayer p, Villager v, UUID id) {
    VillagerConfig c = editable(p, v);
    if (SHARED_PALETTE.equals(id) && !permissions.has(p, Capability.MANAGE_SHARED_LIBRARY)) {
      throw new IllegalStateException("Only an administrator can edit the shared server palette.");
    }
    RouteDraft d = routeDraft(p, v, id);
    d.waypointPicking = false;
    // Only for a place whose route is still disabled. The inherited blocks are merged over
    // whatever the disabled profile held.
    if (!palette(id) && !d.routeEnabled) {
      // The first rule is an immediate exception. Start from the currently inherited behaviour,
      // not accidentally from the independent vanilla fallback profile.
      MovementProfile inherited = repository.resolved(c).movement();
      d.blocks.putAll(inherited.blocks());
      d.onlyListed = inherited.onlyListed();
      d.variation = inherited.variation();
      d.emergencyCrossing = inherited.emergencyCrossing();
    }
    // Opening the rules enables and saves them at once, even before any change; every later change
    // is saved right away.
    d.routeEnabled = true;
    persistRoute(p, v, d);
    String title = SHARED_PALETTE.equals(id) ? "Shared server palette"
        : PERSONAL_PALETTE.equals(id) ? "This villager's floor rules"
        : "Floor rules: " + findLocation(c, id).name();
    DialogForm f = new DialogForm("welratro_villagers", ButtonHelp::forLabel,
        title,
        "1. Choose what a block should mean. 2. Click Select blocks and point at floor materials.\n"
            + "The list below and the hotbar show your selection. Changes save automatically.\n"
            + (SHARED_PALETTE.equals(id) ? "Changes affect every villager using this palette.\n" : "")
            + "Rules apply while travelling; inside a place, safe floors remain available.")
        .choice("brush", "When I click a block", preferences(), d.brush.name())
        .choice("only", "Other floor blocks", options("no", "Also allowed", "yes", "Not allowed"),
            d.onlyListed ? "yes" : "no")
        .choice("crossing", "Emergency crossing when no allowed route exists",
            options("yes", "On", "no", "Off"), d.emergencyCrossing ? "yes" : "no")
        .choice("variation", "Small route variation", options("yes", "On", "no", "Off"),
            d.variation ? "yes" : "no")
        .onChange(t -> {
          routeFields(d, t);
          persistRoute(p, v, d);
        });
    RouteBlockDisplay.appendList(f, d.blocks);
    f.button("Select blocks in the world", t -> {
      release(p);
      d.display.show(p, d.blocks, d.onlyListed);
    });
    if (!d.blocks.isEmpty()) {
      f.button("Remove a block rule", t -> removeBlock(p, v, d));
    }
    f.button("Back", t -> {
      routes.remove(p.getUUID());
      if (palette(id)) walkingRules(p, v);
      else location(p, v, id);
    });
    show(p, v, f, true);
  }

  /**
   * Validates against the draft's revision, and keeps the excluded locations of the stored
   * profile, since the draft does not carry them. It then writes to one of four targets: the
   * shared destination (with waypoints), the shared palette, the villager's own movement
   * (switching off the shared palette), or the place (with waypoints). Finally the stored config
   * revision goes back into the draft.
   */
  private void persistRoute(ServerPlayer p, Villager v, RouteDraft d) {
    validate(p, d.villager, d.dimension, d.revision, d.expires);
    editable(p, v);
    Set<UUID> excluded = PERSONAL_PALETTE.equals(d.location)
        ? editable(p, v).movement().excludedLocations()
        : palette(d.location) ? Set.<UUID>of()
            : findLocation(editable(p, v), d.location).route().excludedLocations();
    MovementProfile profile = new MovementProfile(d.routeEnabled, d.blocks,
        excluded, d.variation, d.onlyListed, d.emergencyCrossing);
    if (d.sharedDestination) {
      if (!permissions.has(p, Capability.MANAGE_SHARED_LIBRARY)) {
        throw new IllegalStateException("Manage shared library permission is required to edit shared routes.");
      }
      VillageLibrary library = repository.library();
      // A shared destination is saved against the draft's library revision; any other library save
      // in between rejects this one.
      if (library.revision() != d.libraryRevision) {
        throw new IllegalStateException("The shared library changed. Reopen this route.");
      }
      SharedDestination old = library.destinations().get(d.location);
      if (old == null) throw new IllegalStateException("Shared route missing.");
      SharedDestination updated = new SharedDestination(
          old.location().withRoute(profile).withWaypoints(d.waypoints), old.kind(), old.capacity(),
          old.social());
      if (!old.equals(updated)) {
        repository.saveLibrary(library.withDestination(updated), d.libraryRevision);
      }
      d.libraryRevision = repository.library().revision();
    } else if (SHARED_PALETTE.equals(d.location)) {
      if (!permissions.has(p, Capability.MANAGE_SHARED_LIBRARY)) {
        throw new IllegalStateException("Only an administrator can edit the shared palette.");
      }
      repository.savePalette(profile, d.paletteRevision);
      d.paletteRevision = repository.paletteRevision();
    } else if (PERSONAL_PALETTE.equals(d.location)) {
      save(p, v, c -> c.withSharedPalette(false).withMovement(profile));
    } else {
      save(p, v, c -> replace(c, c.locations().get(d.location).withRoute(profile).withWaypoints(d.waypoints)));
    }
    d.revision = editable(p, v).revision();
  }

  /**
   * Shows 1-based numbering and floored X and Z; Y is formatted by RegionDraft.formatHeight. Index
   * 0 at (12.5, y, -7.5) reads "Point 1 · X 12 … Z -8".
   */
  private static String waypointLabel(int index, Point point) {
    return "Point " + (index + 1) + " \u00b7 X " + (int) Math.floor(point.x())
        + " Y " + RegionDraft.formatHeight(point.y())
        + " Z " + (int) Math.floor(point.z());
  }

  /**
   * Persisting first stores any reorder or removal made in the details menu, since those change
   * only the draft. Each open resets the moving index, so plain clicks append.
   */
  private void waypointMenu(ServerPlayer p, Villager v, RouteDraft d) {
    persistRoute(p, v, d);
    d.waypointPicking = true;
    d.movingWaypoint = -1;
    DialogForm f = new DialogForm("welratro_villagers", ButtonHelp::forLabel,
        "Waypoints: " + findLocation(editable(p, v), d.location).name(),
        "Click floor positions in the order the villager should visit them. Each point saves immediately.\n"
            + "For a loop: add at least two points, then choose Repeat waypoints in Daily schedule. It repeats until the next appointment. For normal travel these are one-way stops.");
    f.button("+ Add waypoints", t -> {
      release(p);
      message(p, "Click floors in order. Shift + right-click opens the waypoint list. Points save automatically.");
    });
    // Clamps the page after removals. With 17 points the last page is (17 - 1) / 8 = 2, showing
    // only index 16; with none it is 0.
    d.waypointPage = Math.min(d.waypointPage, Math.max(0, (d.waypoints.size() - 1) / 8));
    for (int i = d.waypointPage * 8; i < Math.min(d.waypoints.size(), (d.waypointPage + 1) * 8); i++) {
      int index = i;
      f.button(waypointLabel(i, d.waypoints.get(i)), t -> waypointDetails(p, v, d, index));
    }
    if (d.waypointPage > 0) f.button("Previous points", t -> { d.waypointPage--; waypointMenu(p, v, d); });
    if ((d.waypointPage + 1) * 8 < d.waypoints.size()) {
      f.button("Next points", t -> { d.waypointPage++; waypointMenu(p, v, d); });
    }
    f.button("Back to place", t -> {
      routes.remove(p.getUUID());
      location(p, v, d.location);
    });
    show(p, v, f, true);
  }

  /**
   * Changes here touch only the draft list; the waypointMenu each button opens persists them. The
   * move button only sets the index and frees the menu, and the next floor click replaces that
   * point.
   */
  private void waypointDetails(ServerPlayer p, Villager v, RouteDraft d, int index) {
    DialogForm f = new DialogForm("welratro_villagers", ButtonHelp::forLabel,
        waypointLabel(index, d.waypoints.get(index)),
        "Change this stop. Changes save automatically.");
    f.button("Choose another position", t -> {
      d.movingWaypoint = index;
      release(p);
    });
    if (index > 0) f.button("Visit earlier", t -> {
      Collections.swap(d.waypoints, index, index - 1);
      waypointMenu(p, v, d);
    });
    if (index + 1 < d.waypoints.size()) f.button("Visit later", t -> {
      Collections.swap(d.waypoints, index, index + 1);
      waypointMenu(p, v, d);
    });
    f.button("Remove point", t -> {
      d.waypoints.remove(index);
      waypointMenu(p, v, d);
    });
    f.button("Back", t -> waypointMenu(p, v, d));
    show(p, v, f, true);
  }

  /**
   * Copies the four form choices into the draft; the caller persists them.
   */
  private void routeFields(RouteDraft d, CompoundTag t) {
    d.emergencyCrossing = DialogForm.string(t, "crossing").equals("yes");
    d.brush = PathPreference.valueOf(DialogForm.string(t, "brush"));
    d.onlyListed = DialogForm.string(t, "only").equals("yes");
    d.variation = DialogForm.string(t, "variation").equals("yes");
  }

  /**
   * Reached only through a button shown when rules exist, which matters because the default choice
   * is the first key. Deleting persists and reopens the rules menu.
   */
  private void removeBlock(ServerPlayer p, Villager v, RouteDraft d) {
    Map<String, Component> names = new LinkedHashMap<>();
    d.blocks.forEach(
        (key, rule) ->
            names.put(
                key,
                RouteBlockDisplay.name(key).copy().append(" \u00b7 " + rule.label())));
    DialogForm form =
        new DialogForm(
                "welratro_villagers",
                ButtonHelp::forLabel,
                "Remove block rule",
                "Other floor block rules will be kept.")
            .choiceLabels("block", "Block", names, names.keySet().iterator().next());
    form.button(
        "\u2212 Delete",
        t -> {
          d.blocks.remove(DialogForm.string(t, "block"));
          persistRoute(p, v, d);
          route(p, v, d.location);
        });
    form.button("Back", t -> route(p, v, d.location));
    show(p, v, form, true);
  }

  /**
   * Returns true when the click belongs to this service. An active preview without a drawing or
   * route draft opens the preview menu. Drawings go to the editor. Route drafts are re-validated,
   * then sneaking reopens their menu and a plain click adds a waypoint or a block rule. Input
   * errors are reported and keep the edit; state errors end it.
   */
  public boolean select(ServerPlayer player, BlockHitResult hit) {
    if (!WorldSelections.permits(player, "welratro_villagers")) return false;
    if (interrupted.containsKey(player.getUUID())) return true;
    try {
      if (routeViews.containsKey(player.getUUID()) && !editor.active(player)
          && !routes.containsKey(player.getUUID())) {
        lastWorldClick.put(player.getUUID(), time());
        routePreviewMenu(player);
        return true;
      }
      if (editor.active(player) || routes.containsKey(player.getUUID())) {
        lastWorldClick.put(player.getUUID(), time());
      }
      if (editor.active(player)) {
        return editor.click(player, hit);
      }
      RouteDraft d = routes.get(player.getUUID());
      if (d == null) return false;
      validate(player, d.villager, d.dimension, d.revision, d.expires);
      editable(player, target(d.villager, d.dimension));
      // Sneaking opens the current menu instead of picking.
      if (player.isShiftKeyDown()) {
        if (d.waypointPicking) {
          waypointMenu(player, target(d.villager, d.dimension), d);
        } else {
          route(player, target(d.villager, d.dimension), d.location);
        }
        return true;
      }
      // The clicked block's centre must be within 8 blocks of the player (64 is 8 squared).
      if (hit.getBlockPos().distToCenterSqr(player.position()) > 64) {
        throw new IllegalArgumentException("Click within reach.");
      }
      if (d.waypointPicking) {
        if (hit.getDirection() != Direction.UP) {
          throw new IllegalArgumentException("Click the top of a floor block or stair.");
        }
        BlockPos pos = hit.getBlockPos();
        // X and Z are centred on the block, while Y is the exact height of the hit, so the top of
        // a stair counts.
        Point point = new Point(pos.getX() + 0.5, hit.getLocation().y, pos.getZ() + 0.5);
        Villager v = target(d.villager, d.dimension);
        TraversalPolicy policy = TraversalPolicy.forLocation(player.level(), v,
            repository.resolved(editable(player, v)), null, findLocation(editable(player, v), d.location),
            false);
        // The point snaps to where the villager's feet would be on that node, and must pass
        // canStand under the policy built from its resolved settings and this place.
        point = policy.feet(WaypointProgress.node(point));
        if (!policy.canStand(WaypointProgress.node(point))) {
          throw new IllegalArgumentException("The villager cannot stand here. Choose a clear floor position.");
        }
        if (d.movingWaypoint >= 0) {
          d.waypoints.set(d.movingWaypoint, point);
          // A moved point is saved by waypointMenu, which also returns to the list.
          waypointMenu(player, v, d);
        } else {
          if (d.waypoints.size() >= 1024) throw new IllegalArgumentException("Maximum 1024 waypoints per route.");
          d.waypoints.add(point);
          // Appended points are saved at once, and picking mode stays on for the next click.
          persistRoute(player, v, d);
          message(player, waypointLabel(d.waypoints.size() - 1, point) + " added.");
        }
        d.expires = time() + 12000;
        return true;
      }
      String block = BuiltInRegistries.BLOCK.getKey(player.level().getBlockState(hit.getBlockPos()).getBlock())
          .toString();
      // At most 128 distinct block keys; a new brush on a block already listed is always accepted.
      if (!d.blocks.containsKey(block) && d.blocks.size() >= 128) {
        throw new IllegalArgumentException("You can choose up to 128 block types. Remove a rule first.");
      }
      // put returns the old preference, so the confirmation can tell an added rule from a changed
      // one.
      PathPreference previous = d.blocks.put(block, d.brush);
      d.expires = time() + 12000;
      persistRoute(player, target(d.villager, d.dimension), d);
      RouteBlockDisplay.confirm(player, block, previous, d.brush);
      // Show the rule list around the block just chosen.
      d.display.focus(block, d.blocks);
      d.display.show(player, d.blocks, d.onlyListed);
      return true;
    } catch (IllegalArgumentException e) {
      if (editor.active(player)) editor.selectionError(player, e.getMessage());
      else message(player, e.getMessage());
      return true;
    } catch (IllegalStateException e) {
      end(player);
      message(player, e.getMessage());
      return true;
    }
  }

  /** Right-clicking air reopens the current editing menu. */
  public boolean air(ServerPlayer player) {
    if (!WorldSelections.permits(player, "welratro_villagers")) return false;
    if (interrupted.containsKey(player.getUUID())) return true;
    // A block click also sends useItem; do not reopen immediately underneath it.
    if (time() - lastWorldClick.getOrDefault(player.getUUID(), Long.MIN_VALUE / 2) <= 2) return true;
    try {
      if (routeViews.containsKey(player.getUUID()) && !editor.active(player)
          && !routes.containsKey(player.getUUID())) {
        routePreviewMenu(player);
        return true;
      }
      if (editor.active(player)) {
        editor.menu(player);
        return true;
      }
      RouteDraft draft = routes.get(player.getUUID());
      if (draft == null) return false;
      validate(player, draft.villager, draft.dimension, draft.revision, draft.expires);
      if (draft.waypointPicking) waypointMenu(player, target(draft.villager, draft.dimension), draft);
      else route(player, target(draft.villager, draft.dimension), draft.location);
      return true;
    } catch (IllegalArgumentException | IllegalStateException e) {
      end(player);
      message(player, e.getMessage());
      return true;
    }
  }

  /**
   * Needs access rights, and every button re-reads the config and checks again. Transfers only go
   * to players still online at click time. The saves pass the revision read when the menu opened,
   * not the one just re-read.
   */
  private void ownership(ServerPlayer p, Villager v) {
    VillagerConfig c = repository.find(v.getUUID()).orElseThrow();
    permissions.requireAccess(p, c);
    LinkedHashMap<String, String> names = new LinkedHashMap<>();
    server.getPlayerList().getPlayers()
        .forEach(player -> names.put(player.getUUID().toString(), player.getName().getString()));
    DialogForm f = new DialogForm("welratro_villagers", ButtonHelp::forLabel, "Owner & access",
        "Owner: " + playerLabel(c.ownerId())
            + "\nTrusted players can edit this villager, but cannot delegate access or transfer ownership.");
    f.choice("owner", "Transfer to online player", names,
        names.containsKey(c.ownerId().toString()) ? c.ownerId().toString() : p.getUUID().toString());
    f.button("Transfer ownership", t -> {
      VillagerConfig current = repository.find(v.getUUID()).orElseThrow();
      permissions.requireAccess(p, current);
      UUID owner = UUID.fromString(DialogForm.string(t, "owner"));
      if (server.getPlayerList().getPlayer(owner) == null) {
        throw new IllegalArgumentException("Choose an online player.");
      }
      repository.save(current.withOwner(owner), c.revision());
      overview(p, v);
    });
    for (UUID id : c.trustedPlayers()) {
      f.button("Remove trusted: " + playerLabel(id), t -> {
        VillagerConfig current = repository.find(v.getUUID()).orElseThrow();
        permissions.requireAccess(p, current);
        HashSet<UUID> trusted = new HashSet<>(current.trustedPlayers());
        trusted.remove(id);
        // Removal uses the latest trusted set, so other changes made to the set in the meantime
        // are kept.
        repository.save(current.withTrustedPlayers(trusted), c.revision());
        ownership(p, v);
      });
    }
    f.button("+ Add trusted player", t -> {
      VillagerConfig current = repository.find(v.getUUID()).orElseThrow();
      permissions.requireAccess(p, current);
      DialogForm add = new DialogForm("welratro_villagers", ButtonHelp::forLabel, "Add trusted player",
          "Choose an online player. Offline trusted players can still be removed from Owner & access.");
      for (ServerPlayer player : server.getPlayerList().getPlayers()) {
        if (!player.getUUID().equals(current.ownerId()) && !current.trustedPlayers().contains(player.getUUID())) {
          UUID playerId = player.getUUID();
          add.button(player.getName().getString(), a -> {
            VillagerConfig latest = repository.find(v.getUUID()).orElseThrow();
            permissions.requireAccess(p, latest);
            HashSet<UUID> trusted = new HashSet<>(latest.trustedPlayers());
            trusted.add(playerId);
            repository.save(latest.withTrustedPlayers(trusted), current.revision());
            ownership(p, v);
          });
        }
      }
      add.button("Back", a -> ownership(p, v));
      show(p, v, add);
    });
    f.button("Back", t -> overview(p, v));
    show(p, v, f);
  }

  /**
   * Online players show their current name. Offline ones use the management's stored name when
   * management is connected, and otherwise the raw UUID.
   */
  private String playerLabel(UUID id) {
    ServerPlayer online = server.getPlayerList().getPlayer(id);
    return online == null ? management == null ? id.toString() : management.playerName(id)
        : online.getName().getString();
  }

  /**
   * Reached only from overview when management is set. "Done" marks come from the library
   * assignment's home and work ids. All three finish buttons turn the onboarding flag off;
   * Advanced setup then opens More settings instead of the overview.
   */
  private void onboarding(ServerPlayer p, Villager v) {
    editable(p, v);
    RoutineAssignment a = repository.library().assignments()
        .getOrDefault(v.getUUID(), RoutineAssignment.empty());
    DialogForm f = new DialogForm("welratro_villagers", ButtonHelp::forLabel, "Welcome to More Life",
        "Let's give " + v.getName().getString()
            + " a daily life. Every step is optional. Close the menu when you want the villager to move.");
    f.button("1 \u00b7 Set a home" + (a.homeId() == null ? "" : " \u00b7 Done"), t -> setupPlace(p, v, true));
    f.button("2 \u00b7 Set another place, such as Work" + (a.workId() == null ? "" : " \u00b7 Done"),
        t -> setupPlace(p, v, false));
    f.button("3 \u00b7 Create a daily schedule", t -> libraryMenus.schedule(p, v));
    f.button("4 \u00b7 Walking rules", t -> walkingRules(p, v));
    for (String label : List.of("Finish setup", "Skip", "Advanced setup")) {
      f.button(label, t -> {
        editable(p, v);
        management.onboarding(v.getUUID(), false);
        if (label.equals("Advanced setup")) moreSettings(p, v);
        else overview(p, v);
      });
    }
    Runnable back = backToList.get(p.getUUID());
    if (back != null) {
      f.button("Back to Villagers", t -> {
        end(p);
        back.run();
      });
    }
    show(p, v, f);
  }

  /**
   * Captures the config and library revisions at open and refuses the click if either has moved.
   * Home marks the place as sleepable and makes it the default location. Both save the config and
   * the updated assignment together in one batch.
   */
  private void setupPlace(ServerPlayer p, Villager v, boolean home) {
    VillagerConfig c = editable(p, v);
    DialogForm f = new DialogForm("welratro_villagers", ButtonHelp::forLabel, home ? "Set a home" : "Set Work",
        "Choose an existing place or draw a new one, then select it here. Home enables sleeping at bedtime; include the bed and a reachable side in its boundary.");
    long libraryRevision = repository.library().revision();
    for (Location location : c.locations().values()) {
      f.button(location.name(), t -> {
        VillagerConfig current = editable(p, v);
        VillageLibrary library = repository.library();
        if (current.revision() != c.revision() || library.revision() != libraryRevision) {
          throw new IllegalStateException("Settings changed. Reopen this setup step.");
        }
        RoutineAssignment a = library.assignments().getOrDefault(v.getUUID(), RoutineAssignment.empty());
        VillagerConfig updated = current;
        if (home) {
          LinkedHashMap<UUID, Location> places = new LinkedHashMap<>(current.locations());
          places.put(location.id(), location.withProperties(location.name(), true));
          updated = current.withLocations(places)
              .withBehavior(new BehaviorSettings(location.id(), current.behavior().schedule(),
                  current.behavior().fallbackLocationId()));
        }
        RoutineAssignment assignment = new RoutineAssignment(a.templateId(), a.groupId(),
            library.assignments().containsKey(v.getUUID()) ? a.personal() : RoutineResolver.migrate(updated),
            home ? location.id() : a.homeId(), home ? a.workId() : location.id(), a.temporary());
        repository.saveBatch(List.of(updated), library.withAssignment(v.getUUID(), assignment), libraryRevision);
        overview(p, v);
      });
    }
    f.button("+ Draw " + (home ? "Home" : "Work"), t -> {
      editable(p, v);
      editor.begin(p, v, null, home ? "Home" : "Work", RegionSelection.Tool.RECTANGLE);
      // A new home drawing starts with sleeping allowed, matching the flag the existing-place path
      // sets.
      if (home) editor.draft(p).sleepAllowed = true;
    });
    f.button("Skip / Back", t -> overview(p, v));
    show(p, v, f);
  }

  /**
   * Removes the stored config at its current revision, then the name configuration and the
   * manager's state. The overview that follows shows the unmanaged claim menu.
   */
  private void reset(ServerPlayer p, Villager v) {
    DialogForm form =
        new DialogForm(
                "welratro_villagers",
                ButtonHelp::forLabel,
                "Reset to vanilla?",
                "This removes the locations, schedule and mod settings for this villager. Its profession and trades are preserved. An unchanged automatic name is removed; names set by you or a Name Tag are kept.");
    form.button(
        "Clear settings",
        t -> {
          VillagerConfig c = editable(p, v);
          repository.remove(v.getUUID(), c.revision());
          VillagerNames.removeConfiguration(v);
          villagers.remove(v.getUUID());
          overview(p, v);
        });
    form.button("Back", t -> overview(p, v));
    show(p, v, form);
  }

  /**
   * Frees only the menu; drawings, route drafts and previews stay, and the hold is recomputed from
   * them.
   */
  void release(ServerPlayer player) {
    sessions.remove(player.getUUID());
    observing.remove(player.getUUID());
    refreshHold(player);
  }

  /**
   * Picks the villager to hold in order: the drawing's, then the route draft's, then an open
   * non-observing menu's. The hold needs edit rights on a managed villager, or the right to claim
   * an unmanaged one. A parked interruption always releases.
   */
  private void refreshHold(ServerPlayer player) {
    if (interrupted.containsKey(player.getUUID())) {
      villagers.releaseEditor(player.getUUID());
      return;
    }
    RegionDraft drawing = editor.draft(player);
    RouteDraft route = routes.get(player.getUUID());
    DialogSession session = sessions.get(player.getUUID());
    // A drawing, a route edit or an open non-observing menu holds its villager.
    UUID target =
        drawing != null
            ? drawing.villagerId
            : route != null
                ? route.villager
                : session != null && !observing.contains(player.getUUID()) ? session.entityId() : null;
    VillagerConfig config =
        target == null ? null : repository.find(target).orElse(null);
    // An unmanaged villager may be held by anyone allowed to claim it.
    boolean allowed =
        config == null
            ? permissions.has(player, Capability.MANAGE_ALL_VILLAGERS) || repository.allowSelfClaim()
            : permissions.canEdit(player, config);
    if (target != null && player.isAlive() && allowed) villagers.holdForEditor(player.getUUID(), target);
    else villagers.releaseEditor(player.getUUID());
  }

  /**
   * Removes every per-player state. refreshHold runs again at the end because the one inside
   * release ran while the drawing and route draft still existed.
   */
  public void end(ServerPlayer player) {
    backToList.remove(player.getUUID());
    interrupted.remove(player.getUUID());
    WorldSelections.release(player, "welratro_villagers");
    // Clears the picker's action-bar hint only when a route draft existed.
    if (routes.containsKey(player.getUUID())) player.sendSystemMessage(Component.empty(), true);
    routeViews.remove(player.getUUID());
    release(player);
    editor.cancel(player);
    routes.remove(player.getUUID());
    outlines.remove(player.getUUID());
    refreshHold(player);
  }

  /** Ends menus that would otherwise write to a now-stale or unloaded entity reference. */
  public void invalidate(UUID villager) {
    for (ServerPlayer player : List.copyOf(server.getPlayerList().getPlayers())) {
      DialogSession session = sessions.get(player.getUUID());
      RegionDraft drawing = editor.draft(player);
      RouteDraft route = routes.get(player.getUUID());
      RouteView preview = routeViews.get(player.getUUID());
      if ((session != null && session.entityId().equals(villager))
          || (drawing != null && Objects.equals(drawing.villagerId, villager))
          || (route != null && route.villager.equals(villager))
          || (preview != null && preview.villager().equals(villager))) {
        end(player);
        message(
            player,
            "This villager left the loaded area or was removed. Select it again to continue.");
      }
    }
    targets.remove(villager);
  }

  /**
   * Runs every tick. Interruptions past their 100-tick window end the player's edit, or are just
   * removed when offline. Every 20 ticks, edits whose stored revision moved on are closed.
   * Previews, outlines and the editor tick. Valid route drafts redraw while no menu is open. Every
   * 40 ticks expired sessions, drafts, targets and offline bookkeeping are pruned and holds
   * refreshed.
   */
  public void tick() {
    for (var entry : List.copyOf(interrupted.entrySet())) {
      if (time() > entry.getValue().expires()) {
        ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
        if (player != null) {
          end(player);
          continue;
        }
        interrupted.remove(entry.getKey());
      }
    }
    if (time() % 20 == 0) {
      for (ServerPlayer player : List.copyOf(server.getPlayerList().getPlayers())) {
        DialogSession session = sessions.get(player.getUUID());
        RegionDraft drawing = editor.draft(player);
        RouteDraft route = routes.get(player.getUUID());
        // Same priority as refreshHold, except that an observing session is also checked.
        UUID id =
            drawing != null
                ? drawing.villagerId
                : route != null
                    ? route.villager
                    : session != null ? session.entityId() : null;
        long revision =
            drawing != null
                ? drawing.revision
                : route != null ? route.revision : session != null ? session.revision() : -1;
        if (id != null
            && repository.find(id).map(VillagerConfig::revision).orElse(-1L) != revision) {
          end(player);
          message(
              player,
              "Another edit changed this villager. Your stale edit was closed; select it again to see the saved settings.");
        }
      }
    }
    tickRoutePreviews();
    outlines.tick();
    editor.tick();
    routes.forEach(
        (playerId, draft) -> {
          ServerPlayer online = server.getPlayerList().getPlayer(playerId);
          // Draws only while the draft is still valid: player online, alive, without an open menu,
          // unexpired, same dimension, and revision and edit rights still matching.
          if (online != null
              && online.isAlive()
              && !sessions.containsKey(playerId)
              && time() <= draft.expires
              && draft.dimension.equals(
                  online.level().dimension().identifier().toString())
              && repository
                  .find(draft.villager)
                  .map(
                      c -> c.revision() == draft.revision && permissions.canEdit(online, c))
                  .orElse(false)) {
            if (draft.waypointPicking) {
              // Waypoints redraw every 10 ticks; the block display redraws every tick.
              if (time() % 10 == 0) {
                WaypointDisplay.draw(online, draft.waypoints, draft.movingWaypoint);
              }
            } else draft.display.show(online, draft.blocks, draft.onlyListed);
          }
        });
    if (time() % 40 != 0) return;
    sessions
        .entrySet()
        .removeIf(
            e -> {
              boolean expired =
                  e.getValue().expiresAt() < time()
                      || server.getPlayerList().getPlayer(e.getKey()) == null
                      || !server.getPlayerList().getPlayer(e.getKey()).isAlive()
                      || !e.getValue().dimension()
                          .equals(
                              server.getPlayerList().getPlayer(e.getKey())
                                  .level().dimension().identifier().toString());
              // A removed session also releases the hold at once.
              if (expired) villagers.releaseEditor(e.getKey());
              return expired;
            });
    routes
      .entrySet()
        .removeIf(
          e ->
            e.getValue().expires < time()
              || server.getPlayerList().getPlayer(e.getKey()) == null
              || !server.getPlayerList().getPlayer(e.getKey()).isAlive()
              || !e.getValue().dimension
                .equals(server.getPlayerList().getPlayer(e.getKey())
                  .level().dimension().identifier().toString()));
    targets.values().removeIf(t -> t.expires < time() || t.body.isRemoved());
    lastAction.keySet().removeIf(id -> server.getPlayerList().getPlayer(id) == null);
    lastWorldClick.keySet().removeIf(id -> server.getPlayerList().getPlayer(id) == null);
    // Recomputes every online player's hold after the pruning above.
    server.getPlayerList().getPlayers().forEach(this::refreshHold);
  }

  /**
   * put on an existing key keeps that place's position in the ordered map; a new id is appended.
   */
  private static VillagerConfig replace(VillagerConfig config, Location location) {
    LinkedHashMap<UUID, Location> map = new LinkedHashMap<>(config.locations());
    map.put(location.id(), location);
    return config.withLocations(map);
  }

  /**
   * Takes key and label pairs in order, so the argument count must be even.
   */
  static LinkedHashMap<String, String> options(String... pairs) {
    LinkedHashMap<String, String> map = new LinkedHashMap<>();
    for (int i = 0; i < pairs.length; i += 2) map.put(pairs[i], pairs[i + 1]);
    return map;
  }

  static Map<String, String> activities() {
    LinkedHashMap<String, String> map = new LinkedHashMap<>();
    map.put("WANDER", "Go to place and wander");
    map.put("PATROL", "Repeat waypoints");
    return map;
  }

  private static Map<String, String> preferences() {
    return options("ALLOWED", "Allowed", "FORBIDDEN", "Not allowed");
  }

  /**
   * With empty=true, "none" comes first, so a choice can be unset.
   */
  private static Map<String, String> places(VillagerConfig c, boolean empty) {
    LinkedHashMap<String, String> map = new LinkedHashMap<>();
    if (empty) map.put("none", "Not set");
    c.locations().values().forEach(l -> map.put(l.id().toString(), l.name()));
    return map;
  }

  private static String id(UUID value) {
    return value == null ? "none" : value.toString();
  }

  /**
   * Inverse of id(). An unreadable value throws IllegalArgumentException, which handle reports
   * without closing the menu.
   */
  private static UUID uuid(CompoundTag tag, String key) {
    String value = DialogForm.string(tag, key);
    return value.equals("none") ? null : UUID.fromString(value);
  }

  private void message(ServerPlayer player, String text) {
    player.sendSystemMessage(Component.literal("More Life: Villagers: " + text));
  }

  /**
   * Overworld game time in ticks; every expiry and tick interval in this class is measured in it.
   */
  private long time() {
    return server.overworld().getGameTime();
  }

  /** Releases all held villagers and clears the menu state. */
  @Override
  public void close() {
    sessions.keySet().forEach(villagers::releaseEditor);
    routes.keySet().forEach(villagers::releaseEditor);
    sessions.clear();
    observing.clear();
    editor.clear();
    outlines.clear();
    routes.clear();
    routeViews.clear();
    targets.clear();
    lastAction.clear();
    lastWorldClick.clear();
  }
}
