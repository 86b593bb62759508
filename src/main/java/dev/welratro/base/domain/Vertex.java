package dev.welratro.base.domain;

/** One horizontal corner of a region's boundary, in block coordinates. */
public record Vertex(double x, double z) {
    public Vertex {
        if (!Double.isFinite(x) || !Double.isFinite(z)) throw new IllegalArgumentException("Coordinates must be finite numbers.");
    }
}
