// Stand-in for Minecraft's DamageSources factory.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    public DamageSource playerAttack(Player player) { return new DamageSource("player", player, player); }
    public DamageSource magic() { return new DamageSource("magic", null, null); }
    public DamageSource generic() { return new DamageSource("generic", null, null); }
    public DamageSource explosion(Entity direct, Entity causing) { return new DamageSource("explosion", direct, causing); }
    public DamageSource arrow(Entity arrow, Entity owner) { return new DamageSource("arrow", arrow, owner); }
    public DamageSource fireball(Entity ball, Entity owner) { return new DamageSource("fireball", ball, owner); }
}
