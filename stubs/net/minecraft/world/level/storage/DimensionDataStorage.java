// Stand-in for Minecraft's DimensionDataStorage: one instance per saved data id, read from and written to <world>/data.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import com.mojang.logging.LogUtils;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import org.slf4j.Logger;

/**
 * Keeps saved data as plain SNBT text in .snbt files under a namespace folder, where the game
 * writes compressed NBT .dat files, and never uses the type's dataFixType when reading.
 */
public class DimensionDataStorage {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final Path folder;
    private final Map<Identifier, Entry<?>> cache = new LinkedHashMap<>();

    private record Entry<T extends SavedData>(SavedDataType<T> type, T data) {
        void save(Path file) throws IOException {
            CompoundTag root = new CompoundTag();
            root.put("data", type.codec().encode(data));
            Files.createDirectories(file.getParent());
            Files.writeString(file, root.toString(), StandardCharsets.UTF_8);
            data.setDirty(false);
        }
    }

    public DimensionDataStorage(Path folder) {
        this.folder = folder;
    }

    /** The stored instance for this type: read from disk the first time, or made fresh (and dirty) when absent or unreadable. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        Entry<?> entry = cache.get(type.id());
        if (entry == null) {
            entry = new Entry<>(type, read(type));
            cache.put(type.id(), entry);
        }
        return (T) entry.data();
    }

    private <T extends SavedData> T read(SavedDataType<T> type) {
        Path file = file(type.id());
        if (Files.exists(file)) {
            try {
                return type.codec().decode(TagParser.parseCompoundFully(Files.readString(file, StandardCharsets.UTF_8)).get("data"));
            } catch (IOException | RuntimeException e) {
                LOGGER.error("Error loading saved data: {}", type.id(), e);
            }
        }
        T fresh = type.constructor().get();
        fresh.setDirty();
        return fresh;
    }

    /** Writes every dirty (or never written) instance. */
    public void saveAndJoin() {
        for (Entry<?> entry : cache.values()) {
            Path file = file(entry.type().id());
            if (!entry.data().isDirty() && Files.exists(file)) continue;
            try {
                entry.save(file);
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot write saved data " + file, e);
            }
        }
    }

    private Path file(Identifier id) {
        return folder.resolve(id.getNamespace()).resolve(id.getPath() + ".snbt");
    }
}
