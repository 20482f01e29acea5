package com.dalveto.blissgems.passive;

import com.dalveto.blissgems.GemItems;
import com.dalveto.blissgems.GemType;
import com.dalveto.blissgems.abilities.AstraAbilities;
import com.dalveto.blissgems.abilities.FluxAbilities;
import com.dalveto.blissgems.abilities.GoldAbilities;
import com.dalveto.blissgems.abilities.LifeAbilities;
import com.dalveto.blissgems.abilities.WealthAbilities;
import com.dalveto.blissgems.ability.AbilityMath;
import com.dalveto.blissgems.ability.AbilityTaskScheduler;
import com.dalveto.blissgems.config.BlissConfig;
import com.dalveto.blissgems.config.Messages;
import com.dalveto.blissgems.energy.EnergyManager;
import com.dalveto.blissgems.fx.ParticleBudget;
import com.dalveto.blissgems.state.GemsState;
import com.dalveto.blissgems.state.SoulState;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Gem passives. Every effect keys off the registered gem record of the held gem item;
 * an unregistered gem item grants nothing.
 *
 * Entry points:
 * - apply(player) — refreshes the status-effect passives of the offhand gem.
 * - tick(player) — every tick: Puff double jump and fall immunity, Life regen,
 *     Flux effect removal, eating bookkeeping.
 * - onAttack(...) — melee procs: Puff launch, Flux spark, Life undead bonus,
 *     Astra soul capture, durability-chip tool wear.
 * - onBlockBroken(...) — Fire / Wealth auto-smelt.
 * - onKillEntity(...) — Astra kill heal.
 * - onLivingHurtHead / tryPhase / tryShock — Astra phase, Life soul-link split, Flux shock.
 */
public final class PassiveManager {

    /** Refresh cadence in ticks. */
    public static final int REFRESH_TICKS = 20;

    // --- Puff passive -----------------------------------------------------
    private static final double PUFF_DOUBLE_JUMP_T1 = 0.6;
    private static final double PUFF_DOUBLE_JUMP_T2 = 0.8;
    /** Melee launch vertical velocity (blocks/tick). */
    private static final double PUFF_LAUNCH_Y = 1.1;
    /** Delayed ground-slam damage on the launched mob, 60t after the launch. */
    private static final float PUFF_SLAM_DAMAGE = 3.0F;
    /** Anti-spam on the melee-launch proc. */
    private static final int LAUNCH_RATE_LIMIT_TICKS = 10;

    // --- Life passive -----------------------------------------------------
    private static final int LIFE_HEAL_INTERVAL_T1 = 40;
    private static final int LIFE_HEAL_INTERVAL_T2 = 20;
    private static final float LIFE_HEAL_AMOUNT = 1.0F;
    private static final float LIFE_UNDEAD_BONUS_T1 = 2.0F;
    private static final float LIFE_UNDEAD_BONUS_T2 = 4.0F;
    private static final float LIFE_SATURATION_BONUS_T1 = 2.0F;
    private static final float LIFE_SATURATION_BONUS_T2 = 4.0F;
    /** Golden-apple absorption duration (2 min). */
    private static final int LIFE_ABSORPTION_TICKS = 2400;

    // --- Astra / Flux passives --------------------------------------------
    private static final float PHASE_CHANCE = 0.12F;
    /** Phase anti-chain: chance rolls at most once per second. */
    private static final int PHASE_ANTI_CHAIN_TICKS = 20;
    /** Ranged shock damage. */
    private static final float SHOCK_DAMAGE = 4.0F;
    /** Shock cooldown per shooter. */
    private static final int SHOCK_COOLDOWN_TICKS = 100;

    // --- Astra kill heals -------------------------------------------------
    private static final float SOUL_HEAL_MOB = 2.5F;
    private static final float SOUL_HEAL_PLAYER = 5.0F;

    // --- Particle colors --------------------------------------------------
    private static final int LIFE_PINK = 0xFFFF00B4;
    private static final int FLUX_CYAN = 0xFF5ED7FF;
    private static final int ASTRA_PURPLE = 0xFF6A0BB8;

