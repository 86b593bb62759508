// Stand-in for Minecraft's VillagerGoalPackages: a villager brain with a few real behaviours (stroll, walk, home, sleep, doors, look, panic).
package net.minecraft.world.entity.ai.behavior;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.schedule.Activity;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class VillagerGoalPackages {
    private static final MemoryStatus PRESENT = MemoryStatus.VALUE_PRESENT;
    private static final MemoryStatus ABSENT = MemoryStatus.VALUE_ABSENT;

    private VillagerGoalPackages() {
    }

    /** The highest standable spot from 3 blocks above to 3 below column, or null. */
    private static BlockPos standable(ServerLevel level, BlockPos column) {
        for (int dy = 3; dy >= -3; dy--) if (level.isStandable(column.above(dy))) return column.above(dy);
        return null;
    }

    /** A villager brain: schedule idle by day and rest at night, panic when threatened. */
    public static Brain<Villager> createBrain() {
        Brain<Villager> brain = new Brain<>();
        brain.addActivity(Activity.CORE, List.of(new UpdateActivity(), new WakeUp(), new MoveToTargetSink(),
                new AcquireHome(), new ValidateHome(), new InteractWithDoor(), new LookAtTargetSink()));
        brain.addActivity(Activity.IDLE, List.of(new SetLookTarget(), new RandomStroll()));
        brain.addActivity(Activity.REST, List.of(new WalkHome(), new SleepInBed()));
        brain.addActivity(Activity.PANIC, List.of(new Flee()));
        // Minecraft's default adult schedule also has work and meeting periods between these two.
        brain.setSchedule(Map.of(10, Activity.IDLE, 12000, Activity.REST));
        return brain;
    }

    /** Panic while a hostile is near or an attacker is remembered; otherwise follow the schedule. */
    static final class UpdateActivity extends Behavior<Villager> {
        UpdateActivity() {
            super(Map.of(), 1);
        }

        @Override
        protected void start(ServerLevel level, Villager villager, long time) {
            Brain<Villager> brain = villager.getBrain();
            if (brain.hasMemoryValue(MemoryModuleType.NEAREST_HOSTILE) || brain.hasMemoryValue(MemoryModuleType.HURT_BY_ENTITY))
                brain.setActiveActivityIfPossible(Activity.PANIC);
            else brain.updateActivityFromSchedule(level.getOverworldClockTime());
        }
    }

    /** Gets out of bed when rest time is over. */
    static final class WakeUp extends Behavior<Villager> {
        WakeUp() {
            super(Map.of(), 1);
        }

        @Override
        protected boolean checkExtraStartConditions(ServerLevel level, Villager villager) {
            return villager.isSleeping() && !villager.getBrain().isActive(Activity.REST);
        }

        @Override
        protected void start(ServerLevel level, Villager villager, long time) {
            villager.stopSleeping();
            villager.getBrain().setMemory(MemoryModuleType.LAST_WOKEN, time);
        }
    }

    /** Walks to the WALK_TARGET along the navigation's path. */
    static final class MoveToTargetSink extends Behavior<Villager> {
        MoveToTargetSink() {
            // This is a fixed 400-tick limit, while Minecraft's default draws a random one from
            // 150 to 250.
            super(Map.of(MemoryModuleType.WALK_TARGET, PRESENT, MemoryModuleType.PATH, MemoryStatus.REGISTERED), 400);
        }

        @Override
        protected boolean checkExtraStartConditions(ServerLevel level, Villager villager) {
            return !villager.isSleeping();
        }

        @Override
        protected void start(ServerLevel level, Villager villager, long time) {
            WalkTarget target = villager.getBrain().getMemory(MemoryModuleType.WALK_TARGET).orElseThrow();
            Path path = villager.getNavigation().createPath(target.pos(), target.closeEnoughDist());
            if (path != null && villager.getNavigation().moveTo(path, target.speedModifier()))
                villager.getBrain().setMemory(MemoryModuleType.PATH, path);
            else villager.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        }

        @Override
        protected boolean canStillUse(ServerLevel level, Villager villager, long time) {
            return villager.getBrain().hasMemoryValue(MemoryModuleType.WALK_TARGET)
                    && villager.getBrain().hasMemoryValue(MemoryModuleType.PATH) && !villager.getNavigation().isDone();
        }

        @Override
        protected void stop(ServerLevel level, Villager villager, long time) {
            villager.getNavigation().stop();
            villager.getBrain().eraseMemory(MemoryModuleType.PATH);
            villager.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        }
    }

    /** Claims the nearest free bed as home, now and then. */
    static final class AcquireHome extends Behavior<Villager> {
        AcquireHome() {
            super(Map.of(MemoryModuleType.HOME, ABSENT), 1);
        }

        @Override
        protected boolean checkExtraStartConditions(ServerLevel level, Villager villager) {
            return (level.getGameTime() + villager.getId()) % 40 == 0;
        }

        @Override
        protected void start(ServerLevel level, Villager villager, long time) {
            // Takes the nearest free bed in range without a path check, while Minecraft's
            // AcquirePoi claims only a bed it can path to.
            level.getPoiManager().take(type -> type.is(PoiTypes.HOME), (type, pos) -> true, villager.blockPosition(), 48)
                    .ifPresent(pos -> villager.getBrain().setMemory(MemoryModuleType.HOME, GlobalPos.of(level.dimension(), pos)));
        }
    }

    /** Forgets a nearby home whose bed is gone. */
    static final class ValidateHome extends Behavior<Villager> {
        ValidateHome() {
            super(Map.of(MemoryModuleType.HOME, PRESENT), 1);
        }

        @Override
        protected boolean checkExtraStartConditions(ServerLevel level, Villager villager) {
            GlobalPos home = villager.getBrain().getMemory(MemoryModuleType.HOME).orElseThrow();
            // Only a missing bed clears HOME, while Minecraft also drops and releases a home bed
            // that is occupied while the villager is awake.
            return home.dimension().equals(level.dimension()) && home.pos().closerToCenterThan(villager.position(), 16)
                    && !level.getPoiManager().exists(home.pos(), type -> type.is(PoiTypes.HOME));
        }

        @Override
        protected void start(ServerLevel level, Villager villager, long time) {
            villager.getBrain().eraseMemory(MemoryModuleType.HOME);
        }
    }

    /** Opens wooden doors on the path ahead and closes the ones left behind. */
    static final class InteractWithDoor extends Behavior<Villager> {
        InteractWithDoor() {
            super(Map.of(MemoryModuleType.PATH, PRESENT, MemoryModuleType.DOORS_TO_CLOSE, MemoryStatus.REGISTERED), 1);
        }

        @Override
        protected void start(ServerLevel level, Villager villager, long time) {
            Path path = villager.getBrain().getMemory(MemoryModuleType.PATH).orElseThrow();
            Set<GlobalPos> doors = new HashSet<>(villager.getBrain().getMemory(MemoryModuleType.DOORS_TO_CLOSE).orElse(Set.of()));
            int next = path.getNextNodeIndex();
            for (int i = Math.max(0, next - 1); i <= next && i < path.getNodeCount(); i++) {
                BlockPos pos = path.getNodePos(i);
                BlockState state = level.getBlockState(pos);
                if (DoorBlock.isWoodenDoor(state) && !((DoorBlock) state.getBlock()).isOpen(state)) {
                    ((DoorBlock) state.getBlock()).setOpen(villager, level, state, pos, true);
                    doors.add(GlobalPos.of(level.dimension(), pos));
                }
            }
            doors.removeIf(door -> {
                BlockState state = level.getBlockState(door.pos());
                // Any living entity at the door keeps it open, while Minecraft checks nearby mobs
                // whose path passes through the door.
                if (door.pos().closerToCenterThan(villager.position(), 2) || !level.getEntitiesOfClass(LivingEntity.class,
                        new AABB(door.pos()).inflate(0.5)).isEmpty()) return false;
                if (DoorBlock.isWoodenDoor(state)) ((DoorBlock) state.getBlock()).setOpen(villager, level, state, door.pos(), false);
                return true;
            });
            villager.getBrain().setMemory(MemoryModuleType.DOORS_TO_CLOSE, doors.isEmpty() ? null : doors);
        }
    }

    /** Picks a nearby player to look at for a while. */
    static final class SetLookTarget extends Behavior<Villager> {
        SetLookTarget() {
            super(Map.of(MemoryModuleType.LOOK_TARGET, ABSENT), 1);
        }

        @Override
        protected boolean checkExtraStartConditions(ServerLevel level, Villager villager) {
            return villager.getRandom().nextInt(20) == 0;
        }

        @Override
        protected void start(ServerLevel level, Villager villager, long time) {
            level.getEntitiesOfClass(Player.class, villager.getBoundingBox().inflate(8), Player::isAlive).stream()
                    .min(Comparator.comparingDouble(villager::distanceToSqr))
                    .ifPresent(p -> villager.getBrain().setMemoryWithExpiry(MemoryModuleType.LOOK_TARGET, p, 40 + villager.getRandom().nextInt(40)));
        }
    }

    /** Turns the head and body towards LOOK_TARGET. */
    static final class LookAtTargetSink extends Behavior<Villager> {
        LookAtTargetSink() {
            super(Map.of(MemoryModuleType.LOOK_TARGET, PRESENT), 100);
        }

        @Override
        protected void start(ServerLevel level, Villager villager, long time) {
            tick(level, villager, time);
        }

        @Override
        protected boolean canStillUse(ServerLevel level, Villager villager, long time) {
            return villager.getBrain().getMemory(MemoryModuleType.LOOK_TARGET).filter(e -> e.isAlive() && e.distanceToSqr(villager) < 100).isPresent();
        }

        @Override
        protected void tick(ServerLevel level, Villager villager, long time) {
            villager.getBrain().getMemory(MemoryModuleType.LOOK_TARGET).ifPresent(target -> {
                // Sets yaw straight at the target with no pitch, while Minecraft turns gradually
                // through the look control.
                float yaw = (float) (Math.atan2(target.getZ() - villager.getZ(), target.getX() - villager.getX()) * 180 / Math.PI) - 90;
                villager.setYHeadRot(yaw);
                if (villager.getNavigation().isDone()) villager.setYBodyRot(yaw);
            });
        }
    }

    /** Sometimes walks to a random standable spot within 10 blocks. */
    static final class RandomStroll extends Behavior<Villager> {
        RandomStroll() {
            super(Map.of(MemoryModuleType.WALK_TARGET, ABSENT), 1);
        }

        @Override
        protected boolean checkExtraStartConditions(ServerLevel level, Villager villager) {
            return villager.onGround() && !villager.isSleeping() && villager.getRandom().nextInt(80) == 0;
        }

        @Override
        protected void start(ServerLevel level, Villager villager, long time) {
            BlockPos from = villager.blockPosition();
            for (int tries = 0; tries < 10; tries++) {
                // Searches 3 blocks up or down, while Minecraft's land stroll spans 7 blocks
                // vertically.
                BlockPos feet = standable(level, from.offset(villager.getRandom().nextInt(21) - 10, 0, villager.getRandom().nextInt(21) - 10));
                if (feet != null) {
                    villager.getBrain().setMemory(MemoryModuleType.WALK_TARGET, new WalkTarget(feet, 0.5F, 0));
                    return;
                }
            }
        }
    }

    /** At rest time, walks back to the home bed. */
    static final class WalkHome extends Behavior<Villager> {
        WalkHome() {
            super(Map.of(MemoryModuleType.HOME, PRESENT, MemoryModuleType.WALK_TARGET, ABSENT), 1);
        }

        @Override
        protected boolean checkExtraStartConditions(ServerLevel level, Villager villager) {
            GlobalPos home = villager.getBrain().getMemory(MemoryModuleType.HOME).orElseThrow();
            return !villager.isSleeping() && home.dimension().equals(level.dimension())
                    && !home.pos().closerToCenterThan(villager.position(), 1.5) && home.pos().closerToCenterThan(villager.position(), 100);
        }

        @Override
        protected void start(ServerLevel level, Villager villager, long time) {
            BlockPos bed = villager.getBrain().getMemory(MemoryModuleType.HOME).orElseThrow().pos();
            villager.getBrain().setMemory(MemoryModuleType.WALK_TARGET, new WalkTarget(bed, 0.5F, 1));
        }
    }

    /** Lies down in the home bed once next to it. */
    static final class SleepInBed extends Behavior<Villager> {
        SleepInBed() {
            super(Map.of(MemoryModuleType.HOME, PRESENT, MemoryModuleType.LAST_WOKEN, MemoryStatus.REGISTERED), 24000);
        }

        @Override
        protected boolean checkExtraStartConditions(ServerLevel level, Villager villager) {
            GlobalPos home = villager.getBrain().getMemory(MemoryModuleType.HOME).orElseThrow();
            // LAST_WOKEN is never read, while Minecraft's SleepInBed will not start within 100
            // ticks of waking.
            if (villager.isSleeping() || villager.isPassenger() || !home.dimension().equals(level.dimension())) return false;
            BlockState state = level.getBlockState(home.pos());
            return home.pos().closerToCenterThan(villager.position(), 2) && state.is(BlockTags.BEDS)
                    && !state.getValue(BedBlock.OCCUPIED);
        }

        @Override
        protected void start(ServerLevel level, Villager villager, long time) {
            villager.getNavigation().stop();
            villager.startSleeping(villager.getBrain().getMemory(MemoryModuleType.HOME).orElseThrow().pos());
            villager.getBrain().setMemory(MemoryModuleType.LAST_SLEPT, time);
        }

        @Override
        protected boolean canStillUse(ServerLevel level, Villager villager, long time) {
            return villager.isSleeping() && villager.getBrain().isActive(Activity.REST) && villager.getBrain().hasMemoryValue(MemoryModuleType.HOME)
                    && level.getBlockState(villager.getSleepingPos().orElseThrow()).is(BlockTags.BEDS);
        }

        @Override
        protected void stop(ServerLevel level, Villager villager, long time) {
            if (villager.isSleeping()) {
                villager.stopSleeping();
                villager.getBrain().setMemory(MemoryModuleType.LAST_WOKEN, time);
            }
        }
    }

    /** Runs 8 blocks away from the nearest threat. */
    static final class Flee extends Behavior<Villager> {
        Flee() {
            super(Map.of(MemoryModuleType.WALK_TARGET, ABSENT), 1);
        }

        @Override
        protected void start(ServerLevel level, Villager villager, long time) {
            Brain<Villager> brain = villager.getBrain();
            brain.getMemory(MemoryModuleType.NEAREST_HOSTILE).or(() -> brain.getMemory(MemoryModuleType.HURT_BY_ENTITY)).ifPresent(threat -> {
                Vec3 away = villager.position().subtract(threat.position()).normalize();
                if (away == Vec3.ZERO) away = new Vec3(1, 0, 0);
                // Aims at one point straight away from the threat, while Minecraft picks a random
                // spot away from it.
                BlockPos feet = standable(level, BlockPos.containing(villager.position().add(away.scale(8))));
                if (feet != null) brain.setMemory(MemoryModuleType.WALK_TARGET, new WalkTarget(feet, 0.6F, 0));
            });
        }
    }
}
