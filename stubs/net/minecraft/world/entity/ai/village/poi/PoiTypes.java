// Stand-in for Minecraft's PoiTypes: the point-of-interest kinds; HOME is the head of every bed.
package net.minecraft.world.entity.ai.village.poi;

import java.util.List;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;

public final class PoiTypes {
    public static final ResourceKey<PoiType> HOME = ResourceKey.create(Registries.POINT_OF_INTEREST_TYPE, Identifier.withDefaultNamespace("home"));
    /**
     * Only HOME is registered, so forState gives empty for job-site blocks and every other state;
     * Minecraft registers many more kinds.
     */
    private static final List<Holder<PoiType>> ALL = List.of(
            new Holder.Reference<>(HOME, new PoiType(s -> s.is(BlockTags.BEDS) && s.getValue(BedBlock.PART) == BedPart.HEAD, 1)));

    private PoiTypes() {
    }

    /** The point-of-interest kind a block state is, if any. */
    public static Optional<Holder<PoiType>> forState(BlockState state) {
        return ALL.stream().filter(h -> h.value().is(state)).findFirst();
    }

    public static Optional<Holder<PoiType>> byKey(Identifier id) {
        return ALL.stream().filter(h -> h instanceof Holder.Reference<PoiType> r && r.key().identifier().equals(id)).findFirst();
    }
}
