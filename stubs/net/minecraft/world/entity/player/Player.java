// Stand-in for Minecraft's Player: a named living entity that uses entities and trades with villagers.
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final NameAndId nameAndId;
    private Villager merchant;

    protected Player(Level level, NameAndId nameAndId) {
        super(EntityTypes.PLAYER, level);
        this.nameAndId = nameAndId;
        setUUID(nameAndId.id());
    }

    public NameAndId nameAndId() {
        return nameAndId;
    }

    @Override
    public Component getName() {
        return Component.literal(nameAndId.name());
    }

    /** Uses an entity with the given hand. */
    public InteractionResult interactOn(Entity entity, InteractionHand hand) {
        return entity.interact(this, hand);
    }

    /** Opens trading with a villager (closed by closeContainer). */
    public void openMerchant(Villager villager) {
        closeContainer();
        merchant = villager;
        villager.setTradingPlayer(this);
    }

    public void closeContainer() {
        if (merchant == null) return;
        merchant.setTradingPlayer(null);
        merchant = null;
    }
}
