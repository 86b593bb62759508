/*
 * Immutable report of a failed trip: the reason, the destination, the execution, the time, the
 * number of attempts and whether the fallback also failed.
 */
package dev.welratro.villagers.domain;

import java.util.UUID;

public record ProblemRecord(ProblemRecord.Code code, String destination, UUID executionId, long clockTime, int attempts, boolean fallbackFailed, String detail) {
    public enum Code { TARGET_INVALID, NO_STANDING_POSITION, WAYPOINT_UNREACHABLE, BED_UNAVAILABLE, NO_PATH_WITHIN_LIMITS, SEARCH_LIMIT_REACHED, AREA_UNAVAILABLE, STUCK, LOCATION_BUSY, FALLBACK_UNREACHABLE }
}
