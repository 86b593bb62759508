/*
 * Checks that SettingsJson keeps world settings through a write and a read. A current archive with
 * many fields filled must come back equal. A hand-written version 1 document must migrate into
 * current records, with entries that cannot be read set aside in quarantine. Both tests pass
 * through the text form, so anything the encoder writes but the decoder misreads shows up as an
 * inequality.
 */
package dev.welratro.villagers.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import dev.welratro.base.domain.JourneyCheckpoint;
import dev.welratro.base.domain.MovementProfile;
import dev.welratro.base.domain.PathPreference;
import dev.welratro.base.domain.Point;
import dev.welratro.base.domain.Region;
import dev.welratro.base.domain.ScheduleEntry;
import dev.welratro.base.domain.Vertex;
import dev.welratro.villagers.domain.ActivityType;
import dev.welratro.villagers.domain.BehaviorSettings;
import dev.welratro.villagers.domain.Location;
import dev.welratro.villagers.domain.SleepWindow;
import dev.welratro.villagers.domain.VillagerConfig;
import dev.welratro.villagers.domain.library.DestinationRef;
import dev.welratro.villagers.domain.library.Routine;
import dev.welratro.villagers.domain.library.RoutineAssignment;
import dev.welratro.villagers.domain.library.VillageLibrary;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class SettingsJsonTest {
    private static SettingsJson.Archive reload(SettingsJson.Archive archive) {
        // Encodes to a JSON tree, prints it and parses the text back before decoding, so the
        // written text itself is checked, not only the tree in memory.
        return SettingsJson.decode(JsonParser.parseString(SettingsJson.encode(archive).toString()));
    }

    @Test
    void worldDataRoundTrips() {
        UUID villager = UUID.randomUUID(), home = UUID.randomUUID(), field = UUID.randomUUID();
        // A LinkedHashMap fixes the order: grass first, then dirt path. The last assertion needs
        // the loaded blocks in that same order.
        var rules = new LinkedHashMap<String, PathPreference>();
        rules.put("minecraft:grass_block", PathPreference.FORBIDDEN); rules.put("minecraft:dirt_path", PathPreference.ALLOWED);
        // A non-rectangular outline with a fractional corner, height and facing, in the longer
        // Location form with movement profile, point list and sleep window, so all of these must
        // survive the trip.
        Location homePlace = new Location(home, "Home", "minecraft:overworld", new Region(List.of(new Vertex(0, 0),
                new Vertex(6, 0), new Vertex(6, 3), new Vertex(2.5, 6)), 64, 68.5), 90.5F, true, ActivityType.STAY,
                new MovementProfile(true, rules, Set.of(), false, true, true), List.of(new Point(1.5, 64, 2.5)), new SleepWindow(1_260, 360));
        Location fieldPlace = new Location(field, "Field", "minecraft:overworld", new Region(List.of(new Vertex(20, 20),
                new Vertex(21, 20), new Vertex(21, 21), new Vertex(20, 21)), 63, 65), 0F);
        var schedule = List.of(new ScheduleEntry<>(UUID.randomUUID(), 480, field, ActivityType.PATROL),
                new ScheduleEntry<>(UUID.randomUUID(), 1_200, home, ActivityType.LOOK_AROUND));
        var config = new VillagerConfig(villager, UUID.randomUUID(), Set.of(UUID.randomUUID()), 7, true,
                Map.of(home, homePlace, field, fieldPlace), new BehaviorSettings(home, schedule, field),
                new MovementProfile(true, rules, Set.of(field), true), null,
                new JourneyCheckpoint(UUID.randomUUID(), home, "minecraft:overworld", 1, null), true);
        // A library assignment whose routine has one 10:00 entry, with an option that holds the
        // strings rain and night.
        var routine = new Routine(UUID.randomUUID(), "Rainy days", List.of(new Routine.Entry(UUID.randomUUID(), 600,
                List.of(new Routine.Option(DestinationRef.personal(home), 2, null, Set.of("rain", "night"))))));
        var library = VillageLibrary.empty().withAssignment(villager, new RoutineAssignment(null, null, routine, home, field, null));
        var archive = new SettingsJson.Archive(Map.of(villager, config), Map.of(), true, false, null,
                new MovementProfile(true, Map.of("minecraft:gravel", PathPreference.FORBIDDEN), Set.of(), false), 2, library);

        var loaded = reload(archive);
        assertFalse(loaded.readOnly());
        assertEquals(archive.records(), loaded.records());
        assertEquals(archive.sharedPalette(), loaded.sharedPalette());
        assertEquals(archive.library(), loaded.library());
        // Map equality ignores order, so this compares the key sequences separately.
        assertEquals(List.copyOf(rules.keySet()), List.copyOf(loaded.records().get(villager).locations().get(home).route().blocks().keySet()));
    }

    @Test
    void versionOneDocumentMigrates() {
        String villager = UUID.randomUUID().toString(), home = UUID.randomUUID().toString(), field = UUID.randomUUID().toString();
        String work = UUID.randomUUID().toString(), evening = UUID.randomUUID().toString();
        // Placeholders: 1 is the villager, 2 a random owner id, 3 the home, 4 the field, and 5 and
        // 6 the ids of the first two schedule entries. The hut is a BOX, the field is a CIRCLE of
        // radius 3 within 10 to 20, and broken holds a villager id that is not a UUID.
        String document = """
            {"schemaVersion": 1, "villagers": {"%1$s": {
              "villagerId": "%1$s", "ownerId": "%2$s", "trustedPlayers": [], "revision": 3, "enabled": true,
              "home": {"locationId": "%3$s"}, "sleep": {"policy": "BED"},
              "behavior": {"mode": "SCHEDULE", "freeLocationId": null, "schedule": [
                {"id": "%5$s", "startMinute": 480, "locationId": "%4$s", "activity": "WORK"},
                {"id": "%6$s", "startMinute": 1200, "locationId": "%3$s", "activity": "STAY"},
                {"id": "%2$s", "startMinute": 480, "locationId": "%3$s", "activity": "STAY"}]},
              "movement": {"enabled": true, "blocks": {"minecraft:dirt_path": "PREFERRED", "minecraft:sand": "FORBIDDEN"}, "excludedLocations": [], "variation": false},
              "locations": {
                "%3$s": {"name": "Hut", "dimension": "minecraft:overworld", "facing": 180,
                  "region": {"shape": "BOX", "minimum": {"x": 0, "y": 64, "z": 0}, "maximum": {"x": 5, "y": 67, "z": 4}}},
                "%4$s": {"name": "Field", "dimension": "minecraft:overworld", "facing": 0,
                  "region": {"shape": "CIRCLE", "radius": 3, "minimum": {"x": 10, "y": 63, "z": 10}, "maximum": {"x": 20, "y": 66, "z": 20}}}}},
              "broken": {"villagerId": "nope"}}}
            """.formatted(villager, UUID.randomUUID(), home, field, work, evening);
        var loaded = SettingsJson.decode(JsonParser.parseString(document));
        VillagerConfig config = loaded.records().get(UUID.fromString(villager));
        Location hut = config.locations().get(UUID.fromString(home)), circle = config.locations().get(UUID.fromString(field));
        // Points on each side of the box's x = 5 face, and on each side of z = 18 in the circle,
        // check that both old shapes became regions with matching bounds.
        assertTrue(hut.region().contains(new Point(4.6, 64, 3.6), 0.6, 1.95));
        assertFalse(hut.region().contains(new Point(4.8, 64, 2), 0.6, 1.95));
        assertTrue(circle.region().contains(new Point(15, 63, 17.6), 0.6, 1.95));
        assertFalse(circle.region().contains(new Point(15, 63, 18.5), 0.6, 1.95));
        // The hut, which the old home points to, allows sleep; the field does not.
        assertTrue(hut.sleepAllowed() && !circle.sleepAllowed());
        // The repeated 08:00 entry is dropped; anything but STAY becomes WANDER.
        assertEquals(List.of(480, 1_200), config.behavior().schedule().stream().map(ScheduleEntry::startMinute).toList());
        // The kept 08:00 entry is the first one, WORK at the field, because its activity reads
        // WANDER rather than the duplicate's STAY.
        assertEquals(List.of(ActivityType.WANDER, ActivityType.STAY), config.behavior().schedule().stream().map(ScheduleEntry::activity).toList());
        assertEquals(UUID.fromString(home), config.behavior().defaultLocationId());
        // The old PREFERRED reads back as ALLOWED; FORBIDDEN is kept.
        assertEquals(Map.of("minecraft:dirt_path", PathPreference.ALLOWED, "minecraft:sand", PathPreference.FORBIDDEN), config.movement().blocks());
        assertTrue(config.movement().enabled() && !config.movement().onlyListed());
        // Quarantine holds the unreadable broken entry and, under legacy_v1_ plus the villager id,
        // an entry for the migrated villager.
        assertEquals(Set.of("broken", "legacy_v1_" + villager), loaded.quarantined().keySet());
        // Saved again it is a version 4 document that reads back the same.
        var again = reload(loaded);
        assertEquals(loaded.records(), again.records());
        // Quarantined entries are compared by key only.
        assertEquals(loaded.quarantined().keySet(), again.quarantined().keySet());
    }
}
