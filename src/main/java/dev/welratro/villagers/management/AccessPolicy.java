/*
 * Decides per villager configuration who may change it. edit admits operators,
 * MANAGE_ALL_VILLAGERS holders, the owner and trusted players. access admits operators,
 * MANAGE_ACCESS holders and the owner, so trusted players can edit a villager but cannot change
 * its access.
 */
package dev.welratro.villagers.management;

import static dev.welratro.villagers.management.Capability.MANAGE_ACCESS;
import static dev.welratro.villagers.management.Capability.MANAGE_ALL_VILLAGERS;

import dev.welratro.villagers.domain.VillagerConfig;

import java.util.Set;
import java.util.UUID;

public final class AccessPolicy {
    private AccessPolicy() {}

    public static boolean edit(boolean operator, UUID player, Set<Capability> grants, VillagerConfig config) {
        return operator || grants.contains(MANAGE_ALL_VILLAGERS) || player.equals(config.ownerId()) || config.trustedPlayers().contains(player);
    }

    public static boolean access(boolean operator, UUID player, Set<Capability> grants, VillagerConfig config) {
        return operator || grants.contains(MANAGE_ACCESS) || player.equals(config.ownerId());
    }
}
