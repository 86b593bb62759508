/*
 * Checks which slot, place and activity the default planner picks at given clock ticks, and the
 * next-appointment line of the status text. Both use a two-slot routine: Home with STAY from 20:00
 * and Work with WANDER from 08:00.
 */
package dev.welratro.villagers.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.welratro.base.domain.MovementProfile;
import dev.welratro.base.domain.Region;
import dev.welratro.base.domain.ScheduleEntry;
import dev.welratro.base.domain.Vertex;
import dev.welratro.villagers.domain.ActivityIntent;
import dev.welratro.villagers.domain.ActivityType;
import dev.welratro.villagers.domain.BehaviorSettings;
import dev.welratro.villagers.domain.Location;
import dev.welratro.villagers.domain.VillagerConfig;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class DefaultBehaviorPlannerTest {
    /**
     * Set once per class load, so every config built here shares the same two place ids.
     */
    private static final UUID HOME = UUID.randomUUID(), WORK = UUID.randomUUID();

    /** Tick on which a minute of a day starts; day 0 begins at clock -6000. */
    static long clock(long day, int minute) { return day * 24_000L - 6_000L + (minute * 50L + 2) / 3; }

    /**
     * A 4 by 4 square from x to x + 4 and z 0 to 4, from height 64 to 67. Home at 0 and Work at 10
     * do not overlap.
     */
    static Location place(UUID id, String name, double x) {
        return new Location(id, name, "minecraft:overworld", new Region(List.of(new Vertex(x, 0), new Vertex(x + 4, 0),
                new Vertex(x + 4, 4), new Vertex(x, 4)), 64, 67), 0F);
    }

    private static VillagerConfig config(long revision) {
        // The entries are given out of time order, 20:00 before 08:00.
        var schedule = List.of(new ScheduleEntry<>(UUID.randomUUID(), 1_200, HOME, ActivityType.STAY),
                new ScheduleEntry<>(UUID.randomUUID(), 480, WORK, ActivityType.WANDER));
        return new VillagerConfig(UUID.randomUUID(), UUID.randomUUID(), Set.of(), revision, true,
                Map.of(HOME, place(HOME, "Home", 0), WORK, place(WORK, "Work", 10)),
                new BehaviorSettings(HOME, schedule, null), MovementProfile.vanilla(), null);
    }

    private static ActivityIntent at(VillagerConfig config, long clock) {
        // Each call uses a new planner and an empty PlannerState, so equal execution ids across
        // calls are not carried in state kept between them. An empty result fails the test.
        return new DefaultBehaviorPlanner().resolve(config, new PlannerState(), clock, 0L).orElseThrow();
    }

    @Test
    void scheduleResolvesThePlaceOfTheSlotAndWrapsPastMidnight() {
        VillagerConfig config = config(3);
        // clock(0, 720) is -6000 + 36002 / 3 = 6000, which lies inside the 08:00 to 20:00 Work
        // slot.
        assertEquals("Work", at(config, clock(0, 720)).label());
        assertEquals(ActivityType.STAY, at(config, clock(0, 1_300)).activity());
        // 07:59 on day 1 is still the 20:00 slot of day 0; 08:00 starts on its very first tick.
        ActivityIntent evening = at(config, clock(0, 1_300)), night = at(config, clock(1, 480) - 1);
        // clock(1, 480) is 24000 - 6000 + 8000 = 26000, so this checks tick 25999.
        assertEquals(HOME, night.locationId());
        assertEquals(evening.executionId(), night.executionId());
        assertEquals(WORK, at(config, clock(1, 480)).locationId());
        assertNotEquals(evening.executionId(), at(config, clock(1, 1_300)).executionId());
        // Same clock, but revision 4 instead of 3: the execution id must differ.
        assertNotEquals(evening.executionId(), at(config(4), clock(0, 1_300)).executionId());
    }

    @Test
    void statusShowsTheNextAppointment() {
        VillagerConfig config = config(0);
        var status = new VillagerStatus("Staying in Home", RouteState.IDLE, -1, 0, 0, null, false);
        // clock(0, 1300) is 21:40, after the 20:00 slot starts, so the next entry wraps to 08:00
        // of the following day.
        String summary = StatusFormatter.summary(config, status, clock(0, 1_300));
        assertTrue(summary.contains("Next: Work at 08:00 (next day)\n"), summary);
        assertTrue(summary.contains("Minecraft time: 21:40"), summary);
        assertEquals("Home at 20:00", StatusFormatter.next(config, clock(1, 480)));
    }
}
