// Stand-in for Minecraft's DustParticleOptions: a coloured dust particle of a given scale.
package net.minecraft.core.particles;

public record DustParticleOptions(int color, float scale) implements ParticleOptions {
}
