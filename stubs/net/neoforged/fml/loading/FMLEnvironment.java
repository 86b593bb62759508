// Stand-in for FML's FMLEnvironment: the physical side, set by the host (a client with its integrated server by default).
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    private static Dist dist = Dist.CLIENT;

    private FMLEnvironment() {}

    public static Dist getDist() { return dist; }

    /** Host set-up. */
    public static void setDist(Dist value) { dist = value; }
}
