// Stand-in for Minecraft's Packet: a message between server and client (delivered by direct calls here).
package net.minecraft.network.protocol;

public interface Packet<T> {
}
