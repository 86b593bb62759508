/*
 * Startup entry point: registers a VillagerEvents instance with the shared server event hub, then
 * logs that the mod's shared gameplay has loaded.
 */
package dev.welratro.villagers;

import com.mojang.logging.LogUtils;

import dev.welratro.base.platform.ServerEvents;
import dev.welratro.villagers.server.VillagerEvents;

import org.slf4j.Logger;

public final class WelraTroVillagersMod {
	public static final String MOD_ID = "welratro_villagers";
	public static final Logger LOGGER = LogUtils.getLogger();

	private WelraTroVillagersMod() {
	}

	public static void initialize() {
		ServerEvents.register(new VillagerEvents());
		LOGGER.info("{} loaded; shared gameplay initialized.", MOD_ID);
	}
}
