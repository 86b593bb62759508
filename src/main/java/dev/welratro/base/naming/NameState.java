package dev.welratro.base.naming;

import java.util.Objects;

/**
 * How an entity got its name: {@code pool} is the name pool's id as a string, {@code name} the
 * name the library gave or saw ("" when it only marks an existing vanilla name).
 */
public record NameState(String pool, Source source, String name) {
    public enum Source {
        /** The entity kept the vanilla name it had (or none); the library never removes it. */
        VANILLA_EXISTING,
        /** Picked from the pool; removed again while unchanged. */
        GENERATED,
        /** Set by a player through {@link NameService#rename}. */
        PLAYER
    }

    public NameState {
        Objects.requireNonNull(pool, "pool");
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(name, "name");
    }
}
