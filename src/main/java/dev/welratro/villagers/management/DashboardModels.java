/*
 * Holds the plain records the dashboard passes around: per-villager rows, overall counts, a
 * player's permissions and a row filter. Filter.matches is the only logic in the file, and the
 * dashboard service applies it to cached rows.
 */
package dev.welratro.villagers.management;

import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public final class DashboardModels {
    private DashboardModels() {}

    public record VillagerProblemSummary(String code, String destination, String detail) {}
    public record VillagerSummary(UUID id, String name, String profession, String group, String status, String destination, boolean enabled, boolean loaded, String dimension, VillagerProblemSummary problem, long revision) {}
    public record DashboardSummary(int managed, int active, int paused, int problems, int sharedPlaces, int groups, String time, String weather) {}
    public record PermissionSummary(boolean dashboard, boolean edit, boolean access, Set<Capability> capabilities) {
        /**
         * Set.copyOf makes the stored set unmodifiable and independent of the caller's set.
         */
        public PermissionSummary { capabilities = Set.copyOf(capabilities); }
    }
    public record Filter(String name, String profession, String group, String status, String active, boolean problems) {
        public static Filter all() { return new Filter("", "", "", "", "all", false); }
        /**
         * Matches a case-insensitive substring, so an empty query matches any value.
         */
        private static boolean contains(String value, String query) { return value.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT)); }
        /**
         * For the active field, "all" passes every row, "active" passes only enabled rows, and any
         * other value passes only paused rows. With problems false, rows pass whether or not they
         * have a problem.
         */
        public boolean matches(VillagerSummary v) { return contains(v.name(), name) && contains(v.profession(), profession) && contains(v.group(), group) && contains(v.status(), status) && (!problems || v.problem() != null) && (active.equals("all") || v.enabled() == active.equals("active")); }
    }
}
