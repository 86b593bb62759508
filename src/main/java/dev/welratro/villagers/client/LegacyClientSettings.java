/*
 * Moves clock preferences from the older config name to the current one, called with the config
 * folder and the game folder. It copies the old client TOML only when the new one does not exist
 * yet. It also copies the old clock key binding in options.txt under the new key name. Any IO
 * failure is logged as a warning and never propagated.
 */
package dev.welratro.villagers.client;

import dev.welratro.villagers.WelraTroVillagersMod;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public final class LegacyClientSettings {
	private LegacyClientSettings() {
	}

	public static void migrate(Path config, Path gameDirectory) {
		Path oldClock = config.resolve("villagerlife-client.toml");
		Path clock = config.resolve("welratro-base-client.toml");
		try {
			if (Files.exists(oldClock) && !Files.exists(clock)) {
				Files.copy(oldClock, clock);
			}

			Path options = gameDirectory.resolve("options.txt");
			if (!Files.exists(options)) {
				return;
			}

			List<String> lines = Files.readAllLines(options);
			// If the new key is already present, the options file is left untouched, so running
			// this again does nothing.
			if (lines.stream().anyMatch(candidate -> candidate.startsWith("key_key.welratro_base.toggle_clock:"))) {
				return;
			}

			// The old key line is kept and the renamed copy is appended at the end of the file,
			// e.g. "key_key.villagerlife.toggle_clock:key.keyboard.c" gains
			// "key_key.welratro_base.toggle_clock:key.keyboard.c".
			ArrayList<String> updated = new ArrayList<>(lines);
			for (String line : lines) {
				if (!line.startsWith("key_key.villagerlife.toggle_clock:")) {
					continue;
				}
				Path backup = options.resolveSibling("options-before-welratro.txt");
				// The backup is made only once, so a later run never overwrites the first
				// pre-migration copy.
				if (!Files.exists(backup)) {
					Files.copy(options, backup, StandardCopyOption.COPY_ATTRIBUTES);
				}
				updated.add(line.replace("key_key.villagerlife.", "key_key.welratro_base."));
				Files.write(options, updated);
				return;
			}
		} catch (IOException e) {
			WelraTroVillagersMod.LOGGER.warn("Could not migrate legacy clock preferences", e);
		}
	}
}
