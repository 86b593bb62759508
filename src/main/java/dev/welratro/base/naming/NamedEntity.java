package dev.welratro.base.naming;

/** Added to villagers by the library's mixin; the state is saved with the entity. */
public interface NamedEntity {
    /** The entity's name state, or null when the library has not named it. */
    NameState welratro$nameState();

    void welratro$nameState(NameState state);
}
