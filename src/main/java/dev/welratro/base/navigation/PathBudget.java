package dev.welratro.base.navigation;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.UUID;

/**
 * The path search allowance shared by one server. Queued tasks run on the server thread at the
 * end of each server tick while search slots and time remain; each search step takes a slot.
 */
public final class PathBudget {
    /** Search steps granted per server tick. */
    static final int SLOTS_PER_TICK = 8;
    /** Search time per server tick, in nanoseconds. */
    static final long NANOS_PER_TICK = 6_000_000L;

    private record Task(UUID owner, Runnable work) {}

    /** Search statistics since the server started; times in milliseconds. */
    public record Metrics(long searches, int queued, long denied, int peakPerTick, double totalMilliseconds,
            double longestMilliseconds) {}

    private final Deque<Task> queue = new ArrayDeque<>();
    private int slotsThisTick, peakPerTick;
    private long nanosThisTick, searches, denied, totalNanos, longestNanos;

    /** Queues work for a later tick under the shared allowance. */
    public void submit(UUID owner, Runnable task) {
        queue.add(new Task(owner, task));
    }

    public boolean queued(UUID owner) {
        return queue.stream().anyMatch(task -> task.owner().equals(owner));
    }

    public void cancel(UUID owner) {
        queue.removeIf(task -> task.owner().equals(owner));
    }

    public Metrics metrics() {
        return new Metrics(searches, queue.size(), denied, peakPerTick, totalNanos / 1.0E6, longestNanos / 1.0E6);
    }

    /** Takes one search slot of this tick; false (and counted as denied) when none is left. */
    boolean acquire() {
        if (spent()) {
            denied++;
            return false;
        }
        slotsThisTick++;
        searches++;
        return true;
    }

    private boolean spent() {
        return slotsThisTick >= SLOTS_PER_TICK || nanosThisTick >= NANOS_PER_TICK;
    }

    /** Records the time one search step took. */
    void record(long nanos) {
        nanosThisTick += nanos;
        totalNanos += nanos;
        longestNanos = Math.max(longestNanos, nanos);
    }

    /** Runs queued tasks while this tick's allowance lasts, then opens the next tick's. */
    void tick() {
        for (int n = queue.size(); n > 0 && !queue.isEmpty() && !spent(); n--) {
            queue.poll().work().run();
        }
        peakPerTick = Math.max(peakPerTick, slotsThisTick);
        slotsThisTick = 0;
        nanosThisTick = 0L;
    }
}
