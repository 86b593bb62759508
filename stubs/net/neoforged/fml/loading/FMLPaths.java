// Stand-in for FML's FMLPaths: the game and config folders, resolved from the game folder the host gives.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private static Path gameDir = Path.of("").toAbsolutePath();
    private final String relative;

    FMLPaths(String relative) { this.relative = relative; }

    /** Host set-up: the folder the game runs in. */
    public static void loadAbsolutePaths(Path root) { gameDir = root.toAbsolutePath().normalize(); }

    /** The folder, created when missing. */
    public Path get() {
        Path path = gameDir.resolve(relative);
        try {
            return Files.createDirectories(path);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not create " + path, e);
        }
    }
}
