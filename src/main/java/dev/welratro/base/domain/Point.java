package dev.welratro.base.domain;

/** A world position in blocks, such as an entity's feet or a waypoint. */
public record Point(double x, double y, double z) {
    public Point {
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) throw new IllegalArgumentException("Coordinates must be finite numbers.");
    }

    public double distanceSquared(Point other) {
        double dx = x - other.x, dy = y - other.y, dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }
}
