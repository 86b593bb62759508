/*
 * Steers one villager into a bed inside its current location during that location's sleep window,
 * called once per tick. It looks for a bed within 48 blocks and walks there through the managed
 * navigation, under progress and time limits. Once the bed is close and visible, it binds the bed
 * as home and starts sleeping. Beds that fail are skipped until none are left, and then searching
 * pauses for 200 ticks. tick returns true while it is sleeping, walking or waiting on a path, and
 * false when it has nothing to do or has just given up on a bed.
 */
package dev.welratro.villagers.server;

import dev.welratro.base.navigation.ManagedGroundNavigation;
import dev.welratro.villagers.domain.Location;

import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.schedule.Activity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class LocationSleepController {
    private final Villager body;
    private final ServerLevel level;
    private final ManagedGroundNavigation navigation;
    /**
     * Head position of the target bed; null while searching.
     */
    private BlockPos bed;
    private UUID locationId;
    /**
     * Game time before which no bed search or new path request is made.
     */
    private long nextSearch;
    private long started;
    /**
     * Last game time the body moved more than 0.4 blocks from progressPosition.
     */
    private long lastProgress;
    private Vec3 progressPosition;
    private boolean sleeping;
    /**
     * Set once a path has been issued. If navigation then finishes without the bed in reach, the
     * bed is abandoned.
     */
    private boolean pathRequested;
    /**
     * Beds that failed for this location. Cleared on reset or when no other candidate remains.
     */
    private final Set<BlockPos> attempted = new HashSet<>();

    public LocationSleepController(Villager body, ManagedGroundNavigation navigation) {
        this.body = body;
        this.level = (ServerLevel) body.level();
        this.navigation = navigation;
    }

    public boolean tick(Location location) {
        long now = level.getGameTime();
        // Outside the window, or with sleep disabled, reset also wakes a villager this controller
        // put to sleep.
        if (!location.sleepAllowed() || !location.sleepWindow().contains(level.getOverworldClockTime())) {
            reset();
            return false;
        }
        // Switching location drops the previous bed and the failed-bed set.
        if (!location.id().equals(locationId)) { reset(); locationId = location.id(); }
        // Sleeping continues only while the body still sleeps and the bed stays valid; otherwise
        // the search restarts for the same location.
        if (sleeping) {
            if (body.isSleeping() && valid(location, bed)) return true;
            reset();
            locationId = location.id();
        }
        // A bed that became invalid on the way is marked as attempted and dropped.
        if (bed != null && !valid(location, bed)) abandon(now);
        if (bed == null) {
            if (now < nextSearch) return false;
            var previous = body.getBrain().getMemory(MemoryModuleType.HOME);
            // Candidates are home POIs with free space, or the villager's own current home in this
            // dimension. They must also be not yet attempted and valid for the location, and the
            // nearest to the body is taken.
            bed = level.getPoiManager().getInRange(type -> type.is(PoiTypes.HOME), body.blockPosition(), 48,
                            PoiManager.Occupancy.ANY)
                    .filter(poi -> poi.hasSpace() || previous.filter(p -> p.dimension().equals(level.dimension())
                            && p.pos().equals(poi.getPos())).isPresent())
                    .map(poi -> poi.getPos())
                    .filter(pos -> !attempted.contains(pos) && valid(location, pos))
                    .sorted(Comparator.comparingDouble(pos -> pos.distToCenterSqr(body.position())))
                    .findFirst()
                    .orElse(null);
            // Clearing the attempted set here means that after 200 ticks every bed may be tried
            // again.
            if (bed == null) {
                this.attempted.clear();
                nextSearch = now + 200;
                return false;
            }
            // A new target stops any earlier navigation and starts the timers from now.
            navigation.stop();
            started = now;
            lastProgress = now;
            progressPosition = body.position();
            nextSearch = now;
            pathRequested = false;
        }

        // When the bed is already close and visible, no walking is needed.
        if (canReachBed(body.position())) {
            // Binding fails if the home POI cannot be claimed; the bed is then treated as failed.
            if (!BedService.bind(level, body, bed)) { abandon(now); return false; }
            navigation.stop();
            body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            body.getBrain().setActiveActivityIfPossible(Activity.REST);
            body.startSleeping(bed);
            body.getBrain().setMemory(MemoryModuleType.LAST_SLEPT, now);
            sleeping = true;
            return true;
        }
        // 0.16 is 0.4 squared, so a move of more than 0.4 blocks counts as progress.
        if (body.position().distanceToSqr(progressPosition) > 0.16) {
            progressPosition = body.position();
            lastProgress = now;
        }
        // Gives up after 100 ticks without progress, or after 1200 ticks on this bed in total.
        if (now - lastProgress > 100 || now - started > 1200) { abandon(now); return false; }
        if (navigation.isDone() && now >= nextSearch) {
            // While airborne, waits two ticks instead of planning a path from a falling position.
            if (!body.onGround()) {
                nextSearch = now + 2;
                return true;
            }
            if (pathRequested) {
                abandon(now);
                return false;
            }
            // Standing spots are the 3x3 columns around each bed half, at bed level and one above,
            // which is 36 positions. A spot is kept only if it is standable and the bed is
            // reachable from the feet there. The LinkedHashSet drops overlaps between the two
            // halves while keeping the order.
            Set<BlockPos> targets = new LinkedHashSet<>();
            for (BlockPos half : List.of(bed, bedFoot())) for (int dx = -1; dx <= 1; dx++)
                for (int dz = -1; dz <= 1; dz++) for (int dy = 0; dy <= 1; dy++) {
                    BlockPos pos = half.offset(dx, dy, dz);
                    if (navigation.policy().canStand(pos)) {
                        var feet = navigation.policy().feet(pos);
                        if (canReachBed(new Vec3(feet.x(), feet.y(), feet.z()))) targets.add(pos);
                    }
                }
            if (targets.isEmpty()) { abandon(now); return false; }
            Path path = navigation.createControllerPath(targets, 0);
            // An exhausted budget or a search still running is retried next tick and does not
            // count as a failed attempt.
            if (navigation.budgetDenied() || navigation.searchPending()) {
                nextSearch = now + 1;
                return true;
            }
            if (path == null || !path.canReach() || !navigation.moveControllerPath(path, 0.5D)) {
                abandon(now);
                return false;
            }
            pathRequested = true;
            body.getBrain().setMemory(MemoryModuleType.PATH, path);
        }
        return true;
    }

    private BlockPos bedFoot() { return bed.relative(level.getBlockState(bed).getValue(BedBlock.FACING).getOpposite()); }

    /**
     * A half counts when its centre is within 1.9 blocks of the feet and a ray from eye height to
     * that centre hits nothing or hits one of the bed's two blocks.
     */
    private boolean canReachBed(Vec3 feet) {
        BlockPos foot = bedFoot();
        for (BlockPos half : List.of(bed, foot)) {
            if (!half.closerToCenterThan(feet, 1.9)) continue;
            BlockHitResult hit = level.clip(new ClipContext(feet.add(0, body.getEyeHeight(), 0),
                    Vec3.atCenterOf(half), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, body));
            if (hit.getType() == HitResult.Type.MISS || hit.getBlockPos().equals(bed) || hit.getBlockPos().equals(foot)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Valid means the chunk is loaded, the block is a bed, and the bed is unoccupied unless this
     * controller is sleeping. It must also lie inside the location by BedService.inside.
     */
    private boolean valid(Location location, BlockPos pos) {
        if (pos == null || level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) == null) return false;
        BlockState state = level.getBlockState(pos);
        return state.is(BlockTags.BEDS) && (!state.getValue(BedBlock.OCCUPIED) || sleeping)
                && BedService.inside(location, body, level, pos);
    }

    /**
     * Marks the current bed as failed and allows a new search two ticks later.
     */
    private void abandon(long now) { navigation.stop(); if (bed != null) attempted.add(bed); bed = null; pathRequested = false; nextSearch = now + 2; }

    /**
     * True only while both the flag and the body report sleeping.
     */
    public boolean sleeping() { return sleeping && body.isSleeping(); }

    /**
     * Setting nextSearch to 0 lets the next tick search for a bed at once.
     */
    public void reset() {
        if (sleeping && body.isSleeping()) body.stopSleeping();
        if (bed != null) navigation.stop();
        bed = null;
        locationId = null;
        sleeping = false;
        nextSearch = 0;
        attempted.clear();
    }
}
