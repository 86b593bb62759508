// Stand-in for Minecraft's LevelChunk: a loaded 16x16 column of the level.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.Level;

public record LevelChunk(Level level, int x, int z) {
}
