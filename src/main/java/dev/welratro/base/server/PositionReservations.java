package dev.welratro.base.server;

import dev.welratro.base.domain.Point;
import dev.welratro.base.domain.RouteDestination;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps one villager at a time on each single-block destination. Holders renew their hold by
 * acquiring again; a hold left unrenewed for STALE_TICKS no longer blocks others.
 */
public final class PositionReservations {
    private static final long STALE_TICKS = 600L;

    private record Spot(String dimension, long x, long y, long z) {}
    private record Hold(UUID villager, long renewed) {}

    private final Map<Spot, Hold> holds = new HashMap<>();
    private final Map<UUID, Spot> spots = new HashMap<>();

    /**
     * Takes or renews the villager's hold on the destination's block, giving up any other it held.
     * False while another villager's hold is fresh.
     */
    public boolean acquire(RouteDestination destination, UUID villager, long now) {
        if (!destination.region().isSingleBlock()) throw new IllegalArgumentException("Only a single-block place can be reserved.");
        Point centre = destination.region().center();
        Spot spot = new Spot(destination.dimension(), (long) Math.floor(centre.x()), (long) Math.floor(centre.y()), (long) Math.floor(centre.z()));
        Hold hold = holds.get(spot);
        if (hold != null && !hold.villager().equals(villager)) {
            if (now - hold.renewed() <= STALE_TICKS) return false;
            spots.remove(hold.villager(), spot);
        }
        Spot previous = spots.put(villager, spot);
        if (previous != null && !previous.equals(spot)) release(previous, villager);
        holds.put(spot, new Hold(villager, now));
        return true;
    }

    /** Gives up the villager's hold, if it still has one. */
    public void release(UUID villager) {
        Spot spot = spots.remove(villager);
        if (spot != null) release(spot, villager);
    }

    private void release(Spot spot, UUID villager) {
        holds.computeIfPresent(spot, (key, hold) -> hold.villager().equals(villager) ? null : hold);
    }
}
