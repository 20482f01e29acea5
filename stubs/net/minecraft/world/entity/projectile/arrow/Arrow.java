// Stand-in for Minecraft's Arrow.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Arrow extends AbstractArrow {
    public Arrow(Level level, Entity owner) {
        // Minecraft's base damage is 2.
        super(EntityType.ARROW, level, owner, 6.0F);
    }
}