    /** Fire auto-smelt targets. */
    private static final Set<Block> SMELTABLE_ORES = Set.of(
            Blocks.IRON_ORE, Blocks.DEEPSLATE_IRON_ORE,
            Blocks.GOLD_ORE, Blocks.DEEPSLATE_GOLD_ORE,
            Blocks.COPPER_ORE, Blocks.DEEPSLATE_COPPER_ORE,
            Blocks.ANCIENT_DEBRIS
    );

    // --- Per-player state (cleared via cleanup) ---------------------------
    /** Sneak edge detection for the Puff double-jump proc. */
    private static final Map<UUID, Boolean> WAS_SNEAKING = new HashMap<>();
    /** One double jump per airtime; reset on land. */
    private static final Map<UUID, Boolean> DOUBLE_JUMP_USED = new HashMap<>();
    /** Timed fall immunity; cleared on expiry. */
    private static final Map<UUID, Integer> FALL_IMMUNE_UNTIL_TICK = new HashMap<>();
    /** Anti-spam for the melee-launch proc. */
    private static final Map<UUID, Integer> LAST_LAUNCH_TICK = new HashMap<>();
    /** Life heal timer — alive for as long as a Life gem is held. */
    private static final Map<UUID, Integer> LIFE_HEAL_TICKS = new HashMap<>();
    /** Eating detection: the item being used, the hand it is used from and its use ticks left. */
    private static final Map<UUID, EatingState> EATING = new HashMap<>();
    /** Phase anti-chain cooldown. */
    private static final Map<UUID, Integer> LAST_PHASE_TICK = new HashMap<>();
    /** Shock cooldown (per shooter). */
    private static final Map<UUID, Integer> LAST_SHOCK_TICK = new HashMap<>();

    private PassiveManager() {
    }

    private record EatingState(ItemStack item, InteractionHand hand, int ticksLeft) {
    }

    /**
     * The offhand-passive reference gem for {@code type}: the record stored for the gem
     * item sitting in the offhand, or null. Gems without a gem id are never passive.
     */
    public static GemsState.GemRecord offhandGem(ServerPlayer player, GemType type) {
        return registered(player, player.getOffhandItem(), type);
    }

    /**
     * The gem held in the main hand, if it is a registered record of {@code type}.
     */
    public static GemsState.GemRecord mainhandGem(ServerPlayer player, GemType type) {
        return registered(player, player.getMainHandItem(), type);
    }

    /**
     * The held gem of {@code type}, main hand first, then offhand, whose tier is at least
     * {@code minTier}; otherwise null.
     */
    public static GemsState.GemRecord heldRegisteredGem(ServerPlayer player, GemType type, int minTier) {
        GemsState.GemRecord record = mainhandGem(player, type);
        // The offhand is tried when the main hand holds no gem of this type, or one below minTier.
        if (record == null || record.tier() < minTier) {
            record = offhandGem(player, type);
        }
        return record != null && record.tier() >= minTier ? record : null;
    }

    /**
     * Validates that {@code stack} is a registered gem of {@code type}. The state record
     * is the source of truth, so a stale, deleted or forged item grants nothing.
     */
    private static GemsState.GemRecord registered(ServerPlayer player, ItemStack stack, GemType type) {
        // The cheap item checks come first; the state lookup only happens for a gem item of the
        // requested type.
        if (stack.isEmpty() || GemItems.type(stack) != type) {
            return null;
        }
        String gemId = GemItems.gemId(stack);
        if (gemId == null) {
            return null;
        }
        GemsState.GemRecord record = GemsState.find(player.getUUID(), gemId);
        // The stored type must match as well, so an item whose id points at a record of another
        // type grants nothing.
        return record != null && record.type() == type ? record : null;
    }

    /**
     * EnergyManager's decision with the passive threshold. No cost is taken here — the
     * passive simply switches off while energy is low.
     */
    static boolean passiveEnergy(ServerPlayer player) {
        return EnergyManager.hasEnergy(player, BlissConfig.energyPassiveThreshold());
    }

    // --- Fall immunity ----------------------------------------------------

    /**
     * Grants timed fall immunity for {@code ticks} ticks from now (negative counts as 0).
     */
    public static void grantFallImmunity(ServerPlayer player, int ticks) {
        // This stores an absolute server tick deadline. A later grant overwrites an earlier one
        // even when it is shorter.
        FALL_IMMUNE_UNTIL_TICK.put(player.getUUID(), player.level().getServer().getTickCount() + Math.max(0, ticks));
    }

