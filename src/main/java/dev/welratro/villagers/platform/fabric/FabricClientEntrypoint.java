package dev.welratro.villagers.platform.fabric;

import dev.welratro.villagers.client.LegacyClientSettings;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;

public final class FabricClientEntrypoint implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        // Migrates legacy client settings at client start, given both the config and game
        // directories.
        LegacyClientSettings.migrate(FabricLoader.getInstance().getConfigDir(),
                FabricLoader.getInstance().getGameDir());
    }
}
