package dev.welratro.base.network;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Routes the custom click actions of dialogs to handlers by the action id's namespace, together
 * with the player who clicked. The library's packet listener mixin calls {@link #dispatch}.
 */
public final class DialogActions {
    /** Receives one custom click action. */
    @FunctionalInterface
    public interface Handler {
        void handle(ServerPlayer player, Identifier id, Optional<Tag> payload);
    }

    private record Registration(MinecraftServer server, String namespace, Handler handler) {}

    private static final List<Registration> REGISTRATIONS = new CopyOnWriteArrayList<>();

    private DialogActions() {}

    /** Handles the actions of {@code namespace} from players of {@code server} until closed. */
    public static AutoCloseable register(MinecraftServer server, String namespace, Handler handler) {
        Registration registration = new Registration(Objects.requireNonNull(server, "server"),
                Objects.requireNonNull(namespace, "namespace"), Objects.requireNonNull(handler, "handler"));
        REGISTRATIONS.add(registration);
        return () -> REGISTRATIONS.removeIf(r -> r == registration);
    }

    /** Hands one click to every handler of its namespace on the player's server. */
    public static void dispatch(ServerPlayer player, Identifier id, Optional<Tag> payload) {
        MinecraftServer server = player.level().getServer();
        for (Registration registration : REGISTRATIONS) {
            if (registration.server() == server && registration.namespace().equals(id.getNamespace())) {
                registration.handler().handle(player, id, payload);
            }
        }
    }
}
