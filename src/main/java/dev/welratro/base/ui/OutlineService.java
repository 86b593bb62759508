package dev.welratro.base.ui;

import dev.welratro.base.domain.Region;
import dev.welratro.base.domain.RouteDestination;
import dev.welratro.base.domain.Vertex;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Red particle outlines of places, shown to one player and redrawn every {@value #INTERVAL} ticks
 * until removed, and the outline of a region being drawn.
 */
public final class OutlineService {
    private static final int INTERVAL = 10;
    private static final int BUDGET = 400;
    private final MinecraftServer server;
    private final Map<UUID, List<RouteDestination>> shown = new HashMap<>();
    private long ticks;

    public OutlineService(MinecraftServer server) {
        this.server = server;
    }

    /** Keeps outlining these places (those in the player's dimension) for the player; replaces what was shown. */
    public void show(ServerPlayer player, Collection<? extends RouteDestination> places) {
        shown.put(player.getUUID(), List.copyOf(places));
        draw(player, shown.get(player.getUUID()));
    }

    public void remove(UUID player) {
        shown.remove(player);
    }

    public void clear() {
        shown.clear();
    }

    /** Call every server tick: redraws the outlines and forgets players who left. */
    public void tick() {
        if (++ticks % INTERVAL != 0) return;
        shown.keySet().removeIf(id -> server.getPlayerList().getPlayer(id) == null);
        shown.forEach((id, places) -> draw(server.getPlayerList().getPlayer(id), places));
    }

    /** The selection's boundary at its outline height, its chosen point and rectangle corner, and its volume when asked. */
    public void drawDraft(ServerPlayer player, RegionSelection selection) {
        List<Vertex> points = List.copyOf(selection.vertices);
        double y = Double.isNaN(selection.outlineY) ? player.getY() : selection.outlineY;
        double spacing = Particles.spacing(Particles.perimeter(points), BUDGET);
        Particles.ring(player, Particles.ORANGE, points, y + 0.1, spacing);
        for (int i = 0; i < points.size(); i++) {
            boolean chosen = i == selection.pointIndex && (selection.tool == RegionSelection.Tool.INSERT
                    || selection.tool == RegionSelection.Tool.MOVE);
            Vertex point = points.get(i);
            Particles.line(player, chosen ? Particles.YELLOW : Particles.WHITE, 1.2F,
                    point.x(), y + 0.1, point.z(), point.x(), y + (chosen ? 2.0 : 1.0), point.z(), 0.3);
        }
        if (selection.rectangleStart != null) {
            double x = selection.rectangleStart.getX();
            double z = selection.rectangleStart.getZ();
            double top = selection.rectangleStart.getY() + 1.1;
            Particles.ring(player, Particles.GREEN, List.of(new Vertex(x, z), new Vertex(x + 1, z), new Vertex(x + 1, z + 1),
                    new Vertex(x, z + 1)), top, 0.25);
        }
        if (selection.showVolume && !Double.isNaN(selection.minY) && !Double.isNaN(selection.maxY)) {
            volume(player, Particles.BLUE, points, selection.minY, selection.maxY, spacing);
        }
    }

    private static void draw(ServerPlayer player, List<RouteDestination> places) {
        String dimension = player.level().dimension().identifier().toString();
        for (RouteDestination place : places) {
            if (!place.dimension().equals(dimension)) continue;
            Region region = place.region();
            volume(player, Particles.RED, region.vertices(), region.minY(), region.maxY(),
                    Particles.spacing(Particles.perimeter(region.vertices()), BUDGET));
        }
    }

    /** Rings at the floor and the top, joined by posts at the corners. */
    private static void volume(ServerPlayer player, int rgb, List<Vertex> points, double minY, double maxY, double spacing) {
        Particles.ring(player, rgb, points, minY + 0.1, spacing);
        Particles.ring(player, rgb, points, maxY, spacing);
        for (Vertex point : points) Particles.line(player, rgb, 1.0F, point.x(), minY + 0.1, point.z(), point.x(), maxY, point.z(), 1.0);
    }
}
