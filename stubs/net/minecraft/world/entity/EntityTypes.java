// Stand-in for Minecraft's EntityTypes: the entity kinds of this world.
package net.minecraft.world.entity;

import java.util.Optional;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.monster.Ravager;
import net.minecraft.world.entity.monster.illager.Pillager;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;

/**
 * Registers five entity kinds in the entity-type registry under plain names, with fixed sizes and
 * eye heights; the player kind has no factory, so create gives null for it.
 */
public final class EntityTypes {
    public static final EntityType<Villager> VILLAGER = register("villager", new EntityType<>(Villager::new, "Villager", 0.6F, 1.95F, 1.62F));
    public static final EntityType<Zombie> ZOMBIE = register("zombie", new EntityType<>(Zombie::new, "Zombie", 0.6F, 1.95F, 1.74F));
    public static final EntityType<Pillager> PILLAGER = register("pillager", new EntityType<>(Pillager::new, "Pillager", 0.6F, 1.95F, 1.62F));
    public static final EntityType<Ravager> RAVAGER = register("ravager", new EntityType<>(Ravager::new, "Ravager", 1.95F, 2.2F, 2.1F));
    public static final EntityType<Player> PLAYER = register("player", new EntityType<>(null, "Player", 0.6F, 1.8F, 1.62F));

    private EntityTypes() {
    }

    public static Optional<EntityType<?>> byId(Identifier id) {
        return BuiltInRegistries.ENTITY_TYPE.getOptional(id);
    }

    private static <T extends Entity> EntityType<T> register(String name, EntityType<T> type) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, name, type);
    }
}
