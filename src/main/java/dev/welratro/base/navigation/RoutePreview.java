package dev.welratro.base.navigation;

import dev.welratro.base.domain.Point;

import java.util.List;

/** A route as feet points from start to end, with how it came about. */
public record RoutePreview(RoutePreview.Status status, List<Point> points) {
    public enum Status {
        /** Nothing computed yet. */
        WAITING,
        /** A search is running; the points are the best partial route so far. */
        SEARCHING,
        /** The route reaches the target. */
        FOUND,
        /** The route being followed ends short of the target. */
        PARTIAL,
        ALREADY_THERE,
        NO_DESTINATION_FLOOR,
        NO_ROUTE
    }

    public RoutePreview {
        points = List.copyOf(points);
    }

    public static RoutePreview empty(Status status) {
        return new RoutePreview(status, List.of());
    }

    /** Whether the route reaches its target. */
    public boolean complete() {
        return status == Status.FOUND || status == Status.ALREADY_THERE;
    }
}
