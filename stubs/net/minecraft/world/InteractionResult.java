// Stand-in for Minecraft's InteractionResult: the outcome of using an item, block or entity.
package net.minecraft.world;

public sealed interface InteractionResult {
    Success SUCCESS = new Success("success");
    Pass PASS = new Pass();
    Fail FAIL = new Fail();

    default boolean consumesAction() {
        return this instanceof Success;
    }

    /** The action happened. */
    record Success(String kind) implements InteractionResult {
    }

    /** Nothing happened; let the next handler try. */
    record Pass() implements InteractionResult {
    }

    /** The action was refused. */
    record Fail() implements InteractionResult {
    }
}
