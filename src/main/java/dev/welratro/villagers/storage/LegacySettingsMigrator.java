/*
 * Converts one schema-version-1 villager record, given as a Gson tree, into a VillagerConfig. Each
 * stored location's region is turned into a polygon of vertices with a y range. The former home
 * location gets sleeping only when the old sleep policy is not DISABLED. A schedule is kept only
 * in SCHEDULE mode, with one entry per start minute. Any missing or malformed field throws a
 * runtime exception that reaches the caller unchanged.
 */
package dev.welratro.villagers.storage;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.welratro.base.domain.MovementProfile;
import dev.welratro.base.domain.Point;
import dev.welratro.base.domain.Region;
import dev.welratro.base.domain.ScheduleEntry;
import dev.welratro.base.domain.Vertex;
import dev.welratro.villagers.domain.ActivityType;
import dev.welratro.villagers.domain.BehaviorSettings;
import dev.welratro.villagers.domain.Location;
import dev.welratro.villagers.domain.VillagerConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class LegacySettingsMigrator {
    private static final Gson GSON = new Gson();

    private LegacySettingsMigrator() {}

    /**
     * Builds the result in three passes over the old tree: locations first, then schedule entries,
     * then the top-level identity and flags. The locations map is a LinkedHashMap, so it keeps the
     * order the locations had in the JSON object.
     */
    static VillagerConfig migrate(JsonObject old) {
        Map<UUID, Location> locations = new LinkedHashMap<>();
        JsonObject legacyHome = object(old, "home");
        JsonObject legacySleep = object(old, "sleep");
        JsonObject behavior = object(old, "behavior");
        // The home's locationId is read before the loop because the sleep flag of every location
        // depends on it; with no home object it stays null and no location can allow sleep.
        UUID formerHome = legacyHome == null ? null : UUID.fromString(legacyHome.get("locationId").getAsString());
        for (Map.Entry<String, JsonElement> entry : old.getAsJsonObject("locations").entrySet()) {
            JsonObject value = entry.getValue().getAsJsonObject();
            JsonObject area = value.getAsJsonObject("region");
            Point min = GSON.fromJson(area.get("minimum"), Point.class);
            Point max = GSON.fromJson(area.get("maximum"), Point.class);
            List<Vertex> points = new ArrayList<>();
            // Any shape other than CIRCLE, including unknown ones, falls through to the
            // axis-aligned rectangle built from the minimum and maximum corners.
            if (area.get("shape").getAsString().equals("CIRCLE")) {
                double radius = area.get("radius").getAsDouble();
                // The circle's centre is the midpoint of the stored bounds, while the radius comes
                // from its own field, so the bounds only place the circle. For example, minimum x
                // 0 and maximum x 10 give centerX 5.
                double centerX = (min.x() + max.x()) / 2.0;
                double centerZ = (min.z() + max.z()) / 2.0;
                // Approximate the circle with a 32-sided polygon.
                for (int i = 0; i < 32; i++) {
                    // Each step is 2π/32, so the 32 vertices cover one full turn exactly once. For
                    // example, i = 8 gives π/2, which puts the vertex at (centerX, centerZ +
                    // radius).
                    double angle = Math.PI * i / 16.0;
                    points.add(new Vertex(
                            centerX + Math.cos(angle) * radius,
                            centerZ + Math.sin(angle) * radius
                    ));
                }
            } else {
                // The corners go min-min, max-min, max-max, min-max, which walks the rectangle's
                // outline in order without crossing edges.
                points.addAll(List.of(
                        new Vertex(min.x(), min.z()),
                        new Vertex(max.x(), min.z()),
                        new Vertex(max.x(), max.z()),
                        new Vertex(min.x(), max.z())
                ));
            }
            UUID locationId = UUID.fromString(entry.getKey());
            // Only the location whose id equals the old home id can allow sleep. The check is
            // null-safe because equals(null) is false when there is no home.
            boolean sleepAllowed = locationId.equals(formerHome) && legacySleep != null
                    && !legacySleep.get("policy").getAsString().equals("DISABLED");
            locations.put(locationId, new Location(
                    locationId,
                    value.get("name").getAsString(),
                    value.get("dimension").getAsString(),
                    new Region(points, min.y(), max.y()),
                    value.get("facing").getAsFloat(),
                    sleepAllowed,
                    ActivityType.WANDER,
                    MovementProfile.vanilla()
            ));
        }
        List<ScheduleEntry<ActivityType>> entries = new ArrayList<>();
        if (behavior != null && behavior.get("mode").getAsString().equals("SCHEDULE")) {
            // Holds the start minutes already taken. If two entries share a start minute, only the
            // first in array order is kept and the later ones are dropped silently.
            Set<Integer> used = new HashSet<>();
            for (JsonElement element : behavior.getAsJsonArray("schedule")) {
                JsonObject entry = element.getAsJsonObject();
                int start = entry.get("startMinute").getAsInt();
                if (!used.add(start)) continue;
                entries.add(new ScheduleEntry<>(
                        UUID.fromString(entry.get("id").getAsString()),
                        start,
                        UUID.fromString(entry.get("locationId").getAsString()),
                        entry.get("activity").getAsString().equals("STAY") ? ActivityType.STAY : ActivityType.WANDER
                ));
            }
        }
        // The free location defaults to the former home and is replaced only when the behavior
        // object names one explicitly.
        UUID freeLocationId = formerHome;
        if (behavior != null && !behavior.get("freeLocationId").isJsonNull()) {
            freeLocationId = UUID.fromString(behavior.get("freeLocationId").getAsString());
        }
        Set<UUID> trusted = new HashSet<>();
        for (JsonElement element : old.getAsJsonArray("trustedPlayers")) {
            trusted.add(UUID.fromString(element.getAsString()));
        }
        return new VillagerConfig(
                UUID.fromString(old.get("villagerId").getAsString()),
                UUID.fromString(old.get("ownerId").getAsString()),
                trusted,
                old.get("revision").getAsLong(),
                old.get("enabled").getAsBoolean(),
                locations,
                new BehaviorSettings(freeLocationId, entries, formerHome),
                GSON.fromJson(old.get("movement"), MovementProfile.class),
                null
        );
    }

    /**
     * Returns null both when the key is absent and when it holds JSON null, so callers need a
     * single null check for optional sections.
     */
    private static JsonObject object(JsonObject source, String name) {
        return source.has(name) && !source.get(name).isJsonNull() ? source.getAsJsonObject(name) : null;
    }
}
