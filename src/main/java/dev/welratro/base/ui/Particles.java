package dev.welratro.base.ui;

import dev.welratro.base.domain.Vertex;

import java.util.List;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerPlayer;

/** Dust particles sent to one player only, as dots, lines and rings. */
final class Particles {
    static final int RED = 0xFF3030;
    static final int GREEN = 0x30FF50;
    static final int YELLOW = 0xFFE030;
    static final int ORANGE = 0xFF9020;
    static final int BLUE = 0x40A0FF;
    static final int WHITE = 0xF0F0F0;

    private Particles() {}

    static void dot(ServerPlayer player, int rgb, float scale, double x, double y, double z) {
        player.level().sendParticles(player, new DustParticleOptions(rgb, scale), true, false,
                x, y, z, 1, 0, 0, 0, 0);
    }

    /** Dots from one end to the other, at most {@code spacing} apart, both ends included. */
    static void line(ServerPlayer player, int rgb, float scale, double x0, double y0, double z0,
            double x1, double y1, double z1, double spacing) {
        double length = Math.sqrt((x1 - x0) * (x1 - x0) + (y1 - y0) * (y1 - y0) + (z1 - z0) * (z1 - z0));
        int steps = Math.max(1, (int) Math.ceil(length / spacing));
        for (int i = 0; i <= steps; i++) {
            double f = (double) i / steps;
            dot(player, rgb, scale, x0 + (x1 - x0) * f, y0 + (y1 - y0) * f, z0 + (z1 - z0) * f);
        }
    }

    /** The boundary at height y; from three points on, the last point joins the first. */
    static void ring(ServerPlayer player, int rgb, List<Vertex> points, double y, double spacing) {
        int edges = points.size() > 2 ? points.size() : points.size() - 1;
        for (int i = 0; i < edges; i++) {
            Vertex a = points.get(i);
            Vertex b = points.get((i + 1) % points.size());
            line(player, rgb, 1.0F, a.x(), y, a.z(), b.x(), y, b.z(), spacing);
        }
    }

    /** Spacing that keeps about {@code budget} dots over this length, never closer than half a block. */
    static double spacing(double length, int budget) {
        return Math.max(0.5, length / budget);
    }

    static double perimeter(List<Vertex> points) {
        double length = 0;
        for (int i = 0; i < points.size(); i++) {
            Vertex a = points.get(i);
            Vertex b = points.get((i + 1) % points.size());
            length += Math.hypot(b.x() - a.x(), b.z() - a.z());
        }
        return length;
    }
}
