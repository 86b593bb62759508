package dev.welratro.base.domain;

import java.util.List;

/**
 * A vertical prism: a closed horizontal polygon (vertices in ring order, in block coordinates)
 * from minY, the lowest feet height, up to maxY, two blocks above the highest feet height.
 */
public record Region(List<Vertex> vertices, double minY, double maxY) {
    private static final double EPSILON = 1.0E-6;

    public Region {
        if (vertices == null || vertices.size() < 3) throw new IllegalArgumentException("Click at least three boundary points.");
        vertices = List.copyOf(vertices);
        if (!Double.isFinite(minY) || !Double.isFinite(maxY)) throw new IllegalArgumentException("Coordinates must be finite numbers.");
        if (maxY <= minY) throw new IllegalArgumentException("The top must be above the lowest floor.");
        int n = vertices.size();
        for (int i = 0; i < n; i++) {
            Vertex a = vertices.get(i), b = vertices.get((i + 1) % n);
            if (Math.abs(a.x() - b.x()) < EPSILON && Math.abs(a.z() - b.z()) < EPSILON)
                throw new IllegalArgumentException("Two neighbouring boundary points are on the same spot.");
            // Edges that share a corner are skipped; any other contact means the boundary crosses itself.
            for (int j = i + 2; j < n; j++) {
                if (i == 0 && j == n - 1) continue;
                if (touch(a, b, vertices.get(j), vertices.get((j + 1) % n)))
                    throw new IllegalArgumentException("The boundary must not cross itself.");
            }
        }
        if (Math.abs(area(vertices)) < EPSILON) throw new IllegalArgumentException("The boundary points must not all lie on one line.");
    }

    /**
     * Whether a body of the given width and height standing at feet fits: the width×width square
     * around it lies inside the boundary and it stands between minY and maxY.
     */
    public boolean contains(Point feet, double width, double height) {
        double half = width / 2.0;
        return feet.y() >= minY - 1.0E-4 && feet.y() + height <= maxY + 1.0E-4
            && covers(feet.x() - half, feet.z() - half, feet.x() + half, feet.z() + half);
    }

    /** Whether the whole rectangle from (minX, minZ) to (maxX, maxZ) lies inside the boundary. */
    public boolean covers(double minX, double minZ, double maxX, double maxZ) {
        // No boundary edge may pass through the rectangle's inside; then it is wholly in or out,
        // which its centre decides.
        double x0 = minX + EPSILON, z0 = minZ + EPSILON, x1 = maxX - EPSILON, z1 = maxZ - EPSILON;
        if (x0 <= x1 && z0 <= z1) {
            int n = vertices.size();
            for (int i = 0; i < n; i++) if (crosses(vertices.get(i), vertices.get((i + 1) % n), x0, z0, x1, z1)) return false;
        }
        return inside((minX + maxX) / 2.0, (minZ + maxZ) / 2.0);
    }

    /** Exactly one block column: the 1×1 square on whole block coordinates. */
    public boolean isSingleBlock() {
        double minX = Double.MAX_VALUE, minZ = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        for (Vertex v : vertices) {
            minX = Math.min(minX, v.x()); minZ = Math.min(minZ, v.z()); maxX = Math.max(maxX, v.x()); maxZ = Math.max(maxZ, v.z());
        }
        return Math.abs(maxX - minX - 1) < EPSILON && Math.abs(maxZ - minZ - 1) < EPSILON && Math.abs(Math.abs(area(vertices)) - 1) < EPSILON
            && Math.abs(minX - Math.rint(minX)) < EPSILON && Math.abs(minZ - Math.rint(minZ)) < EPSILON;
    }

    /** The centroid of the boundary at height minY; a single block's centre is x+0.5, z+0.5. */
    public Point center() {
        double sum = 0, cx = 0, cz = 0; int n = vertices.size();
        for (int i = 0; i < n; i++) {
            Vertex a = vertices.get(i), b = vertices.get((i + 1) % n);
            double cross = a.x() * b.z() - b.x() * a.z();
            sum += cross; cx += (a.x() + b.x()) * cross; cz += (a.z() + b.z()) * cross;
        }
        return new Point(cx / (3 * sum), minY, cz / (3 * sum));
    }

    /** Signed shoelace area. */
    private static double area(List<Vertex> ring) {
        double sum = 0; int n = ring.size();
        for (int i = 0; i < n; i++) {
            Vertex a = ring.get(i), b = ring.get((i + 1) % n);
            sum += a.x() * b.z() - b.x() * a.z();
        }
        return sum / 2.0;
    }

    /** Even-odd test of a point that is not on the boundary. */
    private boolean inside(double x, double z) {
        boolean in = false; int n = vertices.size();
        for (int i = 0, j = n - 1; i < n; j = i++) {
            Vertex a = vertices.get(i), b = vertices.get(j);
            if ((a.z() > z) != (b.z() > z) && x < (b.x() - a.x()) * (z - a.z()) / (b.z() - a.z()) + a.x()) in = !in;
        }
        return in;
    }

    /** Whether segment a-b reaches the closed rectangle [x0,x1]×[z0,z1] (Liang–Barsky clipping). */
    private static boolean crosses(Vertex a, Vertex b, double x0, double z0, double x1, double z1) {
        double dx = b.x() - a.x(), dz = b.z() - a.z(), from = 0, to = 1;
        double[] p = {-dx, dx, -dz, dz}, q = {a.x() - x0, x1 - a.x(), a.z() - z0, z1 - a.z()};
        for (int k = 0; k < 4; k++) {
            if (p[k] == 0) { if (q[k] < 0) return false; continue; }
            double t = q[k] / p[k];
            if (p[k] < 0) from = Math.max(from, t); else to = Math.min(to, t);
            if (from > to) return false;
        }
        return true;
    }

    /** Whether two segments meet, touching included. */
    private static boolean touch(Vertex a, Vertex b, Vertex c, Vertex d) {
        double d1 = side(c, d, a), d2 = side(c, d, b), d3 = side(a, b, c), d4 = side(a, b, d);
        if (((d1 > EPSILON && d2 < -EPSILON) || (d1 < -EPSILON && d2 > EPSILON))
            && ((d3 > EPSILON && d4 < -EPSILON) || (d3 < -EPSILON && d4 > EPSILON))) return true;
        return Math.abs(d1) <= EPSILON && between(c, d, a) || Math.abs(d2) <= EPSILON && between(c, d, b)
            || Math.abs(d3) <= EPSILON && between(a, b, c) || Math.abs(d4) <= EPSILON && between(a, b, d);
    }

    private static double side(Vertex a, Vertex b, Vertex p) {
        return (b.x() - a.x()) * (p.z() - a.z()) - (b.z() - a.z()) * (p.x() - a.x());
    }

    private static boolean between(Vertex a, Vertex b, Vertex p) {
        return Math.min(a.x(), b.x()) - EPSILON <= p.x() && p.x() <= Math.max(a.x(), b.x()) + EPSILON
            && Math.min(a.z(), b.z()) - EPSILON <= p.z() && p.z() <= Math.max(a.z(), b.z()) + EPSILON;
    }
}
