package net.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.serialization.Codec;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.ByteArrayTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.schedule.Activity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The world stand-ins without Mixin: falling, beds as homes, sleeping, doors, ray clips and saving. */
class WorldStandInTest {
    static final class Note extends SavedData {
        String text = "";
    }

    static final SavedDataType<Note> NOTE = new SavedDataType<>(Identifier.fromNamespaceAndPath("test", "note"), Note::new,
            Codec.STRING.<Note>xmap(s -> {
                Note n = new Note();
                n.text = s;
                return n;
            }, n -> n.text).fieldOf("text").codec(), null);

    @TempDir
    Path world;

    private static void tick(MinecraftServer server, int ticks) {
        for (int i = 0; i < ticks; i++) server.tickServer();
    }

    @Test
    void villagerLivesAndIsSavedWithTheWorld() {
        MinecraftServer server = new MinecraftServer(world, false);
        server.start();
        ServerLevel level = server.overworld();
        Villager villager = EntityTypes.VILLAGER.create(level);
        villager.setPos(0.5, -55, 0.5);
        level.addFreshEntity(villager);
        tick(server, 30);
        assertEquals(-60.0, villager.getY(), 1.0E-6);

        BlockPos head = new BlockPos(4, -60, 0);
        assertTrue(Blocks.RED_BED.placeAt(level, new BlockPos(3, -60, 0), Direction.EAST));
        assertTrue(level.getPoiManager().exists(head, type -> type.is(PoiTypes.HOME)));
        tick(server, 60);
        assertEquals(head, villager.getBrain().getMemory(MemoryModuleType.HOME).orElseThrow().pos());
        assertTrue(level.getPoiManager().getInRange(t -> true, head, 0, PoiManager.Occupancy.HAS_SPACE).findAny().isEmpty());

        level.setDayTime(13000);
        for (int i = 0; i < 800 && !villager.isSleeping(); i++) server.tickServer();
        assertTrue(villager.getBrain().isActive(Activity.REST));
        assertTrue(villager.isSleeping() && level.getBlockState(head).getValue(BedBlock.OCCUPIED));
        level.setDayTime(24100);
        tick(server, 2);
        assertFalse(villager.isSleeping() || level.getBlockState(head).getValue(BedBlock.OCCUPIED));

        var zombie = EntityTypes.ZOMBIE.create(level);
        zombie.setPos(villager.getX() + 3, villager.getY(), villager.getZ());
        level.addFreshEntity(zombie);
        tick(server, 12);
        assertTrue(villager.getBrain().isActive(Activity.PANIC));
        zombie.discard();

        Note note = level.getDataStorage().computeIfAbsent(NOTE);
        assertSame(note, level.getDataStorage().computeIfAbsent(NOTE));
        note.text = "kept";
        note.setDirty();
        UUID id = villager.getUUID();
        long time = level.getGameTime();
        server.stopServer();
        assertTrue(villager.isRemoved() && !villager.getRemovalReason().shouldDestroy());

        MinecraftServer again = new MinecraftServer(world, false);
        again.start();
        ServerLevel reloaded = again.overworld();
        Villager back = assertInstanceOf(Villager.class, reloaded.getEntity(id));
        assertEquals(head, back.getBrain().getMemory(MemoryModuleType.HOME).orElseThrow().pos());
        assertTrue(reloaded.getBlockState(head).is(Blocks.RED_BED));
        assertTrue(reloaded.getPoiManager().getInRange(t -> true, head, 0, PoiManager.Occupancy.HAS_SPACE).findAny().isEmpty());
        assertEquals("kept", reloaded.getDataStorage().computeIfAbsent(NOTE).text);
        assertEquals(time, reloaded.getGameTime());
    }

    @Test
    void doorsOpenBothHalvesAndRaysStopAtBlocks() {
        MinecraftServer server = new MinecraftServer(world, false);
        server.start();
        ServerLevel level = server.overworld();
        BlockPos door = new BlockPos(-5, -60, -5);
        Blocks.OAK_DOOR.placeAt(level, door, Direction.NORTH);
        BlockState state = level.getBlockState(door);
        ((DoorBlock) state.getBlock()).setOpen(null, level, state, door, true);
        assertTrue(level.getBlockState(door).getValue(DoorBlock.OPEN) && level.getBlockState(door.above()).getValue(DoorBlock.OPEN));
        assertEquals(level.getBlockState(door), BlockState.parse(level.getBlockState(door).toString()));

        level.setBlock(new BlockPos(10, -59, 0), Blocks.STONE.defaultBlockState(), 3);
        BlockHitResult hit = level.clip(new ClipContext(new Vec3(5.5, -58.5, 0.5), new Vec3(15.5, -58.5, 0.5),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, null));
        assertEquals(new BlockPos(10, -59, 0), hit.getBlockPos());
        assertEquals(Direction.WEST, hit.getDirection());
        assertEquals(HitResult.Type.MISS, level.clip(new ClipContext(new Vec3(5.5, -57.5, 0.5), new Vec3(15.5, -57.5, 0.5),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, null)).getType());
    }

    @Test
    void tagsReadBackTheirTextForm() {
        CompoundTag tag = new CompoundTag();
        tag.putString("s", "a\"b\\c\nd");
        tag.putLong("l", -3L);
        tag.put("bytes", new ByteArrayTag(new byte[] {-5, 0, 127}));
        assertEquals(tag, TagParser.parseCompoundFully(tag.toString()));
    }
}
