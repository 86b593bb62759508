/*
 * Resolves a one-entry routine whose appointment offers a dry and a wet place against weather
 * snapshots of a level, checking that rain and thunder both send the villager to the wet place. It
 * also checks which weather and day-phase names a snapshot matches.
 */
package dev.welratro.villagers.domain.library;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.welratro.base.domain.MovementProfile;
import dev.welratro.base.domain.Region;
import dev.welratro.base.domain.Vertex;
import dev.welratro.base.server.ConditionProviders;
import dev.welratro.villagers.domain.BehaviorSettings;
import dev.welratro.villagers.domain.Location;
import dev.welratro.villagers.domain.VillagerConfig;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

class RoutineResolverTest {
    /**
     * Each place is a 4 by 4 square starting at x, so Market at x 0 and Hall at x 10 do not
     * overlap.
     */
    private static Location place(UUID id, String name, double x) {
        return new Location(id, name, "minecraft:overworld", new Region(List.of(new Vertex(x, 0), new Vertex(x + 4, 0),
                new Vertex(x + 4, 4), new Vertex(x, 4)), 64, 67), 0F);
    }

    @Test
    void weatherPlanPicksTheDryOrTheWetPlace() {
        UUID villager = UUID.randomUUID(), market = UUID.randomUUID(), hall = UUID.randomUUID();
        var config = new VillagerConfig(villager, UUID.randomUUID(), Set.of(), 0, true,
                Map.of(market, place(market, "Market", 0), hall, place(hall, "Hall", 10)),
                BehaviorSettings.vanilla(), MovementProfile.vanilla(), null);
        // The asserts below require clear weather to resolve to the first option and rain or
        // thunder to the second.
        var plan = new SimpleAppointment(new Routine.Option(DestinationRef.personal(market), 1, null, Set.of()),
                new Routine.Option(DestinationRef.personal(hall), 1, null, Set.of()), true);
        // The routine has a single entry carrying the plan's options, and the assignment fills
        // only the routine slot.
        var routine = new Routine(UUID.randomUUID(), "Market day", List.of(new Routine.Entry(UUID.randomUUID(), 480, plan.options())));
        var library = VillageLibrary.empty().withAssignment(villager, new RoutineAssignment(null, null, routine, null, null, null));
        var level = new ServerLevel(null, Level.OVERWORLD, Path.of("unused"));
        // At day time 6,000, before any weather is set, the dry option, Market, is chosen.
        level.setDayTime(6_000);
        assertEquals("Market", RoutineResolver.resolve(config, library, ConditionProviders.snapshot(level)).location().name());
        // Raining without thunder; the snapshot taken next is kept and checked again after thunder
        // starts.
        level.setWeatherParameters(0, 6_000, true, false);
        var rain = ConditionProviders.snapshot(level);
        assertEquals("Hall", RoutineResolver.resolve(config, library, rain).location().name());
        level.setWeatherParameters(0, 6_000, true, true);
        assertEquals("Hall", RoutineResolver.resolve(config, library, ConditionProviders.snapshot(level)).location().name());
        // A snapshot keeps the weather it saw, and it is either day or night.
        assertTrue(rain.matches("rain") && !rain.matches("thunder") && !rain.matches("clear") && rain.matches("day") && !rain.matches("night"));
        // At day time 13,000 a fresh snapshot matches night.
        level.setDayTime(13_000);
        assertTrue(ConditionProviders.snapshot(level).matches("night"));
    }
}
