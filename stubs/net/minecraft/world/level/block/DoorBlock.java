// Stand-in for Minecraft's DoorBlock: a two-block door (lower and upper half) that opens and closes.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.AABB;

/**
 * Has no hinge property, unlike the game's door.
 */
public class DoorBlock extends Block {
    public static final EnumProperty<Direction> FACING = BedBlock.FACING;
    public static final BooleanProperty OPEN = BooleanProperty.create("open");
    public static final EnumProperty<DoubleBlockHalf> HALF = EnumProperty.create("half", DoubleBlockHalf.class);
    public static final BooleanProperty POWERED = BooleanProperty.create("powered");
    private final BlockSetType type;

    public DoorBlock(BlockSetType type) {
        super(type.canOpenByHand() ? Properties.of().tag(BlockTags.DOORS, BlockTags.WOODEN_DOORS)
                : Properties.of().tag(BlockTags.DOORS), FACING, OPEN, HALF, POWERED);
        this.type = type;
        registerDefaultState(defaultBlockState().setValue(HALF, DoubleBlockHalf.LOWER));
    }

    public BlockSetType type() {
        return type;
    }

    public static boolean isWoodenDoor(BlockState state) {
        return state.getBlock() instanceof DoorBlock door && door.type().canOpenByHand();
    }

    public boolean isOpen(BlockState state) {
        return state.getValue(OPEN);
    }

    /** A closed door blocks the whole block; an open one lets entities through. */
    @Override
    public AABB getCollisionBox(BlockState state) {
        // Closed fills the unit cube and open gives no box, whereas the game's door is a thin
        // panel in both states.
        return state.getValue(OPEN) ? null : super.getCollisionBox(state);
    }

    @Override
    public BlockState getStateForPlacement(Direction facing) {
        return defaultBlockState().setValue(FACING, facing);
    }

    /** The lower half goes at pos, the upper half above it. */
    @Override
    public boolean placeAt(Level level, BlockPos pos, Direction facing) {
        if (!level.getBlockState(pos).isAir() || !level.getBlockState(pos.above()).isAir()) return false;
        BlockState lower = getStateForPlacement(facing);
        level.setBlock(pos, lower, 3);
        level.setBlock(pos.above(), lower.setValue(HALF, DoubleBlockHalf.UPPER), 3);
        return true;
    }

    @Override
    public void destroy(Level level, BlockPos pos, BlockState state) {
        BlockPos other = state.getValue(HALF) == DoubleBlockHalf.LOWER ? pos.above() : pos.below();
        super.destroy(level, pos, state);
        if (level.getBlockState(other).is(this)) super.destroy(level, other, level.getBlockState(other));
    }

    /** Opens or closes both halves; entity is who did it (may be null). */
    public void setOpen(Entity entity, Level level, BlockState state, BlockPos pos, boolean open) {
        if (!state.is(this) || state.getValue(OPEN) == open) return;
        BlockPos other = state.getValue(HALF) == DoubleBlockHalf.LOWER ? pos.above() : pos.below();
        // Both halves are set here; the game sets only this half, lets the shape update change the
        // other, and plays a sound.
        level.setBlock(pos, state.setValue(OPEN, open), 10);
        BlockState otherState = level.getBlockState(other);
        if (otherState.is(this)) level.setBlock(other, otherState.setValue(OPEN, open), 10);
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player) {
        if (!type.canOpenByHand()) return InteractionResult.PASS;
        setOpen(player, level, state, pos, !state.getValue(OPEN));
        return InteractionResult.SUCCESS;
    }
}
