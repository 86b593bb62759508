// Stand-in for Minecraft's Villager: a villager with a schedule brain, profession, trading pause, sleep and home bed.
package net.minecraft.world.entity.npc.villager;

import java.util.Comparator;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.behavior.VillagerGoalPackages;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Ravager;
import net.minecraft.world.entity.monster.illager.AbstractIllager;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Villager extends AgeableMob {
    /** New villagers are level 1 farmers, so they can trade. */
    private VillagerData villagerData = new VillagerData(VillagerProfession.FARMER, 1);
    private Player tradingPlayer;

    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.5);
        getNavigation().setCanOpenDoors(true);
        getNavigation().setCanFloat(true);
        brain = VillagerGoalPackages.createBrain();
    }

    @Override
    @SuppressWarnings("unchecked")
    public Brain<Villager> getBrain() {
        return (Brain<Villager>) brain;
    }

    public VillagerData getVillagerData() {
        return villagerData;
    }

    public boolean isTrading() {
        return tradingPlayer != null;
    }

    public void setTradingPlayer(Player player) {
        tradingPlayer = player;
    }

    /** Trades with a player if employed and free; otherwise it only shakes its head. */
    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Minecraft's villager also refuses to trade when it has no offers; here a profession is
        // enough, and SUCCESS is returned even when no trade opens.
        boolean canTrade = !isBaby() && !isSleeping() && !isTrading() && villagerData.profession() != VillagerProfession.NONE;
        if (canTrade && hand == InteractionHand.MAIN_HAND) player.openMerchant(this);
        return InteractionResult.SUCCESS;
    }

    /** Senses hostiles within 8 blocks and calms down from attackers, then runs the brain. */
    @Override
    protected void customServerAiStep(ServerLevel level) {
        // Every hostile kind counts within 8 blocks here, with no line-of-sight check; Minecraft's
        // sensor looks only at visible entities and uses a distance per kind, such as 15 for
        // pillagers.
        if ((tickCount + getId()) % 10 == 0) {
            Brain<Villager> brain = getBrain();
            brain.setMemory(MemoryModuleType.NEAREST_HOSTILE, level.getEntitiesOfClass(Monster.class, getBoundingBox().inflate(8),
                            m -> m.isAlive() && (m instanceof Zombie || m instanceof AbstractIllager || m instanceof Ravager)).stream()
                    .min(Comparator.comparingDouble(this::distanceToSqr)).map(m -> (LivingEntity) m).orElse(null));
            brain.getMemory(MemoryModuleType.HURT_BY_ENTITY).filter(e -> !e.isAlive() || e.level() != level || e.distanceToSqr(this) > 144)
                    .ifPresent(e -> brain.eraseMemory(MemoryModuleType.HURT_BY_ENTITY));
        }
        super.customServerAiStep(level);
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (tradingPlayer != null && (!tradingPlayer.isAlive() || tradingPlayer.level() != level || tradingPlayer.distanceToSqr(this) > 64))
            tradingPlayer.closeContainer();
    }

    /** A villager that dies or is discarded gives its bed back. */
    @Override
    protected void onRemoval(RemovalReason reason) {
        if (reason.shouldDestroy() && level instanceof ServerLevel server) {
            getBrain().getMemory(MemoryModuleType.HOME).filter(home -> home.dimension().equals(level.dimension()))
                    .ifPresent(home -> server.getPoiManager().release(home.pos()));
        }
        if (tradingPlayer != null) tradingPlayer.closeContainer();
        super.onRemoval(reason);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Minecraft keeps profession and level together with the villager type in one VillagerData
        // entry; these two flat keys are not that format.
        tag.putString("Profession", VillagerProfession.idOf(villagerData.profession()).toString());
        tag.putInt("Level", villagerData.level());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        villagerData = new VillagerData(VillagerProfession.byId(Identifier.parse(tag.getStringOr("Profession", "minecraft:none")))
                .orElse(VillagerProfession.NONE), tag.getIntOr("Level", 1));
    }
}
