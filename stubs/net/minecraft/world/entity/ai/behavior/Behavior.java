// Stand-in for Minecraft's Behavior: a behaviour with memory entry conditions and a running time limit.
package net.minecraft.world.entity.ai.behavior;

import java.util.Map;
import java.util.Set;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;

public abstract class Behavior<E extends LivingEntity> implements BehaviorControl<E> {
    private final Map<MemoryModuleType<?>, MemoryStatus> entryCondition;
    private final int maxDuration;
    private Status status = Status.STOPPED;
    private long endTimestamp;

    protected Behavior(Map<MemoryModuleType<?>, MemoryStatus> entryCondition, int maxDuration) {
        this.entryCondition = Map.copyOf(entryCondition);
        this.maxDuration = maxDuration;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public Set<MemoryModuleType<?>> getRequiredMemories() {
        return entryCondition.keySet();
    }

    @Override
    public final boolean tryStart(ServerLevel level, E entity, long gameTime) {
        if (!hasRequiredMemories(entity) || !checkExtraStartConditions(level, entity)) return false;
        status = Status.RUNNING;
        // The end is always maxDuration ticks away, while Minecraft draws a random duration
        // between a minimum and a maximum.
        endTimestamp = gameTime + maxDuration;
        start(level, entity, gameTime);
        return true;
    }

    @Override
    public final void tickOrStop(ServerLevel level, E entity, long gameTime) {
        if (gameTime <= endTimestamp && canStillUse(level, entity, gameTime)) tick(level, entity, gameTime);
        else doStop(level, entity, gameTime);
    }

    @Override
    public final void doStop(ServerLevel level, E entity, long gameTime) {
        status = Status.STOPPED;
        stop(level, entity, gameTime);
    }

    private boolean hasRequiredMemories(E entity) {
        for (var entry : entryCondition.entrySet()) {
            boolean present = entity.getBrain().hasMemoryValue(entry.getKey());
            // A REGISTERED status always passes here, while Minecraft's brain check requires the
            // memory to be registered in the brain.
            if (entry.getValue() == MemoryStatus.VALUE_PRESENT && !present || entry.getValue() == MemoryStatus.VALUE_ABSENT && present)
                return false;
        }
        return true;
    }

    protected boolean checkExtraStartConditions(ServerLevel level, E entity) {
        return true;
    }

    protected abstract void start(ServerLevel level, E entity, long gameTime);

    /** Behaviours that finish in start keep the default: they stop on the next tick. */
    protected boolean canStillUse(ServerLevel level, E entity, long gameTime) {
        return false;
    }

    protected void tick(ServerLevel level, E entity, long gameTime) {
        // Only behaviours that keep running override this.
    }

    protected void stop(ServerLevel level, E entity, long gameTime) {
        // Only behaviours with something to undo override this.
    }

    public enum Status {
        STOPPED, RUNNING
    }
}
