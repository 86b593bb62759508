// Stand-in for Minecraft's PoiManager: the level's points of interest (kept in step with placed blocks), with claiming.
package net.minecraft.world.entity.ai.village.poi;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;

public class PoiManager {
    private final Map<BlockPos, PoiRecord> records = new HashMap<>();

    /** Keeps the records in step with a block change at pos. */
    public void onBlockChanged(BlockPos pos, BlockState before, BlockState after) {
        Optional<Holder<PoiType>> was = PoiTypes.forState(before), now = PoiTypes.forState(after);
        if (was.equals(now)) return;
        if (was.isPresent()) records.remove(pos);
        now.ifPresent(type -> add(pos, type));
    }

    public void add(BlockPos pos, Holder<PoiType> type) {
        records.put(pos, new PoiRecord(pos, type, type.value().maxTickets()));
    }

    public Stream<PoiRecord> getInRange(Predicate<Holder<PoiType>> type, BlockPos center, int radius, Occupancy occupancy) {
        long r2 = (long) radius * radius;
        return records.values().stream().filter(r -> type.test(r.getPoiType()) && occupancy.test(r) && r.getPos().distSqr(center) <= r2);
    }

    /** Claims the nearest free matching point within radius. */
    public Optional<BlockPos> take(Predicate<Holder<PoiType>> type, BiPredicate<Holder<PoiType>, BlockPos> pos, BlockPos center, int radius) {
        return getInRange(type, center, radius, Occupancy.HAS_SPACE).filter(r -> pos.test(r.getPoiType(), r.getPos()))
                .min(Comparator.comparingDouble(r -> r.getPos().distSqr(center)))
                .map(r -> {
                    r.acquireTicket();
                    return r.getPos();
                });
    }

    public boolean exists(BlockPos pos, Predicate<Holder<PoiType>> type) {
        PoiRecord record = records.get(pos);
        return record != null && type.test(record.getPoiType());
    }

    /** Gives a claim back. */
    public void release(BlockPos pos) {
        PoiRecord record = records.get(pos);
        // A position with no record is silently ignored here, while Minecraft's PoiManager throws
        // an IllegalStateException for a point that was never registered.
        if (record != null) record.releaseTicket();
    }

    /**
     * Records are saved as one flat list here, not per chunk section as Minecraft's PoiManager
     * stores them.
     */
    public ListTag save() {
        ListTag list = new ListTag();
        for (PoiRecord r : records.values()) {
            CompoundTag tag = new CompoundTag();
            tag.putLong("pos", r.getPos().asLong());
            tag.putString("type", ((Holder.Reference<PoiType>) r.getPoiType()).key().identifier().toString());
            tag.putInt("free_tickets", r.getFreeTickets());
            list.add(tag);
        }
        return list;
    }

    public void load(ListTag list) {
        records.clear();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.getCompoundOrEmpty(i);
            BlockPos pos = BlockPos.of(tag.getLongOr("pos", 0L));
            PoiTypes.byKey(Identifier.parse(tag.getStringOr("type", ""))).ifPresent(type ->
                    records.put(pos, new PoiRecord(pos, type, tag.getIntOr("free_tickets", type.value().maxTickets()))));
        }
    }

    public enum Occupancy {
        HAS_SPACE, IS_OCCUPIED, ANY;

        public boolean test(PoiRecord record) {
            return switch (this) {
                case HAS_SPACE -> record.hasSpace();
                case IS_OCCUPIED -> record.isOccupied();
                case ANY -> true;
            };
        }
    }
}
