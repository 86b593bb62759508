// Stand-in for Minecraft's Brain: memories (with expiry), activities by schedule, and the behaviours they run.
package net.minecraft.world.entity.ai;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.entity.ai.behavior.BehaviorControl;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.schedule.Activity;

/**
 * Holds an entity's memories with expiry ticks, the behaviours each activity runs, and a day
 * schedule that picks the active activity. Each tick drops expired memories, starts stopped
 * behaviours of active activities, then ticks the running ones. Unlike Minecraft, any memory type
 * can be set here, even one the brain was not built with. Only home and the last slept and woken
 * times are saved, and activities have no entry conditions.
 */
public class Brain<E extends LivingEntity> {
    private static final List<MemoryModuleType<?>> SAVED = List.of(MemoryModuleType.HOME, MemoryModuleType.LAST_SLEPT, MemoryModuleType.LAST_WOKEN);
    private final Map<MemoryModuleType<?>, Memory> memories = new HashMap<>();
    private final Map<Activity, List<BehaviorControl<? super E>>> behaviours = new LinkedHashMap<>();
    private final Set<Activity> activeActivities = new HashSet<>(Set.of(Activity.CORE, Activity.IDLE));
    private final TreeMap<Integer, Activity> schedule = new TreeMap<>();
    private long gameTime;

    private record Memory(Object value, long expiresAt) {
    }

    @SuppressWarnings("unchecked")
    public <U> Optional<U> getMemory(MemoryModuleType<U> type) {
        Memory memory = memories.get(type);
        return memory == null ? Optional.empty() : Optional.of((U) memory.value());
    }

    public boolean hasMemoryValue(MemoryModuleType<?> type) {
        return memories.containsKey(type);
    }

    /** Sets a memory; null erases it. */
    public <U> void setMemory(MemoryModuleType<U> type, U value) {
        setMemoryWithExpiry(type, value, Long.MAX_VALUE - gameTime);
    }

    public <U> void setMemoryWithExpiry(MemoryModuleType<U> type, U value, long ticks) {
        if (value == null) memories.remove(type);
        else memories.put(type, new Memory(value, gameTime + ticks));
    }

    public <U> void eraseMemory(MemoryModuleType<U> type) {
        memories.remove(type);
    }

    public boolean isActive(Activity activity) {
        return activeActivities.contains(activity);
    }

    /** Adds behaviours that run while the activity is active. */
    public void addActivity(Activity activity, List<? extends BehaviorControl<? super E>> list) {
        behaviours.computeIfAbsent(activity, a -> new ArrayList<>()).addAll(list);
    }

    /** Switches to an activity that has behaviours; CORE stays active. */
    public void setActiveActivityIfPossible(Activity activity) {
        if (!behaviours.containsKey(activity) || isActive(activity)) return;
        activeActivities.clear();
        activeActivities.add(Activity.CORE);
        activeActivities.add(activity);
    }

    /** Sets the activity that starts at each time of day (ticks 0-23999). */
    public void setSchedule(Map<Integer, Activity> entries) {
        schedule.clear();
        schedule.putAll(entries);
    }

    public void updateActivityFromSchedule(long dayTime) {
        if (schedule.isEmpty()) return;
        var entry = schedule.floorEntry((int) Math.floorMod(dayTime, 24000L));
        setActiveActivityIfPossible((entry == null ? schedule.lastEntry() : entry).getValue());
    }

    public List<BehaviorControl<? super E>> getRunningBehaviors() {
        List<BehaviorControl<? super E>> running = new ArrayList<>();
        for (var list : behaviours.values())
            for (var b : list) if (b.getStatus() == Behavior.Status.RUNNING) running.add(b);
        return running;
    }

    /** Forgets expired memories, starts behaviours of active activities, and ticks running ones. */
    public void tick(ServerLevel level, E entity) {
        gameTime = level.getGameTime();
        memories.values().removeIf(m -> m.expiresAt() <= gameTime);
        for (var e : behaviours.entrySet()) {
            if (!isActive(e.getKey())) continue;
            for (var b : e.getValue()) if (b.getStatus() == Behavior.Status.STOPPED) b.tryStart(level, entity, gameTime);
        }
        for (var b : getRunningBehaviors()) b.tickOrStop(level, entity, gameTime);
    }

    /** Writes the memories that survive a restart (home and sleep times). */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        for (MemoryModuleType<?> type : SAVED) write(tag, type);
        return tag;
    }

    private <U> void write(CompoundTag tag, MemoryModuleType<U> type) {
        getMemory(type).flatMap(type::write).ifPresent(value -> tag.put(type.getName(), value));
    }

    public void load(CompoundTag tag) {
        for (MemoryModuleType<?> type : SAVED) read(tag, type);
    }

    private <U> void read(CompoundTag tag, MemoryModuleType<U> type) {
        if (tag.contains(type.getName())) type.read(tag.get(type.getName())).ifPresent(v -> setMemory(type, v));
    }
}
