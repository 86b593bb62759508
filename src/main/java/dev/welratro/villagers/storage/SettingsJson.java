/*
 * Reads and writes the whole settings document of the villager store as a Gson tree, organised
 * around the immutable Archive record. decode accepts schema versions 1 through 4. It migrates
 * version 1 records, and it moves any record that fails to load into a quarantine map that keeps
 * the raw JSON. If the document as a whole cannot be read, the archive is marked read-only and
 * keeps a copy of the input. encode then hands that copy back unchanged, so unreadable data
 * survives a save. Otherwise encode always writes the current schema version, so older documents
 * are upgraded the first time they are saved.
 */
package dev.welratro.villagers.storage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.welratro.base.domain.MovementProfile;
import dev.welratro.villagers.domain.VillagerConfig;
import dev.welratro.villagers.domain.WalkingRules;
import dev.welratro.villagers.domain.library.VillageLibrary;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public final class SettingsJson {
    public static final int SCHEMA_VERSION = 4;
    /**
     * serializeNulls makes null fields appear as explicit JSON nulls instead of being left out.
     */
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private SettingsJson() {}

    /**
     * records and quarantined are both written under the same "villagers" object on encode.
     * original is only read when readOnly is true, and both read-only constructions in decode fill
     * it.
     */
    public record Archive(
            Map<UUID, VillagerConfig> records,
            Map<String, JsonElement> quarantined,
            boolean allowSelfClaim,
            boolean readOnly,
            JsonElement original,
            MovementProfile sharedPalette,
            long paletteRevision,
            VillageLibrary library
    ) {
        public Archive(Map<UUID, VillagerConfig> records, Map<String, JsonElement> quarantined,
                       boolean allowSelfClaim, boolean readOnly, JsonElement original) {
            // The short forms default to the vanilla movement profile, palette revision 0 and an
            // empty library.
            this(records, quarantined, allowSelfClaim, readOnly, original, MovementProfile.vanilla(), 0, VillageLibrary.empty());
        }

        public Archive(Map<UUID, VillagerConfig> records, Map<String, JsonElement> quarantined,
                       boolean allowSelfClaim, boolean readOnly, JsonElement original,
                       MovementProfile sharedPalette, long paletteRevision) {
            this(records, quarantined, allowSelfClaim, readOnly, original, sharedPalette, paletteRevision, VillageLibrary.empty());
        }

        /**
         * Every constructor path runs these checks. Because decode builds its archive inside its
         * outer try, a stored palette that names excluded locations, or a negative revision, turns
         * the whole document read-only.
         */
        public Archive {
            // The palette is normalized before the excluded-locations check, so the check applies
            // to the normalized value.
            sharedPalette = WalkingRules.normalize(Objects.requireNonNull(sharedPalette));
            library = Objects.requireNonNull(library);
            if (!sharedPalette.excludedLocations().isEmpty()) throw new IllegalArgumentException(
                    "A shared palette cannot refer to private places."
            );
            if (paletteRevision < 0) throw new IllegalArgumentException("Invalid palette revision.");
        }
    }

    /**
     * Problems are handled at two levels. A bad record is quarantined under its own key while
     * loading goes on. A bad top-level field, such as a missing schemaVersion, a missing villagers
     * object or an unparsable palette, makes the whole archive read-only.
     */
    public static Archive decode(JsonElement root) {
        Map<UUID, VillagerConfig> records = new LinkedHashMap<>();
        Map<String, JsonElement> quarantined = new LinkedHashMap<>();
        try {
            JsonObject object = root.getAsJsonObject();
            int version = object.get("schemaVersion").getAsInt();
            // An unrecognised version is treated as read-only rather than guessed at, and the deep
            // copy is what encode will later write back verbatim.
            if (version != SCHEMA_VERSION && version != 3 && version != 2 && version != 1) {
                return new Archive(records, quarantined, false, true, root.deepCopy());
            }
            // A missing allowSelfClaim flag reads as false.
            boolean allowSelfClaim = object.has("allowSelfClaim")
                    && object.get("allowSelfClaim").getAsBoolean();
            JsonObject saved = object.getAsJsonObject("villagers");
            for (Map.Entry<String, JsonElement> entry : saved.entrySet()) {
                try {
                    UUID id = UUID.fromString(entry.getKey());
                    // Only version 1 needs migration. Versions 2 to 4 are deserialized directly
                    // into VillagerConfig.
                    VillagerConfig config = version == 1
                            ? LegacySettingsMigrator.migrate(entry.getValue().getAsJsonObject())
                            : GSON.fromJson(entry.getValue(), VillagerConfig.class);
                    // A record whose map key disagrees with its embedded villagerId is
                    // quarantined, which keeps each records key equal to its config's id.
                    if (!id.equals(config.villagerId())) throw new IllegalArgumentException("Villager identity mismatch");
                    records.put(id, config);
                    // After a successful migration the raw v1 record is kept under a "legacy_v1_"
                    // key. That key is not a UUID, so after encode and a later decode at version
                    // 4, UUID.fromString fails on it and it lands in quarantine again under the
                    // same key. The backup therefore persists until something removes it.
                    if (version == 1) quarantined.put("legacy_v1_" + id, entry.getValue().deepCopy());
                } catch (RuntimeException ignored) {
                    // The key is stored as-is, so keys that are not UUIDs also survive a round
                    // trip.
                    quarantined.put(entry.getKey(), entry.getValue().deepCopy());
                }
            }
            MovementProfile sharedPalette = object.has("sharedPalette")
                    ? GSON.fromJson(object.get("sharedPalette"), MovementProfile.class)
                    : MovementProfile.vanilla();
            long paletteRevision = object.has("paletteRevision") ? object.get("paletteRevision").getAsLong() : 0L;
            VillageLibrary library = object.has("library")
                    ? GSON.fromJson(object.get("library"), VillageLibrary.class)
                    : VillageLibrary.empty();
            return new Archive(records, quarantined, allowSelfClaim, false, null, sharedPalette, paletteRevision, library);
        } catch (RuntimeException ignored) {
            // Records decoded before the failure stay in the returned map and can still be found,
            // but encode will ignore them and write only the original.
            return new Archive(records, quarantined, false, true, root.deepCopy());
        }
    }

    public static JsonElement encode(Archive archive) {
        // A read-only archive is returned as a deep copy, so callers cannot mutate the stored
        // original.
        if (archive.readOnly()) return archive.original().deepCopy();
        JsonObject root = new JsonObject();
        root.addProperty("schemaVersion", SCHEMA_VERSION); root.addProperty("allowSelfClaim", archive.allowSelfClaim());
        root.add("sharedPalette", GSON.toJsonTree(archive.sharedPalette()));
        root.addProperty("paletteRevision", archive.paletteRevision());
        root.add("library", GSON.toJsonTree(archive.library()));
        JsonObject villagers = new JsonObject();
        archive.records().forEach((id, config) -> villagers.add(id.toString(), GSON.toJsonTree(config)));
        // Quarantined entries are added after the records into the same object; JsonObject.add
        // replaces an existing key, so on a key clash the quarantined copy is what gets written.
        archive.quarantined().forEach((id, element) -> villagers.add(id, element.deepCopy()));
        root.add("villagers", villagers); return root;
    }
}
