package com.dalveto.blissgems.abilities;

import com.dalveto.blissgems.GemType;
import com.dalveto.blissgems.ability.AbilityContext;
import com.dalveto.blissgems.ability.AbilityMath;
import com.dalveto.blissgems.ability.AbilityRegistry;
import com.dalveto.blissgems.ability.AbilityTaskScheduler;
import com.dalveto.blissgems.ability.Targeting;
import com.dalveto.blissgems.config.Messages;
import com.dalveto.blissgems.fx.ParticleBudget;
import com.dalveto.blissgems.passive.PassiveManager;
import com.dalveto.blissgems.state.StateStorage;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wealth tree:
 * <ul>
 *   <li><b>First-tier</b> — {@code midasGaze}: a golden glare on the aimed-at target that hurts
 *       it and slows it.</li>
 *   <li><b>T2</b> — {@code goldenHour}: Luck II, and experience gathering to the caster over ten
 *       seconds. {@code richRush}: Haste II + Luck I for 2 minutes.
 *       {@code unfortunateOrChip}: with a player in the aim ray, Bad Luck on that player; with
 *       nobody in sight, the caster's Durability Chip toggles.</li>
 * </ul>
 *
 * <p>The T2 commands work on per-player state: Amplify (every active effect one level up),
 * Pockets (a 27-slot chest of the player's own) and the Auto-Smelt toggle. Pockets, Auto-Smelt
 * and the chip persist to {@code wealth/{uuid}.json}; the items are written with the game's item
 * codec, so every component survives.
 */
public final class WealthAbilities {

    // ---- T1 (first-tier ability, level 0) -----------------------------------
    public static final int MIDAS_GAZE_COOLDOWN_TICKS = 300;

    // ---- T2 -----------------------------------------------------------------
    public static final int GOLDEN_HOUR_COOLDOWN_TICKS = 900;
    public static final int RICH_RUSH_COOLDOWN_TICKS = 3_600;
    /**
     * The unfortunateOrChip slot gets UNFORTUNATE_COOLDOWN_TICKS or CHIP_COOLDOWN_TICKS depending
     * on which branch fires. The chip toggle only waits long enough to stop a double press.
     */
    public static final int UNFORTUNATE_COOLDOWN_TICKS = 600;
    public static final int CHIP_COOLDOWN_TICKS = 40;

    private static final double MIDAS_GAZE_RANGE = 20.0;
    private static final float MIDAS_GAZE_DAMAGE = 4.0F;
    private static final int MIDAS_GAZE_SLOW_TICKS = 100;
    private static final int GOLDEN_HOUR_LUCK_TICKS = 1_200;
    /** Ten gatherings one second apart, each worth GOLDEN_HOUR_XP_PER_RUN points. */
    private static final int GOLDEN_HOUR_RUNS = 10;
    private static final int GOLDEN_HOUR_XP_PER_RUN = 3;
    private static final int RICH_RUSH_TICKS = 2_400;
    private static final double UNFORTUNATE_RANGE = 20.0;
    private static final int UNFORTUNATE_TICKS = 1_200;

    /** Three chest rows. */
    private static final int POCKETS_SIZE = 27;

    // Particle colour for the Wealth effects.
    private static final int WEALTH_GOLD = 0xFFFFD700;

    private static final Logger LOGGER = LoggerFactory.getLogger("blissgems-wealth");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** One player's Pockets and toggles, with the registries their items are written with. */
    private static final class WealthState {
        final RegistryAccess registries;
        final SimpleContainer pockets = new SimpleContainer(POCKETS_SIZE);
        boolean autoSmelt;
        boolean chip;

        WealthState(RegistryAccess registries) {
            this.registries = registries;
        }
    }

    /** Loaded on first use, dropped on leave. */
    private static final Map<UUID, WealthState> STATES = new HashMap<>();

    private WealthAbilities() {
    }

    /** Registers the Wealth tree's T1 + T2 implementations against {@code type}. */
    public static void register(GemType type) {
        AbilityRegistry.register(type, AbilityContext.SLOT_PRIMARY, "midasGaze", WealthAbilities::midasGaze);
        AbilityRegistry.registerT2(type, AbilityContext.SLOT_SECONDARY, "goldenHour", WealthAbilities::goldenHour);
        AbilityRegistry.registerT2(type, AbilityContext.SLOT_TERTIARY, "richRush", WealthAbilities::richRush);
        AbilityRegistry.registerT2(type, AbilityContext.SLOT_QUATERNARY, "unfortunateOrChip", WealthAbilities::unfortunateOrChip);
    }

    private static int midasGaze(ServerPlayer player, int tier) {
        LivingEntity target = Targeting.raycast(player, MIDAS_GAZE_RANGE);
        // Nobody in sight: the gaze declines and no cooldown is spent.
        if (target == null) {
            return 0;
        }
        ServerLevel level = player.level();
        target.hurtServer(level, player.damageSources().playerAttack(player), AbilityMath.damage(MIDAS_GAZE_DAMAGE));
        // Amplifier 1 is Slowness II, for 5s.
        target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, MIDAS_GAZE_SLOW_TICKS, 1));
        // A gold line from the eyes to the target, then a burst on it.
        ParticleBudget.Session fx = ParticleBudget.newSession();
        Vec3 eye = player.getEyePosition();
        Vec3 span = target.getBoundingBox().getCenter().subtract(eye);
        Vec3 dir = span.normalize();
        for (double d = 1.0; d < span.length(); d += 1.0) {
            Vec3 at = eye.add(dir.scale(d));
            ParticleBudget.spawn(fx, level, new DustParticleOptions(WEALTH_GOLD, 1.0F),
                    at.x, at.y, at.z, 2, 0.05, 0.05, 0.05, 0.0);
        }
        ParticleBudget.spawn(fx, level, new DustParticleOptions(WEALTH_GOLD, 1.4F),
                target.getX(), target.getY() + 1.0, target.getZ(), 40, 0.4, 0.6, 0.4, 0.0);
        return MIDAS_GAZE_COOLDOWN_TICKS;
    }

    private static int goldenHour(ServerPlayer player, int tier) {
        // The experience gathers once a second; the task is dropped if the player leaves.
        boolean scheduled = AbilityTaskScheduler.repeating(player, 20, GOLDEN_HOUR_RUNS, () -> {
            player.giveExperiencePoints(GOLDEN_HOUR_XP_PER_RUN);
            ParticleBudget.Session motes = ParticleBudget.newSession();
            ParticleBudget.spawn(motes, player.level(), ParticleTypes.HAPPY_VILLAGER,
                    player.getX(), player.getY() + 1.0, player.getZ(), 12, 1.2, 0.8, 1.2, 0.0);
        });
        // Returning 0 spends no cooldown when the gathering could not be scheduled.
        if (!scheduled) {
            return 0;
        }
        // Amplifier 1 is Luck II, for 60s.
        player.addEffect(new MobEffectInstance(MobEffects.LUCK, GOLDEN_HOUR_LUCK_TICKS, 1));
        ParticleBudget.Session fx = ParticleBudget.newSession();
        ParticleBudget.spawn(fx, player.level(), new DustParticleOptions(WEALTH_GOLD, 1.2F),
                player.getX(), player.getY() + 1.0, player.getZ(), 48, 0.6, 0.9, 0.6, 0.0);
        return GOLDEN_HOUR_COOLDOWN_TICKS;
    }

    private static int richRush(ServerPlayer player, int tier) {
        // Amplifier 1 is Haste II and 0 is Luck I, both for 2 minutes.
        player.addEffect(new MobEffectInstance(MobEffects.HASTE, RICH_RUSH_TICKS, 1));
        player.addEffect(new MobEffectInstance(MobEffects.LUCK, RICH_RUSH_TICKS, 0));
        ParticleBudget.Session fx = ParticleBudget.newSession();
        ParticleBudget.spawn(fx, player.level(), new DustParticleOptions(WEALTH_GOLD, 1.3F),
                player.getX(), player.getY() + 1.0, player.getZ(), 48, 0.5, 0.9, 0.5, 0.0);
        ParticleBudget.spawn(fx, player.level(), ParticleTypes.HAPPY_VILLAGER,
                player.getX(), player.getY() + 1.0, player.getZ(), 16, 0.5, 0.9, 0.5, 0.0);
        return RICH_RUSH_COOLDOWN_TICKS;
    }

    /**
     * Picks the ability at fire time: a player in a 20-block line of sight → {@code unfortunate}
     * (Bad Luck on them). Nobody in sight → the caster's Durability Chip toggles.
     */
    private static int unfortunateOrChip(ServerPlayer player, int tier) {
        ServerPlayer target = Targeting.raycastPlayer(player, UNFORTUNATE_RANGE, true);
        return target != null ? unfortunate(player, target) : toggleChip(player);
    }

    private static int unfortunate(ServerPlayer player, ServerPlayer target) {
        target.addEffect(new MobEffectInstance(MobEffects.UNLUCK, UNFORTUNATE_TICKS, 0));
        target.sendSystemMessage(Component.literal(Messages.get("wealth.unfortunate-afflicted")));
        ParticleBudget.Session fx = ParticleBudget.newSession();
        ParticleBudget.spawn(fx, player.level(), ParticleTypes.SOUL,
                target.getX(), target.getY() + 1.0, target.getZ(), 24, 0.4, 0.8, 0.4, 0.0);
        return UNFORTUNATE_COOLDOWN_TICKS;
    }

    private static int toggleChip(ServerPlayer player) {
        WealthState state = state(player);
        state.chip = !state.chip;
        save(player.getUUID(), state);
        player.sendSystemMessage(Component.literal(Messages.get(state.chip ? "wealth.chip-on" : "wealth.chip-off")));
        return CHIP_COOLDOWN_TICKS;
    }

    /**
     * Raises each active effect one level, keeping its remaining time and flags. Returns how many
     * were raised.
     */
    public static int amplify(ServerPlayer player) {
        // A copy, since every raise replaces an entry of the live collection.
        List<MobEffectInstance> active = new ArrayList<>(player.getActiveEffects());
        int raised = 0;
        for (MobEffectInstance effect : active) {
            if (player.addEffect(new MobEffectInstance(effect.getEffect(), effect.getDuration(), effect.getAmplifier() + 1,
                    effect.isAmbient(), effect.isVisible(), effect.showIcon()))) {
                raised++;
            }
        }
        if (raised > 0) {
            ParticleBudget.Session fx = ParticleBudget.newSession();
            ParticleBudget.spawn(fx, player.level(), ParticleTypes.ENCHANT,
                    player.getX(), player.getY() + 1.0, player.getZ(), 36, 0.5, 0.9, 0.5, 0.0);
        }
        return raised;
    }

    /** Opens the player's Pockets as a three-row chest. False when no menu opened. */
    public static boolean openPockets(ServerPlayer player) {
        SimpleContainer pockets = state(player).pockets;
        return player.openMenu(new SimpleMenuProvider(
                (containerId, inventory, p) -> ChestMenu.threeRows(containerId, inventory, pockets),
                Component.literal(Messages.get("wealth.pockets-title")))).isPresent();
    }

    /** Flips Auto-Smelt and returns the state after the flip. */
    public static boolean toggleAutoSmelt(ServerPlayer player) {
        WealthState state = state(player);
        state.autoSmelt = !state.autoSmelt;
        save(player.getUUID(), state);
        return state.autoSmelt;
    }

    public static boolean autoSmeltOn(ServerPlayer player) {
        return state(player).autoSmelt;
    }

    public static boolean durabilityChipOn(ServerPlayer player) {
        return state(player).chip;
    }

    public static void clearDurabilityChip(ServerPlayer player) {
        WealthState state = state(player);
        state.chip = false;
        save(player.getUUID(), state);
    }

    /**
     * Per-tick upkeep: open Pockets close once the player no longer holds a registered Tier 2
     * Wealth gem.
     */
    public static void tick(ServerPlayer player) {
        WealthState state = STATES.get(player.getUUID());
        // The cheap menu test comes first; the held-gem lookup only runs while Pockets is open.
        if (state != null && player.containerMenu instanceof ChestMenu chest && chest.getContainer() == state.pockets
                && PassiveManager.heldRegisteredGem(player, GemType.WEALTH, 2) == null) {
            player.closeContainer();
        }
    }

    /** Saves the player's state and drops it from memory. */
    public static void onLeave(ServerPlayer player) {
        WealthState state = STATES.remove(player.getUUID());
        if (state != null) {
            save(player.getUUID(), state);
        }
    }

    public static void saveAll() {
        STATES.forEach(WealthAbilities::save);
    }

    private static WealthState state(ServerPlayer player) {
        return STATES.computeIfAbsent(player.getUUID(), id -> load(id, player.registryAccess()));
    }

    private static Path file(UUID id) {
        return StateStorage.wealthDir().resolve(id + ".json");
    }

    private static void save(UUID id, WealthState state) {
        RegistryOps<JsonElement> ops = state.registries.createSerializationContext(JsonOps.INSTANCE);
        JsonArray pockets = new JsonArray();
        for (int slot = 0; slot < POCKETS_SIZE; slot++) {
            pockets.add(ItemStack.OPTIONAL_CODEC.encodeStart(ops, state.pockets.getItem(slot)).getOrThrow());
        }
        JsonObject root = new JsonObject();
        root.addProperty("autoSmelt", state.autoSmelt);
        root.addProperty("chip", state.chip);
        root.add("pockets", pockets);
        StateStorage.saveJson(file(id), GSON.toJson(root));
    }

    /** A missing or malformed file reads as empty Pockets with both toggles off. */
    private static WealthState load(UUID id, RegistryAccess registries) {
        WealthState state = new WealthState(registries);
        String json = StateStorage.readJson(file(id));
        if (json == null) {
            return state;
        }
        try {
            JsonObject root = GSON.fromJson(json, JsonObject.class);
            state.autoSmelt = root.has("autoSmelt") && root.get("autoSmelt").getAsBoolean();
            state.chip = root.has("chip") && root.get("chip").getAsBoolean();
            JsonArray pockets = root.has("pockets") ? root.getAsJsonArray("pockets") : new JsonArray();
            RegistryOps<JsonElement> ops = registries.createSerializationContext(JsonOps.INSTANCE);
            // An unreadable item is logged and its slot left empty; the others still load.
            for (int slot = 0; slot < Math.min(POCKETS_SIZE, pockets.size()); slot++) {
                state.pockets.setItem(slot, ItemStack.OPTIONAL_CODEC.parse(ops, pockets.get(slot))
                        .resultOrPartial(error -> LOGGER.warn("Unreadable Pockets item for {}: {}", id, error))
                        .orElse(ItemStack.EMPTY));
            }
        } catch (Exception e) {
            LOGGER.warn("Malformed Wealth file for {}", id);
        }
        return state;
    }
}
