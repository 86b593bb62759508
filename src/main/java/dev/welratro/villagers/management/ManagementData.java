/*
 * Persists the mod's per-world management state as one JSON string: the automatic-naming switch,
 * per-player capability grants with the names they were granted under, remembered villager
 * identities, and the ids still in onboarding. The codec in TYPE sends saving and loading through
 * encode and decode. Settings and grants change only through methods that take the revision the
 * caller last read. Those methods reject a stale revision and then bump it, so two editors working
 * from the same page cannot silently overwrite each other. Identity and onboarding updates skip
 * that check and mark the data dirty only when something actually changed.
 */
package dev.welratro.villagers.management;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class ManagementData extends SavedData {
    public record Identity(String name, String profession, String dimension) { }
    /**
     * The whole state is stored as a single string field named "management", so any change to the
     * stored layout happens in encode and decode rather than in the codec.
     */
    public static final SavedDataType<ManagementData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("welratro_villagers", "management"),
            ManagementData::new,
            Codec.STRING.xmap(ManagementData::decode, ManagementData::encode).fieldOf("management").codec(),
            null);

    private boolean automaticNames = true;
    /**
     * Counter checked by requireRevision; it is saved and loaded, so a stale page is still
     * rejected after the data is reloaded.
     */
    private long revision;
    private final Map<UUID, Set<Capability>> grants = new LinkedHashMap<>();
    private final Map<UUID, String> players = new LinkedHashMap<>();
    private final Map<UUID, Identity> identities = new LinkedHashMap<>();
    private final Set<UUID> onboarding = new HashSet<>();

    public boolean automaticNames() { return automaticNames; }
    public long revision() { return revision; }
    /**
     * Returns the stored immutable set, or an empty set for a player with no entry.
     */
    public Set<Capability> grants(UUID player) { return grants.getOrDefault(player, Set.of()); }
    public Map<UUID, Set<Capability>> grants() { return Map.copyOf(grants); }
    /**
     * Falls back to the UUID text when no name is stored, which is the case for any player without
     * a grant, since revoking also removes the name.
     */
    public String playerName(UUID id) { return players.getOrDefault(id, id.toString()); }
    public Identity identity(UUID id) { return identities.get(id); }
    public boolean onboarding(UUID id) { return onboarding.contains(id); }
    /**
     * add and remove report whether the set changed, so setting the same value twice does not mark
     * the data dirty.
     */
    public void onboarding(UUID id, boolean value) { if (value ? onboarding.add(id) : onboarding.remove(id)) setDirty(); }
    /**
     * put returns the previous identity, and record equality means remembering identical values
     * again leaves the data clean.
     */
    public void remember(UUID id, Identity identity) { if (!Objects.equals(identities.put(id, identity), identity)) setDirty(); }
    // Non-short-circuit so both collections are always cleared.
    public void forget(UUID id) { if (identities.remove(id) != null | onboarding.remove(id)) setDirty(); }

    public void automaticNames(boolean value, long expected) {
        requireRevision(expected);
        automaticNames = value;
        revision++;
        setDirty();
    }

    public void grant(UUID id, String name, Set<Capability> capabilities, long expected) {
        requireRevision(expected);
        // The cap applies only to adding a new player; updating or revoking an existing entry
        // still works when 4096 entries are stored.
        if (!grants.containsKey(id) && !capabilities.isEmpty() && grants.size() >= 4096) {
            throw new IllegalStateException("Maximum 4096 access entries.");
        }
        // An empty set revokes: the player's grant and stored name are both dropped instead of
        // keeping an empty entry.
        if (capabilities.isEmpty()) {
            grants.remove(id);
            players.remove(id);
        } else {
            grants.put(id, Set.copyOf(capabilities));
            players.put(id, name);
        }
        revision++;
        setDirty();
    }

    private void requireRevision(long expected) {
        if (revision != expected) {
            throw new IllegalStateException("Settings or permissions changed. Reopen this page.");
        }
    }

    static ManagementData decode(String json) {
        ManagementData data = new ManagementData();
        var root = JsonParser.parseString(json).getAsJsonObject();
        // A missing version is accepted and read with the current layout; any number other than 1
        // fails the load.
        if (root.has("version") && root.get("version").getAsInt() != 1) {
            throw new IllegalStateException("Unknown More Life management data version.");
        }
        if (root.has("automaticNames")) data.automaticNames = root.get("automaticNames").getAsBoolean();
        if (root.has("revision")) data.revision = root.get("revision").getAsLong();
        if (root.has("grants")) root.getAsJsonObject("grants").entrySet().forEach(e -> {
            EnumSet<Capability> values = EnumSet.noneOf(Capability.class);
            // Names must match Capability constants exactly, so an unknown name makes valueOf
            // throw and the load fails.
            e.getValue().getAsJsonArray().forEach(c -> values.add(Capability.valueOf(c.getAsString())));
            data.grants.put(UUID.fromString(e.getKey()), Set.copyOf(values));
        });
        if (root.has("players")) root.getAsJsonObject("players").entrySet().forEach(
                e -> data.players.put(UUID.fromString(e.getKey()), e.getValue().getAsString()));
        if (root.has("identities")) root.getAsJsonObject("identities").entrySet().forEach(e -> {
            var i = e.getValue().getAsJsonObject();
            data.identities.put(UUID.fromString(e.getKey()), new Identity(
                    i.get("name").getAsString(), i.get("profession").getAsString(), i.get("dimension").getAsString()));
        });
        if (root.has("onboarding")) root.getAsJsonArray("onboarding").forEach(e -> data.onboarding.add(UUID.fromString(e.getAsString())));
        return data;
    }

    static String encode(ManagementData data) {
        JsonObject root = new JsonObject();
        root.addProperty("version", 1);
        root.addProperty("automaticNames", data.automaticNames);
        root.addProperty("revision", data.revision);
        JsonObject grants = new JsonObject();
        data.grants.forEach((id, values) -> {
            JsonArray a = new JsonArray();
            // Sorting by enum order keeps the saved array stable whatever the set's iteration
            // order.
            values.stream().sorted().forEach(c -> a.add(c.name()));
            grants.add(id.toString(), a);
        });
        root.add("grants", grants);
        JsonObject players = new JsonObject();
        data.players.forEach((id, name) -> players.addProperty(id.toString(), name));
        root.add("players", players);
        JsonObject identities = new JsonObject();
        data.identities.forEach((id, i) -> {
            JsonObject o = new JsonObject();
            o.addProperty("name", i.name()); o.addProperty("profession", i.profession());
            o.addProperty("dimension", i.dimension()); identities.add(id.toString(), o);
        });
        root.add("identities", identities);
        JsonArray onboarding = new JsonArray();
        data.onboarding.forEach(id -> onboarding.add(id.toString()));
        root.add("onboarding", onboarding);
        return root.toString();
    }
}
