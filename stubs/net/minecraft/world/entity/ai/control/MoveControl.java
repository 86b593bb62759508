// Stand-in for Minecraft's MoveControl: moves a mob a step per tick toward the position its navigation wants.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

public class MoveControl {
    protected final Mob mob;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;
    protected double speedModifier;
    private boolean moving;

    public MoveControl(Mob mob) {
        this.mob = mob;
    }

    public void setWantedPosition(double x, double y, double z, double speed) {
        wantedX = x;
        wantedY = y;
        wantedZ = z;
        speedModifier = speed;
        moving = true;
    }

    /** Stops moving until a new position is wanted. */
    public void setWait() {
        moving = false;
    }

    /**
     * One step toward the wanted position, stopped by block collisions, with a jump when it is a
     * block higher; the navigation asks again each tick and gravity is the mob's own. The step is
     * the ground speed vanilla physics settles at for this input (about 2.2 x speed squared blocks
     * per tick).
     */
    public void tick() {
        boolean wanted = moving;
        moving = false;
        if (!wanted) {
            mob.setJumping(false);
            return;
        }
        double dx = wantedX - mob.getX(), dz = wantedZ - mob.getZ();
        double horizontal = dx * dx + dz * dz, distance = Math.sqrt(horizontal);
        mob.setJumping(wantedY - mob.getY() > mob.maxUpStep() && mob.onGround()
                && horizontal < Math.max(1.0D, mob.getBbWidth()));
        if (distance < 1.0E-6D) return;
        double speed = speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED);
        double step = Math.min(distance, 2.2D * speed * speed) / distance;
        mob.setYRot((float) (Math.atan2(dz, dx) * 180.0D / Math.PI) - 90.0F);
        mob.move(new Vec3(dx * step, 0.0D, dz * step));
    }
}
