package dev.welratro.base.domain;

/**
 * Minecraft day clock. Tick 0 is 06:00, a day has 24000 ticks and one minute is 50/3 ticks.
 */
public final class GameClock {
    private GameClock() {}

    /**
     * Minute of the day, 0..1439, rounded down. The tick a minute starts on, (m*50+2)/3, maps back
     * to m; negative clocks wrap like positive ones.
     */
    public static int minuteOfDay(long clock) {
        return (int) (Math.floorMod(clock + 6_000L, 24_000L) * 3L / 50L);
    }

    /** Zero-padded "HH:MM"; minutes outside one day wrap around. */
    public static String format(int minute) {
        int value = Math.floorMod(minute, 1_440);
        return String.format("%02d:%02d", value / 60, value % 60);
    }

    /** The clock's time of day as "HH:MM", without a day. */
    public static String formatClock(long clock) {
        return format(minuteOfDay(clock));
    }
}
