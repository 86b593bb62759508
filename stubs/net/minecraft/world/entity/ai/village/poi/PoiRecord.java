// Stand-in for Minecraft's PoiRecord: one point of interest with its free claim tickets.
package net.minecraft.world.entity.ai.village.poi;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

public class PoiRecord {
    private final BlockPos pos;
    private final Holder<PoiType> poiType;
    private int freeTickets;

    public PoiRecord(BlockPos pos, Holder<PoiType> poiType, int freeTickets) {
        this.pos = pos;
        this.poiType = poiType;
        this.freeTickets = freeTickets;
    }

    public BlockPos getPos() {
        return pos;
    }

    public Holder<PoiType> getPoiType() {
        return poiType;
    }

    public int getFreeTickets() {
        return freeTickets;
    }

    public boolean hasSpace() {
        return freeTickets > 0;
    }

    public boolean isOccupied() {
        return freeTickets < poiType.value().maxTickets();
    }

    /**
     * No dirty callback runs on a ticket change here, unlike Minecraft's record, which marks its
     * section for saving.
     */
    boolean acquireTicket() {
        if (freeTickets <= 0) return false;
        freeTickets--;
        return true;
    }

    boolean releaseTicket() {
        if (freeTickets >= poiType.value().maxTickets()) return false;
        freeTickets++;
        return true;
    }
}
