// Stand-in for Minecraft's Blocks: the few block types this world knows.
package net.minecraft.world.level.block;

import java.util.Optional;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.properties.BlockSetType;

/**
 * Registers just thirteen blocks, with water and lava as plain blocks that lack the game's fluid
 * level property, so "water[level=0]" fails to parse here.
 */
public final class Blocks {
    public static final Block AIR = register("air", new Block(Block.Properties.of().noCollision()));
    public static final Block STONE = register("stone", new Block(Block.Properties.of()));
    public static final Block BEDROCK = register("bedrock", new Block(Block.Properties.of()));
    public static final Block DIRT = register("dirt", new Block(Block.Properties.of().tag(BlockTags.DIRT)));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(Block.Properties.of().tag(BlockTags.DIRT)));
    public static final Block DIRT_PATH = register("dirt_path", new Block(Block.Properties.of()));
    public static final Block COBBLESTONE = register("cobblestone", new Block(Block.Properties.of()));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(Block.Properties.of().tag(BlockTags.PLANKS)));
    public static final Block WATER = register("water", new Block(Block.Properties.of().noCollision()));
    public static final Block LAVA = register("lava", new Block(Block.Properties.of().noCollision()));
    public static final Block RED_BED = register("red_bed", new BedBlock());
    public static final Block OAK_DOOR = register("oak_door", new DoorBlock(BlockSetType.OAK));
    public static final Block IRON_DOOR = register("iron_door", new DoorBlock(BlockSetType.IRON));

    private Blocks() {
    }

    /** Looks a block up by id (and makes sure the blocks are registered). */
    public static Optional<Block> byId(Identifier id) {
        return BuiltInRegistries.BLOCK.getOptional(id);
    }

    /** Every registered block, in registration order. */
    public static Iterable<Block> all() {
        return BuiltInRegistries.BLOCK;
    }

    private static <T extends Block> T register(String name, T block) {
        return Registry.register(BuiltInRegistries.BLOCK, name, block);
    }
}
