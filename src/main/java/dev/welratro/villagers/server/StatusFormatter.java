/*
 * Builds the plain-text status lines shown for a villager: the next appointment, a multi-line
 * summary, route failure details and a reason per problem code. One next and summary pair reads
 * the villager's own schedule; the other uses the village library routine when the villager has an
 * assignment there. Times are formatted through GameClock.
 */
package dev.welratro.villagers.server;

import dev.welratro.base.domain.GameClock;
import dev.welratro.base.domain.ScheduleEntry;
import dev.welratro.villagers.domain.ActivityType;
import dev.welratro.villagers.domain.Location;
import dev.welratro.villagers.domain.ProblemRecord;
import dev.welratro.villagers.domain.VillagerConfig;
import dev.welratro.villagers.domain.library.RoutineResolver;
import dev.welratro.villagers.domain.library.VillageLibrary;

import java.util.List;

public final class StatusFormatter {
    private StatusFormatter() {}

    /**
     * Picks the first entry starting strictly after the current minute of day, else wraps to the
     * list's first entry. With entries at 360 and 1080 and minute 1200, nothing is later, so 360
     * is shown with (next day); an entry at exactly the current minute also counts as tomorrow.
     */
    public static String next(VillagerConfig config, long clock) {
        if (!config.enabled()) return "Custom behaviour paused";
        List<ScheduleEntry<ActivityType>> entries = config.behavior().schedule();
        if (entries.isEmpty()) return "No scheduled appointment";
        int minute = GameClock.minuteOfDay(clock);
        ScheduleEntry<ActivityType> entry = entries.stream().filter(e -> e.startMinute() > minute).findFirst()
            .orElse(entries.getFirst());
        Location location = config.locations().get(entry.locationId());
        return location.name() + " at " + GameClock.format(entry.startMinute())
            + (entry.startMinute() <= minute ? " (next day)" : "");
    }

    public static String summary(VillagerConfig config, VillagerStatus status, long clock) {
        // The editing line is appended only while the player has the editor open.
        return "Current status: " + status.activity() + "\nNext: " + next(config, clock)
            + "\nRoute: " + status.route().label() + "\nMinecraft time: " + GameClock.format(GameClock.minuteOfDay(clock))
            + (status.editing() ? "\nMovement is paused while you edit. Close to continue." : "");
    }

    /** Next change taken from the village library routine, if the villager has one assigned. */
    public static String next(VillagerConfig config, long clock, VillageLibrary library) {
        if (!library.assignments().containsKey(config.villagerId())) return next(config, clock);
        RoutineResolver.Next next = RoutineResolver.next(config, library, clock);
        if (next == null) return "No scheduled appointment";
        // Adding 6000 before dividing by 24000 makes the day roll over at 18000 within each 24000
        // cycle: clock 17000 is day 0 and a next clock of 19000 is day 1, so the suffix appears.
        return next.label() + " at " + GameClock.formatClock(next.clock())
            + (Math.floorDiv(next.clock() + 6_000L, 24_000L) > Math.floorDiv(clock + 6_000L, 24_000L) ? " (next day or later)" : "");
    }

    /** Same as the plain summary, with the next line taken from the village library routine. */
    public static String summary(VillagerConfig config, VillagerStatus status, long clock, VillageLibrary library) {
        // Swaps the plain Next text for the library one inside the plain summary, which works
        // because the plain summary contains that exact text.
        return summary(config, status, clock).replace("Next: " + next(config, clock), "Next: " + next(config, clock, library));
    }

    /** User-facing route status. */
    public static String details(VillagerStatus status) {
        ProblemRecord problem = status.problem();
        if (problem == null) {
            // Without a problem record, the wording depends only on whether the route is
            // AVAILABLE.
            return "No current route failure. "
                + (status.route() == RouteState.AVAILABLE
                   ? "The current route is available; new obstacles may change it."
                   : "Use Show live route to see the actual route. Searching and retries are automatic.");
        }
        String retry = status.editing() ? "Retry continues after you close the editor."
            : status.retryTicks() > 0 ? "Retrying in " + ((status.retryTicks() + 19) / 20) + "s (at normal tick rate)."
            : "A new attempt is queued or in progress.";
        // Only details beginning with Waypoint or Check are shown; null or any other detail
        // becomes generic advice.
        String detail = problem.detail() == null || (!problem.detail().startsWith("Waypoint ") && !problem.detail().startsWith("Check "))
            ? "Check the destination, loaded terrain, passages and allowed floor blocks."
            : problem.detail();
        String heading = problem.code() == ProblemRecord.Code.SEARCH_LIMIT_REACHED
            ? "Route not yet confirmed: " : "Can't reach: ";
        return heading + problem.destination() + "\n"
            + reason(problem.code()) + "\n"
            + detail + "\nLast attempt: "
            + GameClock.format(GameClock.minuteOfDay(
                status.lastAttemptClock() >= 0 ? status.lastAttemptClock() : problem.clockTime()))
            + "\nAttempts in this cycle: " + Math.max(problem.attempts(), status.attempts()) + "\n" + retry;
    }

    public static String reason(ProblemRecord.Code code) {
        // An exhaustive switch expression over the enum, so a new code fails to compile until it
        // gets a text here.
        return switch (code) {
            case AREA_UNAVAILABLE -> "The search reached terrain that is not loaded.";
            case TARGET_INVALID -> "The destination is in another dimension or is no longer valid.";
            case NO_STANDING_POSITION -> "No safe standing position was found in the destination.";
            case WAYPOINT_UNREACHABLE -> "A required waypoint cannot be reached.";
            case SEARCH_LIMIT_REACHED -> "The search reached its safety limit before confirming a route. "
                + "This does not prove the destination is unreachable.";
            case STUCK -> "Movement stopped making progress. Replanning from the current position.";
            case LOCATION_BUSY -> "The fixed destination is occupied by another managed villager.";
            case BED_UNAVAILABLE -> "No free, reachable bed is available inside the current location.";
            case FALLBACK_UNREACHABLE -> "The fallback location cannot currently be reached either.";
            case NO_PATH_WITHIN_LIMITS -> "No valid route found with the current floor rules and obstacles.";
        };
    }
}
