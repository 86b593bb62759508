// Stand-in for Minecraft's Entity: identity, position, box, movement with block collision, fire/fluids, riding, removal and saving.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps identity, position, motion, fire, riding and removal in plain fields and runs its own
 * tick, block collision and saving.
 */
public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private final EntityType<?> type;
    protected Level level;
    protected final Random random = new Random();
    private final int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private float yHeadRot;
    private float yBodyRot;
    protected boolean onGround;
    private RemovalReason removalReason;
    private int remainingFireTicks;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private Component customName;
    private boolean shiftKeyDown;
    public int tickCount;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public Random getRandom() {
        return random;
    }

    // Position and motion.

    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position);
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    public void setPos(Vec3 pos) {
        position = pos;
    }

    /** Moves the entity to a place and facing at once. */
    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        setYHeadRot(yRot);
        setYBodyRot(yRot);
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        deltaMovement = motion;
    }

    public void setDeltaMovement(double x, double y, double z) {
        deltaMovement = new Vec3(x, y, z);
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    public void setYBodyRot(float yBodyRot) {
        this.yBodyRot = yBodyRot;
    }

    public boolean onGround() {
        return onGround;
    }

    // Size.

    /** Size factor of the entity; living entities take it from their SCALE attribute. */
    public float getScale() {
        return 1.0F;
    }

    public float getBbWidth() {
        return type.getWidth() * getScale();
    }

    public float getBbHeight() {
        return type.getHeight() * getScale();
    }

    public float getEyeHeight() {
        return type.getEyeHeight() * getScale();
    }

    public AABB getBoundingBox() {
        double w = getBbWidth() / 2.0;
        return new AABB(position.x - w, position.y, position.z - w, position.x + w, position.y + getBbHeight(), position.z + w);
    }

    public double distanceToSqr(Entity other) {
        return position.distanceToSqr(other.position);
    }

    public float distanceTo(Entity other) {
        return (float) Math.sqrt(distanceToSqr(other));
    }

    /** Moves by delta, stopping at block collision boxes and stepping up low ledges when on the ground. */
    public void move(Vec3 delta) {
        AABB box = getBoundingBox();
        List<AABB> boxes = level.getBlockCollisions(box.expandTowards(delta.x, delta.y, delta.z).inflate(1.0E-7).expandTowards(0, maxUpStep(), 0));
        Vec3 moved = collide(box, boxes, delta);
        boolean blockedSideways = moved.x != delta.x || moved.z != delta.z;
        if (blockedSideways && maxUpStep() > 0 && (onGround || delta.y < 0 && moved.y != delta.y)) {
            Vec3 up = collide(box, boxes, new Vec3(0, maxUpStep(), 0));
            Vec3 across = collide(box.move(0, up.y, 0), boxes, new Vec3(delta.x, 0, delta.z));
            Vec3 down = collide(box.move(across.x, up.y, across.z), boxes, new Vec3(0, -up.y + Math.min(delta.y, 0), 0));
            Vec3 stepped = new Vec3(across.x, up.y + down.y, across.z);
            if (stepped.horizontalDistance() > moved.horizontalDistance() + 1.0E-7) moved = stepped;
        }
        setPos(position.add(moved));
        // A purely sideways move says nothing new about ground contact.
        if (delta.y != 0 || moved.y != 0) onGround = delta.y < 0 && moved.y != delta.y || moved.y > 0 && delta.y <= 0;
        if (moved.y != delta.y) deltaMovement = new Vec3(deltaMovement.x, 0, deltaMovement.z);
        if (moved.x != delta.x) deltaMovement = new Vec3(0, deltaMovement.y, deltaMovement.z);
        if (moved.z != delta.z) deltaMovement = new Vec3(deltaMovement.x, deltaMovement.y, 0);
    }

    private static Vec3 collide(AABB box, List<AABB> boxes, Vec3 delta) {
        double dy = delta.y;
        for (AABB b : boxes) dy = b.collide(box, 1, dy);
        box = box.move(0, dy, 0);
        double dx = delta.x;
        for (AABB b : boxes) dx = b.collide(box, 0, dx);
        box = box.move(dx, 0, 0);
        double dz = delta.z;
        for (AABB b : boxes) dz = b.collide(box, 2, dz);
        return new Vec3(dx, dy, dz);
    }

    /** How high a ledge the entity walks up without jumping. */
    public float maxUpStep() {
        return 0.0F;
    }

    // Fluids and fire.

    public boolean isInWater() {
        // Only the water block itself counts here, while the game checks the fluid state, so there
        // waterlogged blocks count too.
        return touches(Blocks.WATER);
    }

    public boolean isInLava() {
        return touches(Blocks.LAVA);
    }

    private boolean touches(Block block) {
        AABB box = getBoundingBox().inflate(-0.001);
        for (int x = (int) Math.floor(box.minX); x <= Math.floor(box.maxX); x++)
            for (int y = (int) Math.floor(box.minY); y <= Math.floor(box.maxY); y++)
                for (int z = (int) Math.floor(box.minZ); z <= Math.floor(box.maxZ); z++)
                    if (level.getBlockState(new BlockPos(x, y, z)).is(block)) return true;
        return false;
    }

    public boolean isOnFire() {
        return remainingFireTicks > 0;
    }

    public int getRemainingFireTicks() {
        return remainingFireTicks;
    }

    public void igniteForSeconds(float seconds) {
        remainingFireTicks = Math.max(remainingFireTicks, (int) (seconds * 20));
    }

    public void clearFire() {
        remainingFireTicks = 0;
    }

    // Riding.

    public boolean isPassenger() {
        return vehicle != null;
    }

    public List<Entity> getPassengers() {
        return List.copyOf(passengers);
    }

    public void stopRiding() {
        if (vehicle == null) return;
        Entity old = vehicle;
        vehicle = null;
        old.passengers.remove(this);
        // Dismounting here always puts the rider just past the vehicle's +X side, while the game
        // asks the vehicle for a dismount location.
        setPos(old.getX() + old.getBbWidth() / 2 + getBbWidth() / 2 + 0.1, old.getY(), old.getZ());
    }

    public void ejectPassengers() {
        for (Entity p : getPassengers()) p.stopRiding();
    }

    // Names and input.

    public Component getName() {
        return customName != null ? customName : getTypeName();
    }

    public Component getTypeName() {
        return type.getDescription();
    }

    public boolean hasCustomName() {
        return customName != null;
    }

    public Component getCustomName() {
        return customName;
    }

    public void setCustomName(Component name) {
        customName = name;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean down) {
        shiftKeyDown = down;
    }

    /** A player uses this entity. */
    public InteractionResult interact(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    // Removal.

    public boolean isAlive() {
        return !isRemoved();
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public RemovalReason getRemovalReason() {
        return removalReason;
    }

    /** Marks the entity removed; the level drops it. Library hooks observe this method. */
    public void setRemoved(RemovalReason reason) {
        if (removalReason != null) return;
        removalReason = reason;
        onRemoval(reason);
    }

    /** What an entity lets go of when it leaves the world. */
    protected void onRemoval(RemovalReason reason) {
        // Riding ends here for every reason. The game stops riding only when the reason destroys
        // the entity, so a player who logs out while riding keeps the link.
        stopRiding();
        ejectPassengers();
        level.onEntityRemoved(this);
    }

    public void discard() {
        setRemoved(RemovalReason.DISCARDED);
    }

    // Ticking.

    public void tick() {
        baseTick();
    }

    /** Follows the vehicle, burns and drowns fire, and drops out of the world below the void. */
    public void baseTick() {
        tickCount++;
        // Riders sit at three quarters of the vehicle's height, while the game places them by the
        // vehicle's passenger attachment points.
        if (vehicle != null) {
            if (vehicle.isRemoved()) stopRiding();
            else setPos(vehicle.getX(), vehicle.getY() + vehicle.getBbHeight() * 0.75, vehicle.getZ());
        }
        // Lava only sets fire here and burning only counts down, with no damage. The game hurts
        // entities in lava and every 20 ticks while they burn.
        if (isInLava()) igniteForSeconds(15);
        if (isInWater()) clearFire();
        if (remainingFireTicks > 0) remainingFireTicks--;
        if (getY() < level.getMinY() - 64) discard();
    }

    // Saving.

    /** The whole saved form, with the type id. */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(type)));
        // Written here as a string, while the game stores the UUID as an array of four ints.
        tag.putString("UUID", uuid.toString());
        tag.put("Pos", doubles(position.x, position.y, position.z));
        tag.put("Motion", doubles(deltaMovement.x, deltaMovement.y, deltaMovement.z));
        ListTag rotation = new ListTag();
        rotation.add(FloatTag.valueOf(yRot));
        rotation.add(FloatTag.valueOf(xRot));
        tag.put("Rotation", rotation);
        tag.putInt("Fire", remainingFireTicks);
        tag.putBoolean("OnGround", onGround);
        // Saved as plain text, so styling is lost, while the game saves the full text component.
        if (customName != null) tag.putString("CustomName", customName.getString());
        addAdditionalSaveData(tag);
        return tag;
    }

    public void load(CompoundTag tag) {
        tag.getString("UUID").map(UUID::fromString).ifPresent(this::setUUID);
        ListTag pos = tag.getListOrEmpty("Pos");
        setPos(pos.getDoubleOr(0, 0), pos.getDoubleOr(1, 0), pos.getDoubleOr(2, 0));
        ListTag motion = tag.getListOrEmpty("Motion");
        setDeltaMovement(motion.getDoubleOr(0, 0), motion.getDoubleOr(1, 0), motion.getDoubleOr(2, 0));
        ListTag rotation = tag.getListOrEmpty("Rotation");
        snapTo(getX(), getY(), getZ(), (float) rotation.getDoubleOr(0, 0), (float) rotation.getDoubleOr(1, 0));
        remainingFireTicks = tag.getIntOr("Fire", 0);
        onGround = tag.getBooleanOr("OnGround", false);
        customName = tag.getString("CustomName").map(Component::literal).orElse(null);
        readAdditionalSaveData(tag);
    }

    private static ListTag doubles(double... values) {
        ListTag list = new ListTag();
        for (double v : values) list.add(DoubleTag.valueOf(v));
        return list;
    }

    protected abstract void addAdditionalSaveData(CompoundTag tag);

    protected abstract void readAdditionalSaveData(CompoundTag tag);

    /** Why an entity left the world; only KILLED and DISCARDED destroy it for good. */
    public enum RemovalReason {
        /**
         * The game's CHANGED_DIMENSION reason is absent here.
         */
        KILLED(true), DISCARDED(true), UNLOADED_TO_CHUNK(false), UNLOADED_WITH_PLAYER(false);

        private final boolean destroy;

        RemovalReason(boolean destroy) {
            this.destroy = destroy;
        }

        public boolean shouldDestroy() {
            return destroy;
        }
    }
}
