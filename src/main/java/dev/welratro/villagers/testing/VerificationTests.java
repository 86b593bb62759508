/*
 * These game tests drive a live server. Each spawns a villager, builds 3x3 places relative to the
 * test structure, saves a config for it through the mod's repository, and then waits until the
 * villager stands inside the expected place. register hands the three tests to a registrar the
 * loader supplies. manage is the shared setup and inside the shared check.
 */
package dev.welratro.villagers.testing;

import dev.welratro.base.domain.Point;
import dev.welratro.base.domain.Region;
import dev.welratro.base.domain.ScheduleEntry;
import dev.welratro.base.domain.Vertex;
import dev.welratro.villagers.domain.ActivityType;
import dev.welratro.villagers.domain.BehaviorSettings;
import dev.welratro.villagers.domain.Location;
import dev.welratro.villagers.domain.VillagerConfig;
import dev.welratro.villagers.server.ServerContexts;
import dev.welratro.villagers.server.ServerServices;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.phys.Vec3;

/**
 * In-world checks of the mod's core, registered as game test functions when the system property
 * welratro_villagers.tests is "true".
 */
public final class VerificationTests {
    private VerificationTests() {}

    /** Hands each test's id and a supplier of its function to the loader's registry. */
    public static void register(BiConsumer<String, Supplier<Consumer<GameTestHelper>>> registrar) {
        // Each supplier returns a method reference, so the registrar can obtain the test function
        // whenever it needs it.
        registrar.accept("walks_to_default_place", () -> VerificationTests::walksToDefaultPlace);
        registrar.accept("schedule_past_midnight", () -> VerificationTests::schedulePastMidnight);
        registrar.accept("edited_villager_waits", () -> VerificationTests::editedVillagerWaits);
    }

    /** A villager given a default place walks into it. */
    private static void walksToDefaultPlace(GameTestHelper helper) {
        Villager villager = helper.spawn(EntityTypes.VILLAGER, BlockPos.ZERO);
        // absolutePos turns the structure-relative offset into world coordinates, so the place
        // lies 10 blocks along X from the villager's spawn block.
        Location garden = place("Garden", helper.absolutePos(new BlockPos(10, 0, 0)));
        // The schedule is empty, so the default place is the only destination the villager has.
        manage(helper, villager, List.of(garden), new BehaviorSettings(garden.id(), List.of(), null));
        // The test fails if the villager is not inside within 600 ticks.
        helper.runUntil(() -> inside(villager, garden), 600, "The villager did not walk into its default place");
    }

    /** At 01:00 yesterday's 22:00 appointment still runs, not today's 06:00 one. */
    private static void schedulePastMidnight(GameTestHelper helper) {
        // Clock 19000 is 01:00 (clock 0 is 06:00).
        helper.getLevel().setDayTime(19_000L);
        Villager villager = helper.spawn(EntityTypes.VILLAGER, BlockPos.ZERO);
        Location work = place("Work", helper.absolutePos(new BlockPos(10, 0, 0)));
        Location home = place("Home", helper.absolutePos(new BlockPos(-10, 0, 0)));
        // The times are minutes of the day: 6 * 60 = 360 is 06:00 and 22 * 60 = 1320 is 22:00. At
        // 01:00 (minute 60) neither has come yet today, so the latest one is yesterday's 22:00.
        List<ScheduleEntry<ActivityType>> schedule = List.of(
                new ScheduleEntry<>(UUID.randomUUID(), 6 * 60, work.id(), ActivityType.WANDER),
                new ScheduleEntry<>(UUID.randomUUID(), 22 * 60, home.id(), ActivityType.WANDER));
        // No default place is given, so only the schedule can send the villager to Home.
        manage(helper, villager, List.of(work, home), new BehaviorSettings(null, schedule, null));
        helper.runUntil(() -> inside(villager, home), 600, "At 01:00 the villager did not go to its 22:00 place");
    }

    /** A villager held by an editor stays put, then walks on once the hold runs out. */
    private static void editedVillagerWaits(GameTestHelper helper) {
        Villager villager = helper.spawn(EntityTypes.VILLAGER, BlockPos.ZERO);
        Location garden = place("Garden", helper.absolutePos(new BlockPos(10, 0, 0)));
        ServerServices services = manage(helper, villager, List.of(garden), new BehaviorSettings(garden.id(), List.of(), null));
        services.villagers().holdForEditor(UUID.randomUUID(), villager.getUUID());
        Vec3 start = villager.position();
        // During the hold the villager must stay within 0.1 blocks of its start, since 0.01 bounds
        // the squared distance.
        helper.runTicks(60);
        helper.assertTrue(villager.position().distanceToSqr(start) < 0.01, "The villager moved while an editor held it");
        // No test code releases the hold, so reaching the garden within 600 ticks shows that the
        // hold ended by itself.
        helper.runUntil(() -> inside(villager, garden), 600, "The villager did not walk on after the hold ran out");
    }

    /** A 3x3 place centred on the block, for feet at its height. */
    private static Location place(String name, BlockPos center) {
        int x = center.getX(), z = center.getZ();
        // Corners at x-1 and x+2 cover the blocks x-1, x and x+1 whole. For a centre x of 10 the
        // region spans 9 to 12. The heights run from the block's Y to two above it.
        Region region = new Region(List.of(new Vertex(x - 1, z - 1), new Vertex(x + 2, z - 1), new Vertex(x + 2, z + 2),
                new Vertex(x - 1, z + 2)), center.getY(), center.getY() + 2);
        return new Location(UUID.randomUUID(), name, "minecraft:overworld", region, 0.0F);
    }

    private static ServerServices manage(GameTestHelper helper, Villager villager, List<Location> places, BehaviorSettings behavior) {
        ServerServices services = ServerContexts.get(helper.getLevel().getServer());
        // Without services the test fails here, with a message, instead of in a later null
        // dereference.
        helper.assertTrue(services != null, "The mod's services did not start with the server");
        Map<UUID, Location> locations = new LinkedHashMap<>();
        places.forEach(place -> locations.put(place.id(), place));
        // The LinkedHashMap keeps the places in the given order. The config starts unconfigured
        // for this villager with a fresh random second id, then gets the places and the behaviour.
        VillagerConfig config = VillagerConfig.unconfigured(villager.getUUID(), UUID.randomUUID())
                .withLocations(locations).withBehavior(behavior);
        services.repository().save(config, -1L);
        return services;
    }

    private static boolean inside(Villager villager, Location place) {
        // The villager's feet position is tested against the region, with both extra arguments
        // zero.
        return place.region().contains(new Point(villager.getX(), villager.getY(), villager.getZ()), 0.0, 0.0);
    }
}
