package dev.welratro.villagers.platform.fabric;

import dev.welratro.villagers.WelraTroVillagersMod;
import dev.welratro.villagers.testing.VerificationTests;

import net.fabricmc.api.ModInitializer;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class FabricEntrypoint implements ModInitializer {
    @Override
    public void onInitialize() {
        WelraTroVillagersMod.initialize();
        // Test functions are registered only when the system property is "true".
        // Boolean.getBoolean treats an absent property as false.
        if (Boolean.getBoolean("welratro_villagers.tests")) {
            // function.get() is called here, so each test function is built once, at registration.
            VerificationTests.register((id, function) -> Registry.register(BuiltInRegistries.TEST_FUNCTION,
                    Identifier.fromNamespaceAndPath("welratro_villagers", id), function.get()));
        }
    }
}
