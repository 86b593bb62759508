/*
 * Entry point for the NeoForge loader: on the client it first migrates legacy client settings from
 * the config and game directories, then runs the shared mod initialization, and only then, when
 * enabled, queues verification test functions on a deferred register bound to the mod event bus.
 */
package dev.welratro.villagers.platform.neoforge;

import dev.welratro.villagers.WelraTroVillagersMod;
import dev.welratro.villagers.client.LegacyClientSettings;
import dev.welratro.villagers.testing.VerificationTests;

import net.minecraft.core.registries.Registries;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod("welratro_villagers")
public final class NeoForgeEntrypoint {
    public NeoForgeEntrypoint(final IEventBus bus, final ModContainer container) {
        if (FMLEnvironment.getDist().isClient()) {
            LegacyClientSettings.migrate(FMLPaths.CONFIGDIR.get(), FMLPaths.GAMEDIR.get());
        }
        WelraTroVillagersMod.initialize();
        // Game tests are only registered when the system property is set
        if (Boolean.getBoolean("welratro_villagers.tests")) {
            final var tests = DeferredRegister.create(Registries.TEST_FUNCTION, "welratro_villagers");
            VerificationTests.register((id, function) -> tests.register(id, function));
            // Binding to the mod bus lets the queued tests register.
            tests.register(bus);
        }
    }
}
