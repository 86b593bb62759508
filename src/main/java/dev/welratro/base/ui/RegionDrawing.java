package dev.welratro.base.ui;

import dev.welratro.base.domain.Vertex;

import java.util.List;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Draws a {@link RegionSelection} with world clicks and offers the boundary and floor dialogs. The
 * host owns the selections, builds and shows the dialogs and switches tools. Boundary points are
 * block centres; SINGLE and RECTANGLE cover whole blocks.
 */
public final class RegionDrawing {
    /** What the drawing needs from the editor that uses it. */
    public interface Host {
        /** The player's selection; throws when there is none. */
        RegionSelection selection(ServerPlayer player);

        DialogForm form(String title, String description);

        /** Opens the editor's main menu. */
        void menu(ServerPlayer player);

        /** Closes the dialog and lets the next world click use {@code tool}. */
        void arm(ServerPlayer player, RegionSelection.Tool tool);

        /** Whether the editor saves valid changes by itself. */
        boolean autosave();

        /** The floors were set by hand. */
        void heightsChanged(ServerPlayer player);

        void show(ServerPlayer player, DialogForm form);
    }

    private static final int MAX_POINTS = 256;
    private static final Pattern HEIGHT = Pattern.compile("[-+]?\\d{1,4}(\\.\\d{1,6})?");
    private final Host host;

    public RegionDrawing(Host host) {
        this.host = host;
    }

    /** Applies the selection's tool to the clicked block; sneaking or VIEW opens the menu. Bad clicks throw IllegalArgumentException. */
    public void click(ServerPlayer player, BlockHitResult hit) {
        RegionSelection selection = host.selection(player);
        if (player.isShiftKeyDown() || selection.tool == RegionSelection.Tool.VIEW) {
            host.menu(player);
            return;
        }
        BlockPos pos = hit.getBlockPos();
        // Feet height on the clicked block: the hit height on a top face (slabs, stairs), else its top.
        double floor = hit.getDirection() == Direction.UP ? hit.getLocation().y : pos.getY() + 1;
        Vertex centre = new Vertex(pos.getX() + 0.5, pos.getZ() + 0.5);
        List<Vertex> points = selection.vertices;
        switch (selection.tool) {
            case ADD -> {
                if (points.size() >= MAX_POINTS) throw new IllegalArgumentException("A boundary has at most " + MAX_POINTS + " points.");
                points.add(centre);
                selection.sample(floor);
            }
            case SINGLE -> {
                restart(selection, floor);
                blocks(selection, pos, pos);
            }
            case RECTANGLE -> {
                if (selection.rectangleStart == null) {
                    selection.rectangleStart = pos;
                    restart(selection, floor);
                } else {
                    blocks(selection, selection.rectangleStart, pos);
                    selection.rectangleStart = null;
                    selection.sample(floor);
                    // The rectangle is complete: back to the menu, where Done saves it.
                    host.menu(player);
                }
            }
            case PICK -> {
                if (points.isEmpty()) throw new IllegalArgumentException("Draw a boundary first.");
                int nearest = 0;
                for (int i = 1; i < points.size(); i++) {
                    if (distance(points.get(i), centre) < distance(points.get(nearest), centre)) nearest = i;
                }
                selection.pointIndex = nearest;
                point(player, nearest);
            }
            case INSERT -> {
                checkPoint(selection);
                if (points.size() >= MAX_POINTS) throw new IllegalArgumentException("A boundary has at most " + MAX_POINTS + " points.");
                points.add(++selection.pointIndex, centre);
                selection.sample(floor);
            }
            case MOVE -> {
                checkPoint(selection);
                points.set(selection.pointIndex, centre);
                selection.sample(floor);
                selection.tool = RegionSelection.Tool.PICK;
            }
            case LOWEST_FLOOR, HIGHEST_FLOOR -> {
                if (hit.getDirection() != Direction.UP) throw new IllegalArgumentException("Click the top of the floor block.");
                // A floor past the other one moves that one along, so the range stays ordered.
                if (selection.tool == RegionSelection.Tool.LOWEST_FLOOR) {
                    selection.lowestFloor = floor;
                    if (Double.isNaN(selection.highestFloor) || selection.highestFloor < floor) selection.highestFloor = floor;
                } else {
                    selection.highestFloor = floor;
                    if (Double.isNaN(selection.lowestFloor) || selection.lowestFloor > floor) selection.lowestFloor = floor;
                }
                host.heightsChanged(player);
                heights(player, null);
            }
        }
    }

