package dev.welratro.base.domain;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Floor rules for travelling. blocks maps block ids such as "minecraft:dirt_path" to a rule and
 * keeps their order; excludedLocations are places to keep out of while travelling. Null
 * collections (missing in stored data) become empty.
 */
public record MovementProfile(boolean enabled, Map<String, PathPreference> blocks, Set<UUID> excludedLocations,
                              boolean variation, boolean onlyListed, boolean emergencyCrossing) {
    public MovementProfile {
        var rules = new LinkedHashMap<String, PathPreference>();
        if (blocks != null) blocks.forEach((id, rule) -> {
            if (id == null || rule == null) throw new IllegalArgumentException("Unknown floor block rule.");
            rules.put(id, rule);
        });
        blocks = Collections.unmodifiableMap(rules);
        var excluded = new LinkedHashSet<UUID>();
        if (excludedLocations != null) for (UUID id : excludedLocations) excluded.add(Objects.requireNonNull(id));
        excludedLocations = Collections.unmodifiableSet(excluded);
    }

    /** Without the "other floors" and emergency crossing options, both off. */
    public MovementProfile(boolean enabled, Map<String, PathPreference> blocks, Set<UUID> excludedLocations, boolean variation) {
        this(enabled, blocks, excludedLocations, variation, false, false);
    }

    /** Off: vanilla walking, no rules, nothing excluded; variation is on once enabled. */
    public static MovementProfile vanilla() {
        return new MovementProfile(false, Map.of(), Set.of(), true);
    }
}
