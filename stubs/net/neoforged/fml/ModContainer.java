// Stand-in for FML's ModContainer: the loaded mod's id, handed to its @Mod constructor.
package net.neoforged.fml;

public record ModContainer(String modId) {
}
