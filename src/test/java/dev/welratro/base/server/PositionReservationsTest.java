/*
 * Checks that PositionReservations lets only one villager at a time hold a fixed single-block
 * spot, keyed by the block rather than the Location object. It also checks that a hold ends on
 * release, when its holder moves to another spot, or when it goes unrenewed.
 */
package dev.welratro.base.server;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.welratro.base.domain.Region;
import dev.welratro.base.domain.Vertex;
import dev.welratro.villagers.domain.Location;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class PositionReservationsTest {
    /**
     * Builds a 1×1 place on block x,z with floor 64, top 66 and a fresh id, so two calls for the
     * same block differ only in id and name.
     */
    private static Location spot(String name, int x, int z) {
        return new Location(UUID.randomUUID(), name, "minecraft:overworld", new Region(List.of(new Vertex(x, z),
                new Vertex(x + 1, z), new Vertex(x + 1, z + 1), new Vertex(x, z + 1)), 64, 66), 0F);
    }

    @Test
    void twoVillagersCannotHoldOneFixedSpot() {
        var reservations = new PositionReservations();
        UUID first = UUID.randomUUID(), second = UUID.randomUUID();
        Location bench = spot("Bench", 3, 7), sameBlock = spot("Second bench", 3, 7), well = spot("Well", 9, 9);
        assertTrue(reservations.acquire(bench, first, 0));
        assertFalse(reservations.acquire(bench, second, 10));
        // Another place on the same block is the same spot.
        assertFalse(reservations.acquire(sameBlock, second, 20));
        assertTrue(reservations.acquire(bench, first, 500));
        // Failing at 1,000 shows that the renewal at 500 reset the timer, since the hold from 0
        // alone would have lapsed by now.
        assertFalse(reservations.acquire(bench, second, 1_000));
        // Moving on to another spot frees the first one.
        assertTrue(reservations.acquire(well, first, 1_010));
        assertTrue(reservations.acquire(bench, second, 1_020));
        assertFalse(reservations.acquire(well, second, 1_030));
        reservations.release(first);
        assertTrue(reservations.acquire(well, second, 1_040));
        // A hold nobody renews for 30 seconds goes stale.
        assertFalse(reservations.acquire(well, first, 1_640));
        // At 1,640 the hold taken at 1,040 is 600 old and still blocks; at 1,641 it has lapsed.
        assertTrue(reservations.acquire(well, first, 1_641));
    }
}
