// Stand-in for Minecraft's Mob: a living entity with navigation, move control, leash and player interaction.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    protected PathNavigation navigation;
    protected MoveControl moveControl;
    private Entity leashHolder;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        moveControl = new MoveControl(this);
        navigation = new GroundPathNavigation(this, level);
    }

    public PathNavigation getNavigation() {
        return navigation;
    }

    public MoveControl getMoveControl() {
        return moveControl;
    }

    /** Sets the walking speed and pushes forward with it. */
    @Override
    public void setSpeed(float speed) {
        super.setSpeed(speed);
        setZza(speed);
    }

    // Leash.

    public boolean isLeashed() {
        return leashHolder != null;
    }

    public void dropLeash() {
        leashHolder = null;
    }

    // Interaction.

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        return isAlive() ? mobInteract(player, hand) : InteractionResult.PASS;
    }

    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    // Ticking.

    @Override
    public void tick() {
        super.tick();
        if (leashHolder != null) tickLeash();
    }

    /** A leash breaks beyond 10 blocks and pulls the mob back beyond 6. */
    private void tickLeash() {
        if (!leashHolder.isAlive() || leashHolder.level() != level || distanceTo(leashHolder) > 10) {
            dropLeash();
            return;
        }
        double d = distanceTo(leashHolder);
        if (d > 6) {
            var pull = leashHolder.position().subtract(position()).normalize().scale(0.4 * (d - 6) / d);
            setDeltaMovement(getDeltaMovement().add(pull.x, 0, pull.z));
        }
    }

    /** The server AI: brain, then the navigation's path step, then the move control's step. */
    @Override
    protected void serverAiStep() {
        customServerAiStep((ServerLevel) level);
        navigation.tick();
        moveControl.tick();
    }

    /** Brain tick; mobs with more to sense or decide add it here. */
    protected void customServerAiStep(ServerLevel level) {
        tickBrain(level);
    }
}
