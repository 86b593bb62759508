package dev.welratro.base.domain;

import java.util.List;
import java.util.UUID;

/** A place a villager can be sent to: its area, the waypoints on the way and its floor rules. */
public interface RouteDestination {
    UUID id();

    /** Dimension id such as "minecraft:overworld". */
    String dimension();

    Region region();

    List<Point> waypoints();

    MovementProfile route();
}
