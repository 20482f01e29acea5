// Stand-in for Minecraft's LivingEntity: health, effects (counting down, no other effect),
// attributes, equipment and item use. hurtServer fires Fabric's damage events and death.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private float health = 20.0F;
    private boolean dead;
    private final Map<Holder<MobEffect>, MobEffectInstance> effects = new LinkedHashMap<>();
    protected final Map<Holder<Attribute>, AttributeInstance> attributes = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private InteractionHand usedHand;
    private int useItemRemaining;

    protected LivingEntity(EntityType<?> type, Level level) {
        super(type, level);
        attributes.put(Attributes.MAX_HEALTH, new AttributeInstance(Attributes.MAX_HEALTH));
    }

    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.clamp(health, 0.0F, getMaxHealth()); }
    public float getMaxHealth() { return (float) getAttribute(Attributes.MAX_HEALTH).getValue(); }

    public void heal(float amount) {
        if (health > 0) setHealth(health + amount);
    }

    @Override
    public boolean isAlive() {
        return super.isAlive() && !dead && health > 0;
    }

    /** Damage: Fabric's allow event may cancel it; health drops, the after event fires, then death. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (!isAlive()) return false;
        if (!ServerLivingEntityEvents.ALLOW_DAMAGE.invoker().allowDamage(this, source, amount)) return false;
        setHealth(health - amount);
        // The amount reaches health unreduced, since no armour, effect, shield or invulnerability
        // time applies as in Minecraft, so the event gets the same value twice with blocked false,
        // and death follows without Fabric's allow-death event.
        ServerLivingEntityEvents.AFTER_DAMAGE.invoker().afterDamage(this, source, amount, amount, false);
        if (health <= 0) die(source);
        return true;
    }

    /** Death: the after-death event fires and the dead mob is removed. */
    public void die(DamageSource source) {
        if (dead) return;
        dead = true;
        health = 0;
        ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(this, source);
        onDeath();
    }

    protected void onDeath() {
        // The entity is removed at once, whereas Minecraft keeps a dead mob for its death
        // animation before removing it.
        discard();
    }

    protected void revive() {
        dead = false;
        health = getMaxHealth();
        effects.clear();
        setRemainingFireTicks(0);
    }

    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.get(attribute);
    }

    public Collection<AttributeInstance> attributeInstances() { return attributes.values(); }

    /** Adds or upgrades an effect: a higher level, or the same level for longer, replaces it. */
    public boolean addEffect(MobEffectInstance effect) {
        MobEffectInstance current = effects.get(effect.getEffect());
        // A weaker effect is simply refused here; Minecraft keeps it as a hidden effect that
        // resumes once the stronger one ends.
        if (current != null && (effect.getAmplifier() < current.getAmplifier()
                || (effect.getAmplifier() == current.getAmplifier() && effect.getDuration() <= current.getDuration()))) {
            return false;
        }
        effects.put(effect.getEffect(), effect);
        return true;
    }

    public boolean removeEffect(Holder<MobEffect> effect) { return effects.remove(effect) != null; }
    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return effects.get(effect); }
    public Collection<MobEffectInstance> getActiveEffects() { return effects.values(); }

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public ItemStack getMainHandItem() { return getItemInHand(InteractionHand.MAIN_HAND); }
    public ItemStack getOffhandItem() { return getItemInHand(InteractionHand.OFF_HAND); }

    public boolean onClimbable() { return false; }

    /** Starts using (eating) the item in the hand for {@code ticks}. */
    public void startUsingItem(InteractionHand hand, int ticks) {
        usedHand = hand;
        useItemRemaining = ticks;
    }

    public boolean isUsingItem() { return usedHand != null; }
    public ItemStack getUseItem() { return usedHand == null ? ItemStack.EMPTY : getItemInHand(usedHand); }
    public int getUseItemRemainingTicks() { return useItemRemaining; }
    public InteractionHand getUsedItemHand() { return usedHand == null ? InteractionHand.MAIN_HAND : usedHand; }

    public void stopUsingItem() {
        usedHand = null;
        useItemRemaining = 0;
    }

    /** Called when the use time runs out. */
    protected void completeUsingItem() {
        stopUsingItem();
    }

    @Override
    public void tick() {
        super.tick();
        for (Holder<MobEffect> effect : new ArrayList<>(effects.keySet())) {
            if (!effects.get(effect).tick()) effects.remove(effect);
        }
        if (usedHand != null && --useItemRemaining <= 0) completeUsingItem();
    }
}
