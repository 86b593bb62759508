// Stand-in for Minecraft's AABB: an axis-aligned box with the sweep and clip maths entities need.
package net.minecraft.world.phys;

import java.util.Optional;
import net.minecraft.core.BlockPos;

/**
 * Adds a per-box collide sweep that the game's AABB lacks, since the game sweeps collision shapes
 * instead.
 */
public class AABB {
    public final double minX;
    public final double minY;
    public final double minZ;
    public final double maxX;
    public final double maxY;
    public final double maxZ;

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = Math.min(x1, x2);
        minY = Math.min(y1, y2);
        minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2);
        maxY = Math.max(y1, y2);
        maxZ = Math.max(z1, z2);
    }

    public AABB(BlockPos pos) {
        this(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1, pos.getY() + 1, pos.getZ() + 1);
    }

    public AABB move(double dx, double dy, double dz) {
        return new AABB(minX + dx, minY + dy, minZ + dz, maxX + dx, maxY + dy, maxZ + dz);
    }

    public AABB move(BlockPos pos) {
        return move(pos.getX(), pos.getY(), pos.getZ());
    }

    public AABB expandTowards(double x, double y, double z) {
        return new AABB(minX + Math.min(x, 0), minY + Math.min(y, 0), minZ + Math.min(z, 0),
                maxX + Math.max(x, 0), maxY + Math.max(y, 0), maxZ + Math.max(z, 0));
    }

    public AABB inflate(double x, double y, double z) {
        return new AABB(minX - x, minY - y, minZ - z, maxX + x, maxY + y, maxZ + z);
    }

    public AABB inflate(double amount) {
        return inflate(amount, amount, amount);
    }

    public boolean intersects(AABB o) {
        return minX < o.maxX && maxX > o.minX && minY < o.maxY && maxY > o.minY && minZ < o.maxZ && maxZ > o.minZ;
    }

    public boolean contains(Vec3 p) {
        return p.x >= minX && p.x < maxX && p.y >= minY && p.y < maxY && p.z >= minZ && p.z < maxZ;
    }

    public double getXsize() {
        return maxX - minX;
    }

    public double getZsize() {
        return maxZ - minZ;
    }

    /** How far the moving box may travel along an axis (0 = x, 1 = y, 2 = z) before touching this box. */
    public double collide(AABB moving, int axis, double offset) {
        boolean overlapOthers = switch (axis) {
            case 0 -> moving.maxY > minY && moving.minY < maxY && moving.maxZ > minZ && moving.minZ < maxZ;
            case 1 -> moving.maxX > minX && moving.minX < maxX && moving.maxZ > minZ && moving.minZ < maxZ;
            default -> moving.maxX > minX && moving.minX < maxX && moving.maxY > minY && moving.minY < maxY;
        };
        if (!overlapOthers) return offset;
        double lo = axis == 0 ? minX : axis == 1 ? minY : minZ;
        double hi = axis == 0 ? maxX : axis == 1 ? maxY : maxZ;
        double mLo = axis == 0 ? moving.minX : axis == 1 ? moving.minY : moving.minZ;
        double mHi = axis == 0 ? moving.maxX : axis == 1 ? moving.maxY : moving.maxZ;
        if (offset > 0 && mHi <= lo + 1.0E-7) return Math.min(offset, lo - mHi);
        if (offset < 0 && mLo >= hi - 1.0E-7) return Math.max(offset, hi - mLo);
        return offset;
    }

    /** Where the segment from a to b first enters this box, if it does. */
    public Optional<Vec3> clip(Vec3 a, Vec3 b) {
        // With tMin starting at 0, a segment that starts inside the box gives a itself here,
        // whereas the game's clip counts only faces crossed after the start and gives empty.
        double tMin = 0, tMax = 1;
        double[] from = {a.x, a.y, a.z}, delta = {b.x - a.x, b.y - a.y, b.z - a.z};
        double[] lo = {minX, minY, minZ}, hi = {maxX, maxY, maxZ};
        for (int i = 0; i < 3; i++) {
            if (Math.abs(delta[i]) < 1.0E-12) {
                if (from[i] < lo[i] || from[i] > hi[i]) return Optional.empty();
                continue;
            }
            double t1 = (lo[i] - from[i]) / delta[i], t2 = (hi[i] - from[i]) / delta[i];
            tMin = Math.max(tMin, Math.min(t1, t2));
            tMax = Math.min(tMax, Math.max(t1, t2));
            if (tMin > tMax) return Optional.empty();
        }
        return Optional.of(new Vec3(a.x + delta[0] * tMin, a.y + delta[1] * tMin, a.z + delta[2] * tMin));
    }
}
