/*
 * Stores the villager settings archive as Minecraft SavedData and implements the repository on top
 * of it. The codec stores the encoded JSON as UTF-8 bytes in a "settings" field. Every change
 * replaces or updates the single archive field and calls setDirty. Methods driven by player edits
 * check revisions and throw when the data is read-only. Background recorders such as problems,
 * journeys, choices and forget return silently instead.
 */
package dev.welratro.villagers.storage;

import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;

import dev.welratro.base.domain.JourneyCheckpoint;
import dev.welratro.base.domain.MovementProfile;
import dev.welratro.villagers.domain.ProblemRecord;
import dev.welratro.villagers.domain.VillagerConfig;
import dev.welratro.villagers.domain.library.VillageLibrary;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class VillagerSavedData extends SavedData implements VillagerRepository {
    public static final SavedDataType<VillagerSavedData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("villagerlife", "villagers"),
            VillagerSavedData::new,
            Codec.BYTE_BUFFER.xmap(
                    bytes -> {
                        byte[] copy = new byte[bytes.remaining()];
                        // duplicate() copies the bytes without moving the position of the buffer
                        // passed in, which stays with the codec.
                        bytes.duplicate().get(copy); return decode(copy);
                    },
                    data -> ByteBuffer.wrap(
                            SettingsJson.encode(data.archive).toString().getBytes(StandardCharsets.UTF_8)
                    )
            ).fieldOf("settings").codec(),
            null
    );
    private SettingsJson.Archive archive;

    private static VillagerSavedData decode(byte[] data) {
        return new VillagerSavedData(SettingsJson.decode(
                JsonParser.parseString(new String(data, StandardCharsets.UTF_8))
        ));
    }

    public VillagerSavedData() {
        // A new world starts with an empty, writable archive that has no original copy.
        this(new SettingsJson.Archive(new LinkedHashMap<>(), new LinkedHashMap<>(), false, false, null));
    }

    private VillagerSavedData(SettingsJson.Archive archive) { this.archive = archive; }

    @Override
    public Optional<VillagerConfig> find(UUID villagerId) {
        return Optional.ofNullable(archive.records().get(villagerId));
    }

    @Override
    public Collection<VillagerConfig> all() { return List.copyOf(archive.records().values()); }

    @Override
    public Map<String, String> recoveryNotices() {
        LinkedHashMap<String, String> notices = new LinkedHashMap<>();
        if (archive.readOnly()) notices.put("World data", "Stored data requires recovery. Editing is disabled; original data is preserved.");
        // Legacy backup keys ("legacy_v1_…") are quarantined too, so each migrated v1 villager
        // also gets a notice.
        archive.quarantined().keySet().forEach(id -> notices.put(
                id, "This record could not be loaded. Original data is preserved for recovery."));
        return Map.copyOf(notices);
    }

    @Override
    public VillagerConfig save(VillagerConfig replacement, long expectedRevision) {
        requireWritable();
        VillagerConfig current = archive.records().get(replacement.villagerId());
        // A villager with no record has revision -1, so creating one requires expectedRevision -1
        // and stores revision 0. For example, a current revision of 3 with 3 expected saves
        // revision 4.
        long currentRevision = current == null ? -1L : current.revision();
        if (currentRevision != expectedRevision) throw new IllegalStateException("Settings changed. Open the menu again.");
        // This check runs after the revision check. A quarantined id has no record, so it only
        // reaches this line when -1 was expected.
        if (archive.quarantined().containsKey(replacement.villagerId().toString())) {
            throw new IllegalStateException("This record needs recovery before it can be edited.");
        }
        // Saving always clears the journey checkpoint, whatever the replacement carried.
        VillagerConfig saved = replacement.withRevision(currentRevision + 1).withJourney(null);
        archive.records().put(replacement.villagerId(), saved);
        setDirty(); return saved;
    }

    @Override
    public void remove(UUID villagerId, long expectedRevision) {
        requireWritable();
        VillagerConfig current = archive.records().get(villagerId);
        if (current == null || current.revision() != expectedRevision) {
            throw new IllegalStateException("Settings changed.");
        }
        archive.records().remove(villagerId);
        // Drops the villager from the library as well. Quarantined entries are left in place;
        // forget is what removes them.
        replaceLibrary(archive.library().withoutVillager(villagerId));
        setDirty();
    }

    @Override
    public void saveBatch(List<VillagerConfig> configs, VillageLibrary library, long expectedLibraryRevision) {
        requireWritable();
        if (archive.library().revision() != expectedLibraryRevision) {
            throw new IllegalStateException("The library changed. Reopen this menu.");
        }
        Set<UUID> ids = new HashSet<>();
        List<VillagerConfig> next = new ArrayList<>();
        for (VillagerConfig config : configs) {
            VillagerConfig current = archive.records().get(config.villagerId());
            if (!ids.add(config.villagerId()) || current == null
                    || current.revision() != config.revision()
                    || archive.quarantined().containsKey(config.villagerId().toString())) {
                throw new IllegalStateException("A selected villager changed or needs recovery. Nothing was applied.");
            }
            next.add(config.withRevision(current.revision() + 1).withJourney(null));
        }
        // Library choices of the edited villagers are removed, and the rest are carried over into
        // the new library revision.
        LinkedHashMap<UUID, VillageLibrary.Choice> choices =
                new LinkedHashMap<>(archive.library().choices());
        ids.forEach(choices::remove);
        VillageLibrary updated = library.edited(expectedLibraryRevision + 1, choices);
        next.forEach(config -> archive.records().put(config.villagerId(), config));
        // replaceLibrary sets the dirty flag, which also covers the record puts just above it.
        replaceLibrary(updated);
    }

    @Override
    public void recordProblem(UUID villagerId, ProblemRecord problem) {
        if (archive.readOnly()) return;
        VillagerConfig current = archive.records().get(villagerId);
        // An unchanged problem returns early so the data is not marked dirty for nothing.
        if (current == null || Objects.equals(current.problem(), problem)) return;

        archive.records().put(villagerId, current.withProblem(problem));
        setDirty();
    }

    @Override
    public void recordJourney(UUID villagerId, JourneyCheckpoint journey) {
        if (archive.readOnly()) return;
        VillagerConfig current = archive.records().get(villagerId);
        if (current == null || Objects.equals(current.journey(), journey)) return;
        archive.records().put(villagerId, current.withJourney(journey));
        setDirty();
    }

    @Override
    public void forget(UUID villagerId) {
        if (archive.readOnly()) return;
        boolean changed = archive.records().remove(villagerId) != null;
        // Forgetting also deletes both quarantine forms of the id, its raw key and its legacy v1
        // backup, and marks the data dirty only if something was actually removed.
        changed |= archive.quarantined().remove(villagerId.toString()) != null;
        changed |= archive.quarantined().remove("legacy_v1_" + villagerId) != null;
        if (changed) {
            replaceLibrary(archive.library().withoutVillager(villagerId));
            setDirty();
        }
    }

    @Override
    public boolean allowSelfClaim() { return archive.allowSelfClaim(); }

    @Override
    public void setAllowSelfClaim(boolean value) {
        requireWritable();
        // Archive is immutable, so flags are changed by building a new one that shares the same
        // record and quarantine maps. readOnly false and null original hold because
        // requireWritable has already passed.
        archive = new SettingsJson.Archive(
                archive.records(), archive.quarantined(), value, false, null,
                archive.sharedPalette(), archive.paletteRevision(), archive.library()
        );
        setDirty();
    }

    @Override
    public MovementProfile sharedPalette() { return archive.sharedPalette(); }

    @Override
    public long paletteRevision() { return archive.paletteRevision(); }

    @Override
    public void savePalette(MovementProfile palette, long expectedRevision) {
        requireWritable();
        if (expectedRevision != archive.paletteRevision()) {
            throw new IllegalStateException("Another player changed the shared palette. Reopen Walking rules.");
        }
        // Saving an identical palette neither bumps the revision nor marks the data dirty.
        if (palette.equals(archive.sharedPalette())) return;
        // The Archive constructor rejects a palette with excluded locations or a negative
        // revision. The field is assigned only after construction succeeds, so on rejection the
        // archive stays unchanged.
        archive = new SettingsJson.Archive(
                archive.records(), archive.quarantined(), archive.allowSelfClaim(),
                false, null, palette, archive.paletteRevision() + 1, archive.library()
        );
        setDirty();
    }

    @Override
    public VillageLibrary library() { return archive.library(); }

    @Override
    public void saveLibrary(VillageLibrary library, long expectedRevision) {
        requireWritable();
        if (archive.library().revision() != expectedRevision) {
            throw new IllegalStateException("The shared library changed. Reopen this menu.");
        }
        // The stored choices are handed to edited rather than any carried in the argument, and the
        // library revision goes up by exactly one.
        replaceLibrary(library.edited(expectedRevision + 1, archive.library().choices()));
    }

    @Override
    public void recordChoice(UUID villagerId, VillageLibrary.Choice choice) {
        if (archive.readOnly() || Objects.equals(archive.library().choices().get(villagerId), choice)) return;
        replaceLibrary(archive.library().withChoice(villagerId, choice));
    }

    /**
     * Rebuilds the archive as writable with no original copy. Every caller has already checked or
     * required writability, so this never clears read-only data.
     */
    private void replaceLibrary(VillageLibrary updated) {
        archive = new SettingsJson.Archive(archive.records(), archive.quarantined(),
                archive.allowSelfClaim(), false, null, archive.sharedPalette(),
                archive.paletteRevision(), updated);
        setDirty();
    }

    private void requireWritable() {
        if (archive.readOnly()) throw new IllegalStateException("The saved data has an unknown or damaged version.");
    }
}
