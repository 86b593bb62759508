// Stand-in for Minecraft's BedBlock: a two-block bed (foot and head) with facing and occupied state.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/**
 * A bed with no colour whose placeAt puts both halves only into air, whereas the game's BedBlock
 * takes a colour and lets its head go into any replaceable block.
 */
public class BedBlock extends Block {
    public static final EnumProperty<Direction> FACING = EnumProperty.create("facing", Direction.class,
            Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);
    public static final EnumProperty<BedPart> PART = EnumProperty.create("part", BedPart.class);
    public static final BooleanProperty OCCUPIED = BooleanProperty.create("occupied");

    public BedBlock() {
        super(Properties.of().height(0.5625).tag(BlockTags.BEDS), FACING, PART, OCCUPIED);
        registerDefaultState(defaultBlockState().setValue(PART, BedPart.FOOT));
    }

    /** From this half towards the other half. */
    public static Direction getConnectedDirection(BlockState state) {
        Direction facing = state.getValue(FACING);
        return state.getValue(PART) == BedPart.FOOT ? facing : facing.getOpposite();
    }

    @Override
    public BlockState getStateForPlacement(Direction facing) {
        return defaultBlockState().setValue(FACING, facing);
    }

    /** The foot goes at pos, the head one block further in the facing direction. */
    @Override
    public boolean placeAt(Level level, BlockPos pos, Direction facing) {
        BlockPos head = pos.relative(facing);
        if (!level.getBlockState(pos).isAir() || !level.getBlockState(head).isAir()) return false;
        BlockState foot = getStateForPlacement(facing);
        level.setBlock(pos, foot, 3);
        level.setBlock(head, foot.setValue(PART, BedPart.HEAD), 3);
        return true;
    }

    @Override
    public void destroy(Level level, BlockPos pos, BlockState state) {
        BlockPos other = pos.relative(getConnectedDirection(state));
        super.destroy(level, pos, state);
        if (level.getBlockState(other).is(this)) super.destroy(level, other, level.getBlockState(other));
    }
}
