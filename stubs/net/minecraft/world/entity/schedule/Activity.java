// Stand-in for Minecraft's Activity: a named mode of a brain (idle, rest, panic...).
package net.minecraft.world.entity.schedule;

public enum Activity {
    CORE, IDLE, REST, PANIC, RAID
}