    /**
     * The status-effect passives while a registered gem sits in the offhand.
     * <p>While energy is below the passive threshold nothing is applied, so the
     * short-lived effects simply expire.
     */
    public static void apply(ServerPlayer player) {
        if (player.isSpectator()) {
            return;
        }
        // The chip check runs before the gem and energy checks, so the chip also clears while
        // energy is low.
        enforceChipHeld(player);
        ItemStack stack = player.getOffhandItem();
        GemType type = GemItems.type(stack);
        if (type == null || !passiveEnergy(player)) {
            return;
        }
        GemsState.GemRecord gem = registered(player, stack, type);
        if (gem == null) {
            return;
        }
        // Effects last 10 ticks longer than the refresh cadence, so they never lapse between
        // refreshes. Once apply stops adding them (gem removed or energy low), they run out within
        // 30 ticks.
        int duration = REFRESH_TICKS + 10;
        switch (type) {
            case STRENGTH -> // Strength by tier.
                    add(player, MobEffects.STRENGTH, duration, gem.tier() - 1);
            case SPEED -> {
                // Speed amplifier equal to the tier, plus Dolphin's Grace.
                add(player, MobEffects.SPEED, duration, gem.tier());
                add(player, MobEffects.DOLPHINS_GRACE, duration, 0);
            }
            case FIRE -> // Fire Resistance.
                    add(player, MobEffects.FIRE_RESISTANCE, duration, 0);
            case WEALTH -> {
                // Luck by tier and Hero of the Village. Smelt-on-break
                // lives in onBlockBroken.
                add(player, MobEffects.LUCK, duration, gem.tier() - 1);
                add(player, MobEffects.HERO_OF_THE_VILLAGE, duration, 0);
            }
            case GOLD -> // Luck by tier.
                    add(player, MobEffects.LUCK, duration, gem.tier() - 1);
            default -> {
                // Other gems have no status-effect passive.
            }
        }
    }

    /** Ambient and without particles. */
    private static void add(ServerPlayer player, Holder<MobEffect> effect, int duration, int amplifier) {
        // Particles are hidden (visible false) but the HUD icon stays (showIcon true).
        player.addEffect(new MobEffectInstance(effect, duration, amplifier, false, false, true));
    }

    /**
     * The durability chip clears itself when no registered Wealth gem is held in
     * either hand.
     */
    private static void enforceChipHeld(ServerPlayer player) {
        if (!WealthAbilities.durabilityChipOn(player)) {
            return;
        }
        if (mainhandGem(player, GemType.WEALTH) != null || offhandGem(player, GemType.WEALTH) != null) {
            return;
        }
        WealthAbilities.clearDurabilityChip(player);
        player.sendSystemMessage(Component.literal(Messages.get("passive.chip-cleared")));
    }

