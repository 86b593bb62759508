/*
 * Gives villagers a name state from the mod's name pool. When the server's management has
 * automatic names turned off, a villager without a name state only gets a VANILLA_EXISTING marker
 * pointing at the pool. In every other case, including when no services are registered, naming is
 * delegated to NameService.
 */
package dev.welratro.villagers.server;

import dev.welratro.base.naming.NameService;
import dev.welratro.base.naming.NameState;
import dev.welratro.base.naming.NamedEntity;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.villager.Villager;

public final class VillagerNames {
    public static final Identifier POOL = Identifier.fromNamespaceAndPath(
            "welratro_villagers", "names/en_us.json");

    private VillagerNames() {}

    public static void initialize(Villager villager) {
        ServerServices context = ServerContexts.get(((ServerLevel) villager.level()).getServer());
        if (context != null && !context.management().automaticNames()) {
            // An existing name state is left untouched, so the marker does not overwrite a name
            // set earlier.
            if (((NamedEntity) villager).welratro$nameState() == null) {
                ((NamedEntity) villager).welratro$nameState(new NameState(POOL.toString(),
                        NameState.Source.VANILLA_EXISTING, ""));
            }
            return;
        }
        NameService.initialize(villager, POOL);
    }

    public static void removeConfiguration(Villager villager) {
        NameService.removeConfiguration(villager, POOL);
    }
}
