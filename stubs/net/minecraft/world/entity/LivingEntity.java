// Stand-in for Minecraft's LivingEntity: health, attributes, brain, hands, sleeping, and walking/falling movement.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Gives living entities health, on-demand attributes, a brain, two hand slots, sleeping in beds
 * and walking or falling movement, with tick running the base tick, then the server brain step,
 * then travel. Unlike Minecraft, any attribute asked for gets an instance here, not only those the
 * entity was built with. Damage takes only an attacker and an amount, with no damage source or
 * armour. Death removes the entity at once, with no dying ticks or drops. Ground friction is fixed
 * rather than taken from the block below.
 */
public abstract class LivingEntity extends Entity {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
    protected Brain<?> brain = new Brain<>();
    private float health;
    public float xxa;
    public float yya;
    public float zza;
    private float speed;
    protected boolean jumping;
    private BlockPos sleepingPos;
    private ItemStack mainHand = ItemStack.EMPTY;
    private ItemStack offHand = ItemStack.EMPTY;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        health = getMaxHealth();
    }

    public Brain<?> getBrain() {
        return brain;
    }

    @SuppressWarnings("unchecked")
    protected void tickBrain(ServerLevel level) {
        ((Brain<LivingEntity>) brain).tick(level, this);
    }

    // Attributes and health.

    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.computeIfAbsent(attribute, AttributeInstance::new);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        return getAttribute(attribute).getValue();
    }

    @Override
    public float getScale() {
        return (float) getAttributeValue(Attributes.SCALE);
    }

    @Override
    public float maxUpStep() {
        return (float) getAttributeValue(Attributes.STEP_HEIGHT);
    }

    public void setHealth(float health) {
        this.health = Math.clamp(health, 0.0F, getMaxHealth());
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    @Override
    public boolean isAlive() {
        return super.isAlive() && health > 0;
    }

    /** Takes damage; an attacker becomes the brain's HURT_BY_ENTITY. Dies at zero health. */
    public boolean hurt(Entity attacker, float amount) {
        if (!isAlive() || amount <= 0) return false;
        if (isSleeping()) stopSleeping();
        if (attacker instanceof LivingEntity living) brain.setMemory(MemoryModuleType.HURT_BY_ENTITY, living);
        setHealth(health - amount);
        if (health <= 0) die();
        return true;
    }

    protected void die() {
        setRemoved(RemovalReason.KILLED);
    }

    // Hands.

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? mainHand : offHand;
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) mainHand = stack;
        else offHand = stack;
    }

    // Movement input.

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setXxa(float xxa) {
        this.xxa = xxa;
    }

    public void setZza(float zza) {
        this.zza = zza;
    }

    public void setJumping(boolean jumping) {
        this.jumping = jumping;
    }

    // Sleeping.

    public boolean isSleeping() {
        return sleepingPos != null;
    }

    public Optional<BlockPos> getSleepingPos() {
        return Optional.ofNullable(sleepingPos);
    }

    /** Lies down on the bed at bedPos and marks it occupied. */
    public void startSleeping(BlockPos bedPos) {
        if (isPassenger()) stopRiding();
        setBedOccupied(bedPos, true);
        sleepingPos = bedPos;
        setPos(bedPos.getX() + 0.5, bedPos.getY() + 0.6875, bedPos.getZ() + 0.5);
        setDeltaMovement(Vec3.ZERO);
    }

    /** Gets up beside the bed and frees it. */
    public void stopSleeping() {
        if (sleepingPos == null) return;
        BlockPos bed = sleepingPos;
        sleepingPos = null;
        setBedOccupied(bed, false);
        BlockState state = level.getBlockState(bed);
        Direction side = state.getBlock() instanceof BedBlock ? state.getValue(BedBlock.FACING).getClockWise() : Direction.NORTH;
        BlockPos stand = level.getBlockState(bed.relative(side)).blocksMotion() ? bed.above() : bed.relative(side);
        setPos(stand.getX() + 0.5, stand.getY() + 0.1, stand.getZ() + 0.5);
    }

    private void setBedOccupied(BlockPos pos, boolean occupied) {
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof BedBlock) level.setBlock(pos, state.setValue(BedBlock.OCCUPIED, occupied), 3);
    }

    // Ticking.

    @Override
    public void tick() {
        super.tick();
        if (!isRemoved()) aiStep();
    }

    @Override
    public void baseTick() {
        super.baseTick();
        if (isOnFire() && getRemainingFireTicks() % 20 == 0) hurt(null, 1.0F);
        if (isInLava() && tickCount % 10 == 0) hurt(null, 4.0F);
    }

    /** The AI step (on the server) and then movement. */
    public void aiStep() {
        if (level instanceof ServerLevel) serverAiStep();
        if (!isRemoved()) travel(new Vec3(xxa, yya, zza));
    }

    protected void serverAiStep() {
        tickBrain((ServerLevel) level);
    }

    /**
     * Walks along the facing by the input (forward = zza) at getSpeed(), with ground friction,
     * gravity and a jump when asked; sleeping and riding entities stay put.
     */
    public void travel(Vec3 input) {
        if (isSleeping() || isPassenger()) return;
        boolean water = isInWater();
        float friction = onGround ? 0.546F : water ? 0.8F : 0.91F;
        float accel = onGround ? speed * (0.21600002F / (friction * friction * friction)) : 0.02F;
        Vec3 push = inputVector(input, accel, getYRot());
        Vec3 motion = getDeltaMovement().add(push);
        if (jumping && (onGround || water)) motion = new Vec3(motion.x, water ? 0.04 : 0.42, motion.z);
        setDeltaMovement(motion);
        move(motion);
        Vec3 after = getDeltaMovement();
        double gravity = water ? 0.02 : 0.08;
        setDeltaMovement(after.x * friction, (after.y - gravity) * (water ? 0.8 : 0.98), after.z * friction);
    }

    private static Vec3 inputVector(Vec3 input, float scale, float yRot) {
        double length = input.x * input.x + input.z * input.z;
        if (length < 1.0E-7) return Vec3.ZERO;
        Vec3 v = (length > 1 ? new Vec3(input.x, 0, input.z).normalize() : new Vec3(input.x, 0, input.z)).scale(scale);
        double sin = Math.sin(yRot * Math.PI / 180), cos = Math.cos(yRot * Math.PI / 180);
        return new Vec3(v.x * cos - v.z * sin, 0, v.z * cos + v.x * sin);
    }

    // Saving.

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", health);
        tag.put("Brain", brain.save());
        getSleepingPos().ifPresent(p -> tag.putLong("SleepingPos", p.asLong()));
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        health = tag.getFloatOr("Health", getMaxHealth());
        brain.load(tag.getCompoundOrEmpty("Brain"));
        sleepingPos = tag.getLong("SleepingPos").map(BlockPos::of).orElse(null);
    }
}
