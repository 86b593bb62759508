// Stand-in for Fabric's FabricLoader: the game and config folders, set up by the host before the entry points run.
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private Path gameDir = Path.of("").toAbsolutePath();

    private FabricLoader() {}

    public static FabricLoader getInstance() { return INSTANCE; }

    /** Host set-up: the folder the game runs in (by default the working folder). */
    public void setGameDir(Path gameDir) { this.gameDir = gameDir.toAbsolutePath().normalize(); }

    public Path getGameDir() { return gameDir; }

    /** gameDir/config, created when missing. */
    public Path getConfigDir() {
        Path config = gameDir.resolve("config");
        try {
            return Files.createDirectories(config);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not create " + config, e);
        }
    }
}
