/*
 * Supplies a ready-made movement profile that favours village paving, marks farmland AVOID and
 * excludes no locations.
 */
package dev.welratro.villagers.domain;

import dev.welratro.base.domain.MovementProfile;
import dev.welratro.base.domain.PathPreference;

import java.util.Map;
import java.util.Set;

public final class MovementPresets {
    private MovementPresets() {}

    public static MovementProfile villagePaths() {
        // When this profile passes through WalkingRules.normalize, as the Location and
        // VillagerConfig constructors do, its PREFERRED and AVOID entries become ALLOWED.
        return new MovementProfile(true, Map.of(
                "minecraft:dirt_path", PathPreference.PREFERRED,
                "minecraft:stone_bricks", PathPreference.PREFERRED,
                "minecraft:cobblestone", PathPreference.PREFERRED,
                "minecraft:gravel", PathPreference.ALLOWED,
                "minecraft:grass_block", PathPreference.ALLOWED,
                "minecraft:farmland", PathPreference.AVOID), Set.of(), true);
    }
}
