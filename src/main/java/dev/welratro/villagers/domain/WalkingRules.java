/*
 * Reduces a movement profile's block preferences to two levels: FORBIDDEN stays and any other rule
 * becomes ALLOWED. Block order and all other fields are kept, so applying it twice changes
 * nothing.
 */
package dev.welratro.villagers.domain;

import dev.welratro.base.domain.MovementProfile;
import dev.welratro.base.domain.PathPreference;

import java.util.LinkedHashMap;

public final class WalkingRules {
    private WalkingRules() {}

    public static MovementProfile normalize(MovementProfile value) {
        var blocks = new LinkedHashMap<String, PathPreference>();
        value.blocks().forEach((id, rule) -> blocks.put(id, rule == PathPreference.FORBIDDEN ? rule : PathPreference.ALLOWED));
        return new MovementProfile(value.enabled(), blocks, value.excludedLocations(), value.variation(), value.onlyListed(), value.emergencyCrossing());
    }
}
