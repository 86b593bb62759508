// Stand-in for Minecraft's ClientboundLevelParticlesPacket: particles a player sees at a point.
package net.minecraft.network.protocol.game;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.Packet;

public record ClientboundLevelParticlesPacket(ParticleOptions particle, double x, double y, double z, int count) implements Packet<Object> {
}
