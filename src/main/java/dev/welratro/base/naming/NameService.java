package dev.welratro.base.naming;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.npc.villager.Villager;

import org.slf4j.Logger;

/**
 * Gives villagers names from a pool (a JSON list of names at {@code data/<namespace>/<path>} on
 * the classpath) and tells automatic names from names set by players or Name Tags.
 */
public final class NameService {
    public static final int MAX_LENGTH = 48;
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Map<String, List<String>> POOLS = new ConcurrentHashMap<>();

    private NameService() {}

    /**
     * Names the villager once: an existing custom name is kept as VANILLA_EXISTING, otherwise a
     * name from the pool is set. An empty or missing pool leaves the villager unnamed.
     */
    public static void initialize(Villager villager, Identifier pool) {
        NamedEntity named = (NamedEntity) villager;
        if (named.welratro$nameState() != null) return;
        if (villager.hasCustomName()) {
            named.welratro$nameState(new NameState(pool.toString(), NameState.Source.VANILLA_EXISTING,
                    villager.getCustomName().getString()));
            return;
        }
        List<String> names = names(pool);
        if (names.isEmpty()) return;
        // The villager's UUID picks the name, so the same villager always gets the same one.
        String name = names.get(Math.floorMod(villager.getUUID().hashCode(), names.size()));
        villager.setCustomName(Component.literal(name));
        named.welratro$nameState(new NameState(pool.toString(), NameState.Source.GENERATED, name));
    }

    /** Drops the state; an automatic name from this pool is removed while it is unchanged. */
    public static void removeConfiguration(Villager villager, Identifier pool) {
        NamedEntity named = (NamedEntity) villager;
        NameState state = named.welratro$nameState();
        if (state == null) return;
        if (state.source() == NameState.Source.GENERATED && state.pool().equals(pool.toString())
                && villager.hasCustomName() && villager.getCustomName().getString().equals(state.name())) {
            villager.setCustomName(null);
        }
        named.welratro$nameState(null);
    }

    /** Returns the name without surrounding blanks, or throws when it is not 1-48 characters. */
    public static String validate(String name) {
        String stripped = name == null ? "" : name.strip();
        if (stripped.isEmpty() || stripped.length() > MAX_LENGTH) {
            throw new IllegalArgumentException("A name needs 1 to " + MAX_LENGTH + " characters.");
        }
        if (stripped.chars().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException("A name cannot contain control characters.");
        }
        return stripped;
    }

    /** Sets a player's chosen name, which {@link #removeConfiguration} keeps. */
    public static void rename(Villager villager, String name) {
        String checked = validate(name);
        NameState state = ((NamedEntity) villager).welratro$nameState();
        villager.setCustomName(Component.literal(checked));
        ((NamedEntity) villager).welratro$nameState(new NameState(state == null ? "" : state.pool(),
                NameState.Source.PLAYER, checked));
    }

    private static List<String> names(Identifier pool) {
        return POOLS.computeIfAbsent(pool.toString(), key -> load(pool));
    }

    private static List<String> load(Identifier pool) {
        String resource = "data/" + pool.getNamespace() + "/" + pool.getPath();
        ClassLoader loader = NameService.class.getClassLoader();
        try (InputStream in = loader.getResourceAsStream(resource)) {
            if (in == null) {
                LOGGER.warn("Name pool {} not found; villagers stay unnamed", resource);
                return List.of();
            }
            List<String> names = new ArrayList<>();
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                for (JsonElement element : JsonParser.parseReader(reader).getAsJsonArray()) {
                    String name = element.getAsString().strip();
                    if (!name.isEmpty() && name.length() <= MAX_LENGTH) names.add(name);
                }
            }
            return List.copyOf(names);
        } catch (IOException | JsonParseException | IllegalStateException | UnsupportedOperationException e) {
            LOGGER.warn("Name pool {} is unreadable; villagers stay unnamed", resource, e);
            return List.of();
        }
    }
}
