/*
 * Holds the editing state for one place's area while a player draws it, layered on the base region
 * selection that supplies the boundary points, height fields and active tool. A new draft starts
 * empty, and edit() seeds one from a saved Location. build() turns the current state back into a
 * Location, and instruction() gives the action-bar hint for the armed tool.
 */
package dev.welratro.villagers.ui;

import dev.welratro.base.domain.MovementProfile;
import dev.welratro.base.domain.Point;
import dev.welratro.base.ui.RegionSelection;
import dev.welratro.villagers.domain.ActivityType;
import dev.welratro.villagers.domain.Location;
import dev.welratro.villagers.domain.SleepWindow;

import java.util.List;
import java.util.UUID;

public final class RegionDraft extends RegionSelection {
  /**
   * Null for shared-library drafts; the editor uses this to choose between the villager and shared
   * paths.
   */
  public final UUID villagerId;
  public final UUID locationId;
  public final String dimension;
  public long revision;
  public boolean shared;
  public boolean sharedNew;
  public long libraryRevision;
  /**
   * While true, the editor's autosave re-derives floors from the sampled floor heights on every
   * save; manual floor choices set it false.
   */
  public boolean automaticHeight = true;
  /**
   * Shown in the editor menu and rewritten after each autosave attempt.
   */
  public String saveStatus = "Click the floor to begin.";
  public String name;
  public boolean sleepAllowed;
  public SleepWindow sleepWindow = SleepWindow.defaults();
  public ActivityType movementMode = ActivityType.WANDER;
  public MovementProfile route = MovementProfile.vanilla();
  public List<Point> waypoints = List.of();
  public float facing;
  /**
   * Absolute overworld game time; the editor pushes it forward on each access and drops the draft
   * once it is passed.
   */
  public long expiresAt;
  public RegionDraft(UUID villagerId, long revision, String dimension, String name, UUID locationId, long expiry) {
    super(2.0);
    this.villagerId = villagerId; this.revision = revision; this.dimension = dimension; this.name = name;
    this.locationId = locationId; expiresAt = expiry;
  }
  public static RegionDraft edit(UUID villagerId, long revision, Location location, long expiry) {
    RegionDraft draft = new RegionDraft(villagerId, revision, location.dimension(), location.name(), location.id(), expiry);
    // The saved heights are kept rather than resampled when the editor autosaves.
    draft.automaticHeight = false;
    draft.vertices.addAll(location.region().vertices()); draft.minY = location.region().minY();
    draft.maxY = location.region().maxY(); draft.outlineY = draft.minY;
    // For a stored region with minY 64 and maxY 70, this gives floors 64 and 68.
    draft.lowestFloor = draft.minY; draft.highestFloor = draft.maxY - 2;
    draft.sampledLowest = draft.minY; draft.sampledHighest = draft.maxY - 2;
    draft.sleepAllowed = location.sleepAllowed(); draft.sleepWindow = location.sleepWindow(); draft.movementMode = location.movementMode(); draft.route = location.route(); draft.waypoints = location.waypoints(); draft.facing = location.facing();
    return draft;
  }
  public Location build() {
    return new Location(locationId, name, dimension, region(), facing, sleepAllowed, movementMode, route, waypoints, sleepWindow);
  }
  public String instruction() {
    // The switch expression has no default, so every Tool constant needs a case here.
    return switch (tool) {
      case VIEW -> "Compass: right-click for location menu · Drawing is off";
      case ADD -> "Compass: click corner floor blocks · Sneak + click: open menu";
      case SINGLE -> "Click one floor block · Sneak + click: menu";
      case RECTANGLE -> rectangleStart == null
          ? "Click the first corner FLOOR BLOCK (the whole block is included)"
          : "Click the opposite corner FLOOR BLOCK (the whole block is included)";
      case PICK -> "Click near the boundary point you want to edit";
      // pointIndex is zero-based; index 0 is shown as "point 1".
      case INSERT -> "Click the new point after point " + (pointIndex + 1);
      case MOVE -> "Click the new position for point " + (pointIndex + 1);
      case LOWEST_FLOOR -> "Click the lowest allowed walking position";
      case HIGHEST_FLOOR -> "Click the highest allowed walking position";
    };
  }
}