    /**
     * Per-tick state: fall immunity, the double-jump proc, the Life regen, Flux effect
     * removal and eating bookkeeping.
     */
    public static void tick(ServerPlayer player) {
        if (player.isSpectator()) {
            return;
        }
        UUID id = player.getUUID();
        int now = player.level().getServer().getTickCount();

        // A value of 0 means no grant. Expired entries are removed so the map only holds live
        // deadlines.
        int immuneUntil = FALL_IMMUNE_UNTIL_TICK.getOrDefault(id, 0);
        boolean bufferedImmune = immuneUntil > now;
        if (!bufferedImmune && immuneUntil != 0) {
            FALL_IMMUNE_UNTIL_TICK.remove(id);
        }

        GemsState.GemRecord puff = offhandGem(player, GemType.PUFF);
        boolean puffActive = puff != null && passiveEnergy(player);

        // Fall distance stays 0 while immunity is buffered or a Puff gem is held.
        if (puffActive || bufferedImmune) {
            // Resetting every tick means a landing inside the window never carries fall distance,
            // so it deals no fall damage.
            player.fallDistance = 0.0;
        }

        if (puffActive) { // double jump on a fresh sneak press while airborne
            boolean sneaking = player.isShiftKeyDown();
            boolean wasSneaking = WAS_SNEAKING.getOrDefault(id, false);
            // The current sneak state is stored before the ground check, so edge detection stays
            // correct across landing.
            WAS_SNEAKING.put(id, sneaking);
            // Touching the ground re-arms the double jump for the next airtime.
            if (player.onGround()) {
                DOUBLE_JUMP_USED.put(id, false);
            } else if (sneaking && !wasSneaking
                    && !DOUBLE_JUMP_USED.getOrDefault(id, false)
                    && player.getDeltaMovement().y <= 0.05
                    && !player.isInWater() && !player.isInLava()
                    && !player.onClimbable() && !player.getAbilities().flying) {
                // The jump is allowed only near the apex or while falling (vertical speed at most
                // 0.05), never while swimming, climbing or flying.
                DOUBLE_JUMP_USED.put(id, true);
                double boost = puff.tier() == 2 ? PUFF_DOUBLE_JUMP_T2 : PUFF_DOUBLE_JUMP_T1;
                Vec3 motion = player.getDeltaMovement();
                // Vertical velocity is replaced, not added to, so a fall is cancelled into a fixed
                // 0.6 or 0.8 upward speed.
                player.setDeltaMovement(motion.x, boost, motion.z);
                ServerLevel level = player.level();
                ParticleBudget.Session session = ParticleBudget.newSession();
                ParticleBudget.spawn(session, level, ParticleTypes.CLOUD,
                        player.getX(), player.getY() + 0.2, player.getZ(), 30, 0.4, 0.1, 0.4, 0.01);
            }
        } else {
            // Dropping both entries means that re-equipping Puff mid-air allows a fresh jump. A
            // sneak already held at that moment counts as a new press.
            WAS_SNEAKING.remove(id);
            DOUBLE_JUMP_USED.remove(id);
        }

        GemsState.GemRecord life = offhandGem(player, GemType.LIFE);
        boolean lifeActive = life != null && passiveEnergy(player);
        if (lifeActive) {
            player.removeEffect(MobEffects.WITHER); // wither immunity
            // With 1.0 health per heal, tier 1 (40 ticks) heals every 2 s and tier 2 (20 ticks)
            // every 1 s. Any other tier uses the tier 1 interval.
            int interval = life.tier() == 2 ? LIFE_HEAL_INTERVAL_T2 : LIFE_HEAL_INTERVAL_T1;
            int heal = LIFE_HEAL_TICKS.getOrDefault(id, 0) + 1;
            if (heal >= interval) {
                heal = 0;
                player.heal(LIFE_HEAL_AMOUNT);
            }
            LIFE_HEAL_TICKS.put(id, heal);
        } else {
            // Removing the counter means a re-equipped Life gem waits a full interval before its
            // first heal.
            LIFE_HEAL_TICKS.remove(id); // timer alive only while the Life gem is held
        }

        // Flux: Weakness, Slowness and Hunger are stripped while held.
        GemsState.GemRecord flux = offhandGem(player, GemType.FLUX);
        if (flux != null && passiveEnergy(player)) {
            player.removeEffect(MobEffects.WEAKNESS);
            player.removeEffect(MobEffects.SLOWNESS);
            player.removeEffect(MobEffects.HUNGER);
        }

        // Tracking runs whatever gem is held. The Life check happens only when an eat finishes.
        trackEating(player);
    }

    /**
     * Eating detection. While an item is in use it is remembered; once use stops on its last
     * tick, the stack having vanished or shrunk in the using hand is taken as a finished eat.
     */
    private static void trackEating(ServerPlayer player) {
        UUID id = player.getUUID();
        if (player.isUsingItem()) {
            ItemStack use = player.getUseItem();
            EatingState state = EATING.get(id);
            if (state == null || state.item().getItem() != use.getItem()) {
                // The stack is copied so the stored count does not shrink along with the live
                // stack. Only a change of the used item replaces it, so the first snapshot's
                // count is kept.
                EATING.put(id, new EatingState(use.copy(), player.getUsedItemHand(), player.getUseItemRemainingTicks()));
            } else {
                EATING.put(id, new EatingState(state.item(), state.hand(), player.getUseItemRemainingTicks()));
            }
            return;
        }
        EatingState state = EATING.remove(id);
        if (state == null) {
            return;
        }
        ItemStack now = player.getItemInHand(state.hand());
        // A use that ends before its last tick (dropped, switched away or cancelled) or with the
        // stack count unchanged is not a finished eat. The used stack gone from the hand on the
        // last tick counts as consumed.
        boolean consumed = state.ticksLeft() <= 1 && (now.isEmpty() || (now.getItem() == state.item().getItem()
                && now.getCount() < state.item().getCount()));
        if (consumed) { // Eating stopped because the stack shrank -> a finished eat
            onFinishedEating(player, state.item());
        }
    }

