// Stand-in for NeoForge's Dist: which physical side the game runs as.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT;

    public boolean isClient() { return this == CLIENT; }
}
