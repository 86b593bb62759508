package dev.welratro.base.ui;

import dev.welratro.base.domain.Region;
import dev.welratro.base.domain.Vertex;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

/**
 * A region being drawn in the world: boundary points, walking floors (feet heights) and the tool
 * the next world click uses. Heights are NaN until known. Subclasses add what they draw it for.
 */
public abstract class RegionSelection {
    /** What the next world click does. */
    public enum Tool { VIEW, ADD, SINGLE, RECTANGLE, PICK, INSERT, MOVE, LOWEST_FLOOR, HIGHEST_FLOOR }

    /** The boundary in ring order. */
    public final List<Vertex> vertices = new ArrayList<>();
    public double minY = Double.NaN;
    public double maxY = Double.NaN;
    /** The height the boundary is drawn at. */
    public double outlineY = Double.NaN;
    public double lowestFloor = Double.NaN;
    public double highestFloor = Double.NaN;
    /** The lowest and highest floor clicked while drawing the boundary. */
    public double sampledLowest = Double.NaN;
    public double sampledHighest = Double.NaN;
    public Tool tool = Tool.VIEW;
    /** The first corner block of a rectangle, or null before it is clicked. */
    public BlockPos rectangleStart;
    /** The boundary point PICK chose, which INSERT and MOVE act on. */
    public int pointIndex;
    /** Whether the outline also shows the walking volume from minY to maxY. */
    public boolean showVolume;
    private final double bodyClearance;

    /** {@code bodyClearance}: the headroom above the highest floor. */
    protected RegionSelection(double bodyClearance) {
        this.bodyClearance = bodyClearance;
    }

    /** The region as drawn; an incomplete drawing throws IllegalArgumentException with the reason. */
    public Region region() {
        if (vertices.size() < 3) throw new IllegalArgumentException("Click at least three boundary points.");
        if (Double.isNaN(minY) || Double.isNaN(maxY)) throw new IllegalArgumentException("Choose the walking floors.");
        return new Region(List.copyOf(vertices), minY, maxY);
    }

    public boolean hasHeight() {
        return !Double.isNaN(lowestFloor) && !Double.isNaN(highestFloor);
    }

    /** Takes the floors clicked while drawing, where there are any. */
    public void useSampledFloors() {
        if (Double.isNaN(sampledLowest)) return;
        lowestFloor = sampledLowest;
        highestFloor = sampledHighest;
    }

    /** Sets minY and maxY from the floors: minY is the lowest floor, maxY the headroom above the highest. */
    public void applyWalkingRange() {
        if (!hasHeight()) return;
        minY = lowestFloor;
        maxY = highestFloor + bodyClearance;
        outlineY = minY;
    }

    /** The floors for a menu line, such as "Floor Y 64" or "Floors Y 64 to 70". */
    public String heightDescription() {
        if (!hasHeight()) return "Floor not chosen yet";
        return lowestFloor == highestFloor ? "Floor Y " + formatHeight(lowestFloor)
                : "Floors Y " + formatHeight(lowestFloor) + " to " + formatHeight(highestFloor);
    }

    /** A compact height: "64", "64.5" or "64.06". */
    public static String formatHeight(double y) {
        return BigDecimal.valueOf(y).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    /** Records a clicked floor (feet height) in the sampled range. */
    void sample(double floor) {
        sampledLowest = Double.isNaN(sampledLowest) ? floor : Math.min(sampledLowest, floor);
        sampledHighest = Double.isNaN(sampledHighest) ? floor : Math.max(sampledHighest, floor);
        if (Double.isNaN(outlineY)) outlineY = floor;
    }

    double bodyClearance() {
        return bodyClearance;
    }
}
