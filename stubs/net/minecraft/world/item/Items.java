// Stand-in for Minecraft's Items: the compass, a few tools and one block item per block.
package net.minecraft.world.item;

import java.util.Optional;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    public static final Item AIR = register("air", new Item());
    public static final Item COMPASS = register("compass", new Item());
    static {
        // Only air, the compass and these block items are registered here, so other item ids give
        // empty.
        for (Block block : Blocks.all())
            if (block != Blocks.AIR) register(BuiltInRegistries.BLOCK.getKey(block).getPath(), new BlockItem(block));
    }

    private Items() {
    }

    public static Optional<Item> byId(Identifier id) {
        return BuiltInRegistries.ITEM.getOptional(id);
    }

    private static <T extends Item> T register(String name, T item) {
        return Registry.register(BuiltInRegistries.ITEM, name, item);
    }
}
