/*
 * Draws a route preview for one player as dust particles. Red lines join the route's points,
 * lifted 0.2 above each point and spaced so the whole route gets about BUDGET dots. A vertical
 * marker stands at the last point. A one-point route has no segments, so only the marker shows.
 */
package dev.welratro.base.ui;

import dev.welratro.base.domain.Point;
import dev.welratro.base.navigation.RoutePreview;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

/** Shows a route preview to one player: red along the route, green at the target, yellow where an incomplete route ends. */
public final class RoutePreviewDisplay {
    /**
     * For example, a 600-block route gets dots 2 apart; a 60-block route would get 0.2, but
     * Particles.spacing raises that to 0.5.
     */
    private static final int BUDGET = 300;

    private RoutePreviewDisplay() {}

    public static void draw(ServerPlayer player, RoutePreview preview) {
        List<Point> points = preview.points();
        if (points.isEmpty()) return;
        double length = 0;
        for (int i = 0; i + 1 < points.size(); i++) length += Math.sqrt(points.get(i).distanceSquared(points.get(i + 1)));
        double spacing = Particles.spacing(length, BUDGET);
        for (int i = 0; i + 1 < points.size(); i++) {
            Point a = points.get(i);
            Point b = points.get(i + 1);
            Particles.line(player, Particles.RED, 0.8F, a.x(), a.y() + 0.2, a.z(), b.x(), b.y() + 0.2, b.z(), spacing);
        }
        Point end = points.getLast();
        Particles.line(player, preview.complete() ? Particles.GREEN : Particles.YELLOW, 1.5F,
                end.x(), end.y() + 0.2, end.z(), end.x(), end.y() + 2.2, end.z(), 0.3);
    }
}
