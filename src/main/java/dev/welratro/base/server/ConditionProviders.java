package dev.welratro.base.server;

import dev.welratro.base.domain.ConditionContext;
import dev.welratro.base.domain.GameClock;

import net.minecraft.server.level.ServerLevel;

import java.util.HashSet;
import java.util.Set;

/** Built-in appointment conditions read from a level. */
public final class ConditionProviders {
    private ConditionProviders() {}

    private record Snapshot(long clockTime, Set<String> conditions) implements ConditionContext {
        @Override
        public boolean matches(String condition) { return conditions.contains(condition); }
    }

    /**
     * What holds now: exactly one of "clear", "rain" and "thunder", and "day" from 06:00 to 17:59
     * or else "night". Later changes to the level do not alter the snapshot.
     */
    public static ConditionContext snapshot(ServerLevel level) {
        long clock = level.getOverworldClockTime();
        Set<String> conditions = new HashSet<>();
        conditions.add(level.isThundering() ? "thunder" : level.isRaining() ? "rain" : "clear");
        int minute = GameClock.minuteOfDay(clock);
        conditions.add(minute >= 360 && minute < 1_080 ? "day" : "night");
        return new Snapshot(clock, Set.copyOf(conditions));
    }
}
