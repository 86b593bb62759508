package dev.welratro.base.navigation;

import java.util.function.Supplier;

import net.minecraft.world.entity.Entity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Optional route debug log, on with the system property {@code welratro.routeDiagnostics=true}. */
public final class RouteDiagnostics {
    private static final Logger LOGGER = LoggerFactory.getLogger("welratro-route");
    private static final boolean ENABLED = Boolean.getBoolean("welratro.routeDiagnostics");

    private RouteDiagnostics() {}

    /** Logs one event; details is only called when diagnostics are on. */
    public static void event(Entity body, String code, Supplier<String> details) {
        if (ENABLED) LOGGER.info("{} {} {}", body.getUUID(), code, details.get());
    }
}
