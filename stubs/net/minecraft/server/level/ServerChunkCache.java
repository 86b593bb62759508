// Stand-in for Minecraft's ServerChunkCache: which chunks are loaded (spawn area plus around players).
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
    /** Chunks within this many chunks of the spawn chunk (0, 0) stay loaded. */
    public static final int SPAWN_RADIUS = 8;
    /** Chunks within this many chunks of a player are loaded. */
    public static final int VIEW_DISTANCE = 8;
    private final ServerLevel level;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    public boolean hasChunk(int x, int z) {
        if (Math.max(Math.abs(x), Math.abs(z)) <= SPAWN_RADIUS) return true;
        for (ServerPlayer p : level.players())
            if (Math.max(Math.abs((p.blockPosition().getX() >> 4) - x), Math.abs((p.blockPosition().getZ() >> 4) - z)) <= VIEW_DISTANCE) return true;
        return false;
    }

    /** The chunk if it is loaded, else null. */
    public LevelChunk getChunkNow(int x, int z) {
        if (!hasChunk(x, z)) return null;
        return chunks.computeIfAbsent(((long) x << 32) ^ (z & 0xFFFFFFFFL), k -> new LevelChunk(level, x, z));
    }
}