    private static void onFinishedEating(ServerPlayer player, ItemStack eaten) {
        GemsState.GemRecord life = offhandGem(player, GemType.LIFE);
        if (life == null || !passiveEnergy(player)) {
            return;
        }
        // Extra saturation, capped by the saturation the food itself grants.
        FoodProperties food = eaten.get(DataComponents.FOOD);
        if (food == null) {
            return;
        }
        // The bonus never exceeds the food's own saturation. For example, tier 2 (4.0) eating a
        // food with 1.2 saturation adds 1.2.
        float bonus = Math.min(life.tier() == 2 ? LIFE_SATURATION_BONUS_T2 : LIFE_SATURATION_BONUS_T1, food.saturation());
        FoodData foodData = player.getFoodData();
        // Saturation is capped at 20.0 after adding the bonus.
        float total = Math.min(foodData.getSaturationLevel() + bonus, 20.0F);
        foodData.setSaturation(total);
        // Golden apples additionally grant tier-scaled absorption.
        Item item = eaten.getItem();
        if (item == Items.GOLDEN_APPLE || item == Items.ENCHANTED_GOLDEN_APPLE) {
            player.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, LIFE_ABSORPTION_TICKS, life.tier() - 1, false, true));
        }
    }

    /**
     * Melee procs on a living target other than the attacker.
     */
    public static void onAttack(ServerPlayer player, Entity target) {
        if (player.isSpectator() || !(target instanceof LivingEntity victim) || victim == player || !victim.isAlive()) {
            return;
        }
        ServerLevel level = player.level();

        // Puff: the main-hand gem launches the target.
        GemsState.GemRecord puff = mainhandGem(player, GemType.PUFF);
        if (puff != null && passiveEnergy(player)) {
            int now = level.getServer().getTickCount();
            Integer last = LAST_LAUNCH_TICK.get(player.getUUID());
            // The first launch is always allowed. After that, launches need at least 10 ticks
            // between them per attacker, whatever the target.
            if (last == null || now - last >= LAUNCH_RATE_LIMIT_TICKS) {
                LAST_LAUNCH_TICK.put(player.getUUID(), now);
                Vec3 motion = victim.getDeltaMovement();
                // The launch adds to the victim's current vertical speed rather than replacing it.
                victim.setDeltaMovement(motion.x, motion.y + PUFF_LAUNCH_Y, motion.z);
                ParticleBudget.Session session = ParticleBudget.newSession();
                ParticleBudget.spawn(session, level, ParticleTypes.CLOUD,
                        victim.getX(), victim.getY() + 0.2, victim.getZ(), 24, 0.4, 0.2, 0.4, 0.01);
                // Delayed ground slam, 60 ticks after the launch; the victim is looked up
                // again by id so a removed or dead entity is skipped.
                int victimId = victim.getId();
                AbilityTaskScheduler.oneShot(player, 60, () -> {
                    // Lookup by numeric id in the captured level. A victim that has changed level,
                    // died or been removed is not found, and no slam happens.
                    Entity nowEntity = level.getEntity(victimId);
                    if (nowEntity instanceof LivingEntity le && le.isAlive() && le != player) {
                        le.hurtServer(level, player.damageSources().playerAttack(player),
                                AbilityMath.damage(PUFF_SLAM_DAMAGE));
                    }
                });
            }
        }

        // Flux: an overcharged main-hand Flux gem sparks on melee hits.
        if (victim.isAlive() && FluxAbilities.isOvercharged(player)
                && mainhandGem(player, GemType.FLUX) != null && passiveEnergy(player)) {
            FluxAbilities.meleeSpark(player, victim);
        }

        // This compares squared distances (4.5² = 20.25) to avoid a square root.
        boolean inReach = victim.distanceToSqr(player) <= 4.5 * 4.5; // within 4.5 blocks

        // Life: bonus damage against undead, as a separate damage event.
        GemsState.GemRecord life = offhandGem(player, GemType.LIFE);
        if (inReach && life != null && passiveEnergy(player)) {
            // The entity type is wrapped as a holder so it can be tested against the undead tag.
            Holder<EntityType<?>> type = BuiltInRegistries.ENTITY_TYPE.wrapAsHolder(victim.getType());
            if (type.is(EntityTypeTags.UNDEAD) && victim.isAlive()) {
                float extra = life.tier() == 2 ? LIFE_UNDEAD_BONUS_T2 : LIFE_UNDEAD_BONUS_T1;
                victim.hurtServer(level, player.damageSources().playerAttack(player), AbilityMath.damage(extra));
            }
        }
        // Astra: a crouch-hit on a non-player captures a soul, up to 2.
        if (inReach && victim.isAlive() && !(victim instanceof ServerPlayer) && player.isShiftKeyDown()) {
            GemsState.GemRecord astra = offhandGem(player, GemType.ASTRA);
            if (astra != null && passiveEnergy(player)) {
                UUID id = player.getUUID();
                // The cap is checked before capture. A capture that still fails sends no
                // message.
                if (SoulState.souls(id) >= SoulState.MAX_SOULS) {
                    player.sendSystemMessage(Component.literal(
                            Messages.get("astra.souls-full", "max", SoulState.MAX_SOULS)));
                } else if (SoulState.capture(id)) {
                    ParticleBudget.Session session = ParticleBudget.newSession();
                    ParticleBudget.spawn(session, level, new DustParticleOptions(ASTRA_PURPLE, 1.3F),
                            victim.getX(), victim.getY() + 1.0, victim.getZ(), 30, 0.4, 0.4, 0.4, 0.0);
                    level.playSound(null, victim.getX(), victim.getY() + 1.0, victim.getZ(),
                            SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.5F, 1.8F);
                    player.sendSystemMessage(Component.literal(Messages.get("astra.souls-captured",
                            "count", SoulState.souls(id), "max", SoulState.MAX_SOULS)));
                }
            }
        }
        wearChipTool(player);
    }

    /**
     * Durability chip: one extra durability loss on the main-hand tool. Gem items are
     * excepted.
     */
    private static void wearChipTool(ServerPlayer player) {
        if (player.isCreative() || !WealthAbilities.durabilityChipOn(player)) {
            return;
        }
        ItemStack tool = player.getMainHandItem();
        if (tool.isEmpty() || GemItems.type(tool) != null || !tool.isDamageableItem()
                || tool.getDamageValue() >= tool.getMaxDamage()) {
            return;
        }
        // This can break the tool once it reaches its max damage.
        tool.hurtAndBreak(1, player.level(), player, item -> { });
    }

    /**
     * Auto-smelt on block break: offhand Fire smelts ore drops, offhand Wealth with
     * auto-smelt enabled smelts any smeltable drop.
     */
    public static void onBlockBroken(ServerLevel level, BlockPos pos, BlockState state, ServerPlayer player) {
        if (player.isCreative() || player.isSpectator()) {
            return;
        }
        boolean smelted = false;

        GemsState.GemRecord fire = offhandGem(player, GemType.FIRE);
        if (fire != null && passiveEnergy(player)) {
            // The compound assignment always runs smeltDrops, so Fire and Wealth can both act on
            // one break. Fire runs first.
            smelted |= smeltDrops(level, pos, state, player, true);
        }

        GemsState.GemRecord wealth = offhandGem(player, GemType.WEALTH);
        if (wealth != null && passiveEnergy(player) && WealthAbilities.autoSmeltOn(player)) {
            smelted |= smeltDrops(level, pos, state, player, false);
        }
        if (smelted) {
            ParticleBudget.Session session = ParticleBudget.newSession();
            ParticleBudget.spawn(session, level, new DustParticleOptions(0xFFFF7700, 1.0F),
                    pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 30, 0.4, 0.4, 0.4, 0.0);
        }
        wearChipTool(player);
    }

    /**
     * Converts the fresh item drops around {@code pos} into smelted items and routes
     * them into the player's inventory. {@code oresOnly} limits the conversion to the
     * ore set; otherwise any smeltable drop converts. Only vanilla smelting recipes are
     * used. Returns whether anything was smelted.
     */
    private static boolean smeltDrops(ServerLevel level, BlockPos pos, BlockState state, ServerPlayer player, boolean oresOnly) {
        // The ore filter tests the broken block, not the dropped item.
        if (oresOnly && !SMELTABLE_ORES.contains(state.getBlock())) {
            return false;
        }
        boolean converted = false;
        // Any live item entity within 1.5 blocks of the block box, aged 5 ticks or less, is
        // treated as a drop of this break.
        for (ItemEntity drop : level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(1.5),
                e -> e.isAlive() && e.tickCount <= 5)) {
            ItemStack raw = drop.getItem();
            if (raw.isEmpty() || raw.getCount() <= 0) {
                continue;
            }
            // A block dropped as itself stays as it is; ancient debris is smelted anyway.
            if (raw.getItem() == state.getBlock().asItem() && state.getBlock() != Blocks.ANCIENT_DEBRIS) {
                continue; // the block dropped as itself stays unsmelted, except ancient debris
            }
            ItemStack result = smeltResult(level, raw);
            if (result == null || result.isEmpty()) {
                continue;
            }
            ItemStack leftover = result.copy();
            // Output scales with the input count. For example, 3 raw items with a 1-result recipe
            // give 3 smelted items.
            leftover.setCount(raw.getCount() * result.getCount());
            // Inventory.add shrinks the stack it is given, so leftover ends up holding whatever
            // did not fit.
            boolean fullyAdded = player.getInventory().add(leftover);
            if (!fullyAdded && !leftover.isEmpty()) {
                player.drop(leftover, false); // inventory full: the remainder drops at the player
            }
            // The original drop is removed only after its smelted form has been placed.
            drop.discard();
            converted = true;
        }
        return converted;
    }

    private static ItemStack smeltResult(Level level, ItemStack raw) {
        ItemStack sample = raw.copy();
        // The recipe is matched and assembled on a single item, so the result count is per input
        // item.
        sample.setCount(1);
        Optional<RecipeHolder<SmeltingRecipe>> recipe = level.getServer().getRecipeManager()
                .getRecipeFor(RecipeType.SMELTING, new SingleRecipeInput(sample), level);
        if (recipe.isEmpty()) {
            return null;
        }
        ItemStack result = recipe.get().value().assemble(new SingleRecipeInput(sample));
        return result == null || result.isEmpty() ? null : result;
    }

    /**
     * Astra passive: heal on kill (players 5.0, mobs 2.5).
     */
    public static void onKillEntity(ServerPlayer killer, LivingEntity killed) {
        GemsState.GemRecord astra = offhandGem(killer, GemType.ASTRA);
        if (astra == null || !passiveEnergy(killer)) {
            return;
        }
        killer.heal(killed instanceof ServerPlayer ? SOUL_HEAL_PLAYER : SOUL_HEAL_MOB);
        ServerLevel level = killer.level();
        ParticleBudget.Session session = ParticleBudget.newSession();
        ParticleBudget.spawn(session, level, new DustParticleOptions(ASTRA_PURPLE, 1.1F),
                killer.getX(), killer.getY() + 1.0, killer.getZ(), 18, 0.4, 0.4, 0.4, 0.0);
    }

    /**
     * Victim-side interceptions at the head of damage handling. Order: Astra phase
     * (cancels), then the Life soul-link split. Returns true when the hit is handled.
     */
    public static boolean onLivingHurtHead(LivingEntity victim, ServerLevel level, DamageSource source, float amount) {
        // Phase is tried first. A phased hit never reaches the soul-link split.
        if (tryPhase(victim, level, source, amount)) {
            return true;
        }
        return LifeAbilities.trySoulLinkSplit(victim, level, source, amount);
    }

    /**
     * Astra phase passive: a damaged bearer has a chance to phase out of the hit,
     * at most once per anti-chain window. Returns true when the hit is cancelled.
     */
    public static boolean tryPhase(LivingEntity victim, ServerLevel level, DamageSource source, float amount) {
        // Zero or negative damage never rolls a phase.
        if (!(victim instanceof ServerPlayer player) || player.isSpectator() || amount <= 0.0) {
            return false;
        }
        GemsState.GemRecord astra = offhandGem(player, GemType.ASTRA);
        if (astra == null || !passiveEnergy(player)) {
            return false;
        }
        int now = level.getServer().getTickCount();
        // With no record, the last phase counts as tick 0, so no phase can roll during the first
        // 20 server ticks.
        int last = LAST_PHASE_TICK.getOrDefault(player.getUUID(), 0);
        // Only a successful phase starts the window. Failed rolls leave it open, so every hit
        // outside a window rolls.
        if (now - last < PHASE_ANTI_CHAIN_TICKS) {
            return false;
        }
        // nextFloat lies in [0, 1), so a roll passes 12% of the time.
        if (level.getRandom().nextFloat() >= PHASE_CHANCE) {
            return false;
        }
        LAST_PHASE_TICK.put(player.getUUID(), now);
        ParticleBudget.Session session = ParticleBudget.newSession();
        ParticleBudget.spawn(session, level, new DustParticleOptions(ASTRA_PURPLE, 1.3F),
                player.getX(), player.getY() + 1.0, player.getZ(), 24, 0.4, 0.5, 0.4, 0.0);
        return true;
    }

    /**
     * Flux passive: ranged shock. An arrow hit from a player holding Flux in the offhand
     * deals 4.0 extra damage, on a 100-tick cooldown per shooter.
     */
    public static void tryShock(LivingEntity victim, ServerLevel level, DamageSource source) {
        if (victim.isRemoved() || !victim.isAlive()) {
            return;
        }
        Entity direct = source.getDirectEntity();
        // Only arrows owned by a player trigger the shock. A shooter hitting themselves is
        // skipped.
        if (!(direct instanceof AbstractArrow arrow) || !(arrow.getOwner() instanceof ServerPlayer shooter)
                || shooter == victim) {
            return;
        }
        GemsState.GemRecord flux = offhandGem(shooter, GemType.FLUX);
        if (flux == null || !passiveEnergy(shooter)) {
            return;
        }
        int now = level.getServer().getTickCount();
        UUID shooterId = shooter.getUUID();
        // With no record the last shock counts as tick 0, so no shock fires during the first 100
        // server ticks.
        int last = LAST_SHOCK_TICK.getOrDefault(shooterId, 0);
        // The cooldown is per shooter, not per victim: one shock every 100 ticks (5 s) at most.
        if (now - last < SHOCK_COOLDOWN_TICKS) {
            return;
        }
        LAST_SHOCK_TICK.put(shooterId, now);
        // The shock is dealt as a player attack from the shooter, separate from the arrow's own
        // damage.
        victim.hurtServer(level, shooter.damageSources().playerAttack(shooter), AbilityMath.damage(SHOCK_DAMAGE));
        ParticleBudget.Session session = ParticleBudget.newSession();
        ParticleBudget.spawn(session, level, new DustParticleOptions(FLUX_CYAN, 1.3F),
                victim.getX(), victim.getY() + 1.0, victim.getZ(), 24, 0.5, 0.5, 0.5, 0.0);
    }

    /**
     * A damaged living player notifies GoldAbilities so an active charge can break.
     */
    public static void tryBreakGoldCharge(LivingEntity victim) {
        if (victim instanceof ServerPlayer player && player.isAlive()) {
            GoldAbilities.onChargerDamaged(player);
        }
    }

    /** Full per-player teardown. */
    public static void cleanup(ServerPlayer player) {
        UUID id = player.getUUID();
        // Scheduled tasks are cancelled first, so a pending slam cannot fire after teardown.
        AbilityTaskScheduler.cancelPlayer(player);
        // The maps are static and keyed by UUID, so entries stay until they are removed here.
        WAS_SNEAKING.remove(id);
        DOUBLE_JUMP_USED.remove(id);
        FALL_IMMUNE_UNTIL_TICK.remove(id);
        LAST_LAUNCH_TICK.remove(id);
        LIFE_HEAL_TICKS.remove(id);
        EATING.remove(id);
        LAST_PHASE_TICK.remove(id);
        LAST_SHOCK_TICK.remove(id);
        AstraAbilities.onCleanup(player);
        GoldAbilities.onCleanup(player);
        FluxAbilities.clearTransient(player);
        LifeAbilities.clearBond(player);
    }
}