    /** The boundary dialog: add, edit or remove points. */
    public void shape(ServerPlayer player) {
        RegionSelection selection = host.selection(player);
        DialogForm form = host.form("Boundary", selection.vertices.size() + " boundary points. Click floor blocks in "
                + "order around the area; the last point joins the first." + (host.autosave() ? " Valid shapes save automatically." : ""));
        form.button("Add points", t -> host.arm(player, RegionSelection.Tool.ADD));
        if (!selection.vertices.isEmpty()) {
            form.button("Edit a point", t -> host.arm(player, RegionSelection.Tool.PICK));
            form.button("Remove last point", t -> {
                List<Vertex> points = host.selection(player).vertices;
                if (!points.isEmpty()) points.removeLast();
                shape(player);
            });
            form.button("Start over", t -> {
                RegionSelection current = host.selection(player);
                current.vertices.clear();
                current.rectangleStart = null;
                current.sampledLowest = Double.NaN;
                current.sampledHighest = Double.NaN;
                host.arm(player, RegionSelection.Tool.ADD);
            });
        }
        form.button("Back", t -> host.menu(player));
        host.show(player, form);
    }

    /** The floor dialog: type the floors or click them in the world; {@code error} is shown when not null. */
    public void heights(ServerPlayer player, String error) {
        RegionSelection selection = host.selection(player);
        String lowest = text(selection.lowestFloor);
        String highest = text(selection.highestFloor);
        DialogForm form = host.form("Floors / stairs", "Villagers may walk on floors from the lowest to the highest and need "
                + RegionSelection.formatHeight(selection.bodyClearance()) + " blocks of headroom above them. "
                + selection.heightDescription() + "." + (host.autosave() ? " Changes save automatically." : ""));
        if (error != null) form.error(error);
        form.text("lowest", "Lowest floor Y", lowest, 12).text("highest", "Highest floor Y", highest, 12).onChange(t -> {
            double low = height(t, "lowest");
            double high = height(t, "highest");
            if (high < low) throw new IllegalArgumentException("The highest floor must not be below the lowest floor.");
            RegionSelection current = host.selection(player);
            current.lowestFloor = low;
            current.highestFloor = high;
            host.heightsChanged(player);
        });
        form.button("Click the lowest floor", t -> host.arm(player, RegionSelection.Tool.LOWEST_FLOOR));
        form.button("Click the highest floor", t -> host.arm(player, RegionSelection.Tool.HIGHEST_FLOOR));
        if (!Double.isNaN(selection.sampledLowest)) {
            form.button("Use the boundary's floors", t -> {
                host.selection(player).useSampledFloors();
                host.heightsChanged(player);
                heights(player, null);
            });
        }
        form.button("Back", t -> host.menu(player));
        host.show(player, form);
    }

    /** The dialog for the point PICK chose. */
    private void point(ServerPlayer player, int index) {
        DialogForm form = host.form("Point " + (index + 1), "Move this boundary point, add points after it or remove it.");
        form.button("Move this point", t -> host.arm(player, RegionSelection.Tool.MOVE));
        form.button("Insert points after it", t -> host.arm(player, RegionSelection.Tool.INSERT));
        form.button("Remove this point", t -> {
            List<Vertex> points = host.selection(player).vertices;
            if (index < points.size()) points.remove(index);
            shape(player);
        });
        form.button("Back", t -> shape(player));
        host.show(player, form);
    }

    private static void checkPoint(RegionSelection selection) {
        if (selection.pointIndex < 0 || selection.pointIndex >= selection.vertices.size()) {
            throw new IllegalArgumentException("Pick a boundary point first.");
        }
    }

    /** Starts a new shape: the sampled floors and the outline height begin at this floor. */
    private static void restart(RegionSelection selection, double floor) {
        selection.sampledLowest = Double.NaN;
        selection.sampledHighest = Double.NaN;
        selection.outlineY = floor;
        selection.sample(floor);
    }

    /** Replaces the boundary by the rectangle that covers both blocks whole. */
    private static void blocks(RegionSelection selection, BlockPos a, BlockPos b) {
        double x0 = Math.min(a.getX(), b.getX());
        double z0 = Math.min(a.getZ(), b.getZ());
        double x1 = Math.max(a.getX(), b.getX()) + 1;
        double z1 = Math.max(a.getZ(), b.getZ()) + 1;
        selection.vertices.clear();
        selection.vertices.addAll(List.of(new Vertex(x0, z0), new Vertex(x1, z0), new Vertex(x1, z1), new Vertex(x0, z1)));
    }

    private static double distance(Vertex a, Vertex b) {
        return Math.hypot(a.x() - b.x(), a.z() - b.z());
    }

    private static String text(double height) {
        return Double.isNaN(height) ? "" : RegionSelection.formatHeight(height);
    }

    private static double height(CompoundTag values, String key) {
        String text = DialogForm.string(values, key).trim();
        if (HEIGHT.matcher(text).matches() && Math.abs(Double.parseDouble(text)) <= 2048) return Double.parseDouble(text);
        throw new IllegalArgumentException("Enter a floor height such as 64 or 64.5, not '" + text + "'.");
    }
}
