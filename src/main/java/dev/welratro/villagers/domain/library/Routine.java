/*
 * Validates a daily program. A routine holds up to 64 appointments kept sorted by minute of day,
 * each appointment offers 1 to 10 weighted options, and each option names a destination, an
 * optional activity and condition identifiers. The with-methods rebuild through the constructors,
 * so every change is checked again.
 */
package dev.welratro.villagers.domain.library;

import dev.welratro.villagers.domain.ActivityType;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/** Daily appointment program. */
public record Routine(UUID id, String name, List<Entry> entries) {
    public Routine {
        Objects.requireNonNull(id);
        name = label(name);
        // Sorting happens before the checks, so callers may pass entries in any order; the
        // resolver scans them in ascending minutes.
        entries = entries.stream().sorted(Comparator.comparingInt(Entry::minute)).toList();
        if (entries.size() > 64) throw new IllegalArgumentException("Maximum 64 appointments.");
        Set<Integer> times = new HashSet<>(); Set<UUID> ids = new HashSet<>();
        // Duplicate entry ids are rejected as well as duplicate minutes.
        for (Entry e : entries) if (!times.add(e.minute()) || !ids.add(e.id()))
            throw new IllegalArgumentException("Each appointment needs its own time.");
    }

    /**
     * The 48-character limit is checked before trimming, so surrounding spaces count toward it.
     */
    public static String label(String value) { if (value == null || value.isBlank() || value.length() > 48) throw new IllegalArgumentException("Use a name of 1 to 48 characters."); return value.trim(); }
    public record Entry(UUID id, int minute, List<Option> options) {
        public Entry {
            Objects.requireNonNull(id); options = List.copyOf(options);
            // Minutes run from 0 (00:00) to 1439 (23:59).
            if (minute < 0 || minute >= 1440 || options.isEmpty() || options.size() > 10)
                throw new IllegalArgumentException("Choose a time and 1 to 10 destinations.");
        }
        public Entry withOptions(List<Option> replacement) { return new Entry(id, minute, replacement); }
    }
    /** Weight is used only among options fulfilling all conditions. */
    public record Option(DestinationRef destination, int weight, ActivityType activity, Set<String> conditions) {
        public Option {
            // A null condition set becomes empty; more than 16 conditions are rejected too.
            Objects.requireNonNull(destination); conditions = conditions == null ? Set.of() : Set.copyOf(conditions);
            if (weight < 1 || weight > 10000 || conditions.size() > 16)
                throw new IllegalArgumentException("Weight must be 1 to 10000.");
            for (String condition : conditions) if (!condition.matches("[a-z0-9_.:/-]{1,128}"))
                throw new IllegalArgumentException("Invalid condition identifier.");
        }
    }
    public Routine withEntries(List<Entry> replacement) { return new Routine(id, name, replacement); }
}
