// Stand-in for Minecraft's DataFixTypes: the kind of data an upgrade applies to (no upgrades exist here).
package net.minecraft.util.datafix;

public enum DataFixTypes {
}
