package dev.welratro.base.ui;

import dev.welratro.base.domain.Point;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

/** Shows a route's waypoints to one player: the visiting order as a thin line, and a marker per point. */
public final class WaypointDisplay {
    private WaypointDisplay() {}

    /** The first point is green, the point being moved ({@code movingIndex}, -1 for none) yellow and taller, the others blue. */
    public static void draw(ServerPlayer player, List<Point> points, int movingIndex) {
        for (int i = 0; i + 1 < points.size(); i++) {
            Point a = points.get(i);
            Point b = points.get(i + 1);
            Particles.line(player, Particles.WHITE, 0.5F, a.x(), a.y() + 0.2, a.z(), b.x(), b.y() + 0.2, b.z(), 1.0);
        }
        for (int i = 0; i < points.size(); i++) {
            Point point = points.get(i);
            int rgb = i == movingIndex ? Particles.YELLOW : i == 0 ? Particles.GREEN : Particles.BLUE;
            double top = i == movingIndex ? 2.5 : 1.5;
            Particles.line(player, rgb, 1.2F, point.x(), point.y() + 0.2, point.z(), point.x(), point.y() + top, point.z(), 0.3);
        }
    }
}
