package dev.welratro.base.navigation;

import dev.welratro.base.domain.Region;
import dev.welratro.base.domain.RouteDestination;
import dev.welratro.base.domain.Vertex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;

/** Finds the feet blocks a body may stand on inside a destination. */
public final class LocationResolver {
    /** Block columns examined at most; larger areas are sampled by the seed. */
    private static final int MAX_COLUMNS = 4096;
    /** Spots offered to a wandering body. */
    private static final int WANDER_SPOTS = 6;

    /**
     * The standable feet blocks whose standing body fits inside the destination's area: all of
     * them, or a sample picked by seed when wandering. The same seed gives the same result. A new
     * set the caller owns.
     */
    public Set<BlockPos> candidates(ServerLevel level, Mob body, RouteDestination location, TraversalPolicy policy,
            long seed, boolean wander) {
        Region region = location.region();
        double minX = Double.MAX_VALUE, minZ = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        for (Vertex v : region.vertices()) {
            minX = Math.min(minX, v.x());
            minZ = Math.min(minZ, v.z());
            maxX = Math.max(maxX, v.x());
            maxZ = Math.max(maxZ, v.z());
        }
        List<int[]> columns = new ArrayList<>();
        for (int x = (int) Math.floor(minX); x < maxX; x++)
            for (int z = (int) Math.floor(minZ); z < maxZ; z++) columns.add(new int[] { x, z });
        Random random = new Random(seed);
        if (columns.size() > MAX_COLUMNS || wander) Collections.shuffle(columns, random);
        int lowest = (int) Math.ceil(region.minY() - 1.0E-4D), highest = (int) Math.floor(region.maxY() - body.getBbHeight() + 1.0E-4D);
        Set<BlockPos> result = new LinkedHashSet<>();
        for (int[] column : columns.subList(0, Math.min(columns.size(), MAX_COLUMNS))) {
            for (int y = lowest; y <= highest; y++) {
                BlockPos pos = new BlockPos(column[0], y, column[1]);
                if (region.contains(policy.feet(pos), body.getBbWidth(), body.getBbHeight()) && policy.canStand(pos))
                    result.add(pos);
            }
            if (wander && result.size() >= WANDER_SPOTS) break;
        }
        return result;
    }
}
