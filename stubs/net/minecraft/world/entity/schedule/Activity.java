// Stand-in for Minecraft's Activity: a named mode of a brain (idle, rest, panic...).
package net.minecraft.world.entity.schedule;

public final class Activity {
    public static final Activity CORE = new Activity("core");
    public static final Activity IDLE = new Activity("idle");
    public static final Activity REST = new Activity("rest");
    public static final Activity PANIC = new Activity("panic");
    public static final Activity RAID = new Activity("raid");

    private final String name;

    private Activity(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
