package dev.welratro.base.navigation;

import dev.welratro.base.domain.MovementProfile;
import dev.welratro.base.domain.NavigationSettings;
import dev.welratro.base.domain.PathPreference;
import dev.welratro.base.domain.Point;
import dev.welratro.base.domain.Region;
import dev.welratro.base.domain.RouteDestination;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.Vec3;

/**
 * Where one body may walk on one trip: safe standing room, the floor rules of the villager or of
 * the destination, places to keep out of and an optional containing region. Cheap to build.
 */
public final class TraversalPolicy {
    /** How forbidden floors are treated on the current route. */
    public enum SurfaceMode {
        /** Forbidden floors are not walked on. */
        NORMAL,
        /** The body stands on a forbidden floor; the route only leads back to an allowed one. */
        RECOVERY,
        /** No allowed route exists, so forbidden floors are crossed at a high cost. */
        EMERGENCY_CROSSING
    }

    private final ServerLevel level;
    private final Mob body;
    /** The floor rules in force, or null when every safe floor is allowed. */
    private final MovementProfile rules;
    private final Region destination;
    private final Region containment;
    private final List<Region> excluded = new ArrayList<>();
    private final boolean danger;
    private final boolean doors;
    private final int height;
    private SurfaceMode surfaceMode = SurfaceMode.NORMAL;
    private String lastRejection = "none";
    private boolean encounteredUnloaded;

    private TraversalPolicy(ServerLevel level, Mob body, MovementProfile rules, Region destination, Region containment,
            boolean danger) {
        this.level = level;
        this.body = body;
        this.rules = rules;
        this.destination = destination;
        this.containment = containment;
        this.danger = danger;
        this.doors = body.getNavigation().canOpenDoors();
        this.height = Math.max(1, (int) Math.ceil(body.getBbHeight()));
    }

    /**
     * The policy for travelling to destination (null: none), staying inside containment (null:
     * anywhere). The destination's own rules, when enabled, replace the villager's. A fleeing
     * body (danger) ignores floor rules and excluded places.
     */
    public static TraversalPolicy forLocation(ServerLevel level, Mob body, NavigationSettings settings, Region containment,
            RouteDestination destination, boolean danger) {
        MovementProfile profile = destination != null && destination.route().enabled() ? destination.route() : settings.movement();
        TraversalPolicy policy = new TraversalPolicy(level, body, danger || !profile.enabled() ? null : profile,
                destination == null ? null : destination.region(), containment, danger);
        if (policy.rules != null) for (UUID id : profile.excludedLocations()) {
            RouteDestination place = settings.locations().get(id);
            if (place != null && (destination == null || !id.equals(destination.id()))) policy.excluded.add(place.region());
        }
        return policy;
    }

    public static Point point(Vec3 position) {
        return new Point(position.x, position.y, position.z);
    }

    /** The standing point on a feet block: its bottom centre. */
    public Point feet(BlockPos pos) {
        return feetOf(pos);
    }

    static Point feetOf(BlockPos pos) {
        return new Point(pos.getX() + .5D, pos.getY(), pos.getZ() + .5D);
    }

    public SurfaceMode surfaceMode() {
        return surfaceMode;
    }

    void surfaceMode(SurfaceMode mode) {
        surfaceMode = mode;
    }

    /** Whether the body may stand with its feet in pos under the rules and the current mode. */
    public boolean canStand(BlockPos pos) {
        if (!standable(pos)) return false;
        if (preference(pos) != PathPreference.FORBIDDEN || surfaceMode != SurfaceMode.NORMAL) return true;
        lastRejection = "forbidden_floor " + floorId(pos) + " at " + pos;
        return false;
    }

    /** Why the last position was refused, for diagnostics. */
    public String lastRejection() {
        return lastRejection;
    }

    /** Whether an unloaded position was met; such positions are never loaded, only refused. */
    public boolean encounteredUnloaded() {
        return encounteredUnloaded;
    }

    void markUnloaded() {
        encounteredUnloaded = true;
    }

    public String diagnosticSettings() {
        return "rules=" + (rules == null ? "off" : rules.blocks().size() + " blocks onlyListed=" + rules.onlyListed()
                + " variation=" + rules.variation() + " emergencyCrossing=" + rules.emergencyCrossing())
                + " excluded=" + excluded.size() + " contained=" + (containment != null) + " danger=" + danger
                + " mode=" + surfaceMode;
    }

    /** Safe standing room whatever the floor rules: loaded, floor below, body clearance, inside containment. */
    boolean standable(BlockPos pos) {
        if (!level.hasChunkAt(pos)) {
            encounteredUnloaded = true;
            return reject("unloaded", pos);
        }
        PathType type = WalkNodeEvaluator.getPathTypeStatic(body, pos);
        if (type != PathType.WALKABLE && !door(type)) return reject(type.name().toLowerCase(Locale.ROOT), pos);
        for (int h = 1; h < height; h++) if (!passable(pos.above(h))) return reject("no_headroom", pos);
        if (containment != null && !containment.contains(feetOf(pos), body.getBbWidth(), body.getBbHeight()))
            return reject("outside_area", pos);
        return true;
    }

    /** Whether the body can move through pos (falling or with its head). */
    boolean passable(BlockPos pos) {
        if (!level.hasChunkAt(pos)) {
            encounteredUnloaded = true;
            return false;
        }
        PathType type = WalkNodeEvaluator.getPathTypeStatic(body, pos);
        return type == PathType.OPEN || type == PathType.WALKABLE || door(type);
    }

    int height() {
        return height;
    }

    /** The rule for standing at pos: excluded places count as forbidden, the destination allows any safe floor. */
    PathPreference preference(BlockPos pos) {
        if (rules == null) return PathPreference.ALLOWED;
        Point feet = feetOf(pos);
        if (destination != null && destination.contains(feet, 0D, 0D)) return PathPreference.ALLOWED;
        for (Region region : excluded) if (region.contains(feet, 0D, 0D)) return PathPreference.FORBIDDEN;
        PathPreference rule = rules.blocks().get(floorId(pos));
        return rule != null ? rule : rules.onlyListed() ? PathPreference.FORBIDDEN : PathPreference.ALLOWED;
    }

    /** The cost of one step onto pos; a small steady noise per block and body when variation is on. */
    double cost(BlockPos pos, PathPreference preference) {
        double cost = switch (preference) {
            case PREFERRED -> .5D;
            case ALLOWED -> 1D;
            case AVOID -> 3D;
            case FORBIDDEN -> 20D;
        };
        if (rules != null && rules.variation())
            cost += Math.floorMod(pos.hashCode() * 31 + body.getUUID().hashCode(), 8) * .05D;
        return cost;
    }

    /** The lowest cost of one step, for the search's distance estimate. */
    double minimumCost() {
        return rules != null && rules.blocks().containsValue(PathPreference.PREFERRED) ? .5D : 1D;
    }

    boolean rulesActive() {
        return rules != null;
    }

    boolean emergencyCrossing() {
        return rules != null && rules.emergencyCrossing();
    }

    private boolean door(PathType type) {
        return type == PathType.DOOR_OPEN || type == PathType.DOOR_WOOD_CLOSED && doors;
    }

    private String floorId(BlockPos pos) {
        return String.valueOf(BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos.below()).getBlock()));
    }

    private boolean reject(String reason, BlockPos pos) {
        lastRejection = reason + " at " + pos;
        return false;
    }
}
