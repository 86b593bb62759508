// Stand-in for Minecraft's BuiltInRegistries: the game's registries of blocks, items, entity types and test functions.
package net.minecraft.core.registries;

import java.util.function.Consumer;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    /**
     * Plain registries; Minecraft makes BLOCK, ITEM and ENTITY_TYPE defaulted registries (air,
     * air, pig).
     */
    public static final Registry<Block> BLOCK = new MappedRegistry<>(Registries.BLOCK);
    public static final Registry<Item> ITEM = new MappedRegistry<>(Registries.ITEM);
    public static final Registry<EntityType<?>> ENTITY_TYPE = new MappedRegistry<>(Registries.ENTITY_TYPE);
    public static final Registry<Consumer<GameTestHelper>> TEST_FUNCTION = new MappedRegistry<>(Registries.TEST_FUNCTION);

    private BuiltInRegistries() {
    }
}
