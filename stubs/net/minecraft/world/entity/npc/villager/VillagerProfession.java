// Stand-in for Minecraft's VillagerProfession: a villager job with its display name.
package net.minecraft.world.entity.npc.villager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public record VillagerProfession(Component name) {
    private static final Map<Identifier, Holder<VillagerProfession>> BY_ID = new LinkedHashMap<>();
    /**
     * Only none and farmer are registered, so byId gives empty for other job ids; Minecraft's
     * professions also carry job-site and item data.
     */
    public static final Holder<VillagerProfession> NONE = register("none", "Unemployed");
    public static final Holder<VillagerProfession> FARMER = register("farmer", "Farmer");
    public static Optional<Holder<VillagerProfession>> byId(Identifier id) {
        return Optional.ofNullable(BY_ID.get(id));
    }

    /** The id of a registered profession holder. */
    public static Identifier idOf(Holder<VillagerProfession> holder) {
        return BY_ID.entrySet().stream().filter(e -> e.getValue() == holder).map(Map.Entry::getKey).findFirst().orElseThrow();
    }

    private static Holder<VillagerProfession> register(String name, String display) {
        Identifier id = Identifier.withDefaultNamespace(name);
        Holder<VillagerProfession> holder = new Holder.Reference<>(
                new ResourceKey<>(Identifier.withDefaultNamespace("villager_profession"), id), new VillagerProfession(Component.literal(display)));
        BY_ID.put(id, holder);
        return holder;
    }
}
