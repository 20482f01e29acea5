/*
 * Wires the Bliss Gems mod into the Fabric server: on initialisation it loads config and messages,
 * registers each gem's ability handlers, network payloads, a command and a set of server event
 * hooks. Player input from a right-click on air or on a block, or a companion client's key packet,
 * funnels into runActivation. That method checks ownership, duplicates and validation, runs the
 * handler and then commits cooldown and energy through consumeActivation. Per-player state is
 * loaded on join and persisted or cleaned up on leave and save. A static map shared by the packet
 * receivers and the input hooks records which players have a companion client for the current
 * session.
 */
package com.dalveto.blissgems;

import com.dalveto.blissgems.abilities.AbilityDescriptions;
import com.dalveto.blissgems.abilities.AstraAbilities;
import com.dalveto.blissgems.abilities.FireAbilities;
import com.dalveto.blissgems.abilities.FluxAbilities;
import com.dalveto.blissgems.abilities.GoldAbilities;
import com.dalveto.blissgems.abilities.LifeAbilities;
import com.dalveto.blissgems.abilities.PuffAbilities;
import com.dalveto.blissgems.abilities.SpeedAbilities;
import com.dalveto.blissgems.abilities.StrengthAbilities;
import com.dalveto.blissgems.abilities.WealthAbilities;
import com.dalveto.blissgems.ability.AbilityContext;
import com.dalveto.blissgems.ability.AbilityRegistry;
import com.dalveto.blissgems.ability.AbilityTaskScheduler;
import com.dalveto.blissgems.ability.KeybindManager;
import com.dalveto.blissgems.commands.BlissCommand;
import com.dalveto.blissgems.config.BlissConfig;
import com.dalveto.blissgems.config.Messages;
import com.dalveto.blissgems.cooldown.CooldownTracker;
import com.dalveto.blissgems.energy.EnergyManager;
import com.dalveto.blissgems.fx.ParticleBudget;
import com.dalveto.blissgems.network.KeyConfigPayloads.AbilityTriggerC2S;
import com.dalveto.blissgems.network.KeyConfigPayloads.ClientReadyC2S;
import com.dalveto.blissgems.network.KeyConfigPayloads.KeyBindApplyC2S;
import com.dalveto.blissgems.network.KeyConfigPayloads.KeyMenuRequestC2S;
import com.dalveto.blissgems.network.KeyConfigPayloads.KeyMenuStateS2C;
import com.dalveto.blissgems.network.KeyConfigPayloads.OpenRequestS2C;
import com.dalveto.blissgems.passive.PassiveManager;
import com.dalveto.blissgems.state.CooldownState;
import com.dalveto.blissgems.state.GemsState;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static state, so the event lambdas and the public static helpers below all share one
 * set of client flags.
 */
public final class BlissGemsMod implements ModInitializer {
    public static final String MOD_ID = "blissgems";
    /**
     * Logs activation attempts and refusals at info level, which happens on every activation.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Players whose client sent the ready packet, mapped to the key flags that client reported.
     */
    private static final Map<UUID, Integer> CLIENT_KEY_FLAGS = new HashMap<>();

    @Override
    public void onInitialize() {
        // Config and messages must load first, because the override refresh below and every later
        // tell call read from them.
        BlissConfig.load();
        Messages.load();
        // Overrides are read once here, so later calls to effectiveCooldownTicks use whatever map
        // the config held at startup.
        AbilityRegistry.refreshCooldownOverrides(BlissConfig.abilityCooldownOverrides());

        // Gem ability handlers.
        StrengthAbilities.register(GemType.STRENGTH);
        SpeedAbilities.register(GemType.SPEED);
        FireAbilities.register(GemType.FIRE);
        PuffAbilities.register(GemType.PUFF);
        LifeAbilities.register(GemType.LIFE);
        FluxAbilities.register(GemType.FLUX);
        WealthAbilities.register(GemType.WEALTH);
        AstraAbilities.register(GemType.ASTRA);
        GoldAbilities.register(GemType.GOLD);

        // Payload types are registered before any receiver is installed. registerKeyConfig relies
        // on that order.
        registerKeyConfig();

        CommandRegistrationCallback.EVENT.register(BlissCommand::register);

        // Scheduled tasks and per-player ticks every tick; passives re-applied every 20 ticks.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            AbilityTaskScheduler.tick(server);
            // Computed once per tick so every online player regenerates on the same tick. This
            // happens whenever the server tick count is an exact multiple of REGEN_INTERVAL_TICKS.
            boolean energyRegenTick = server.getTickCount() % EnergyManager.REGEN_INTERVAL_TICKS == 0; // 12 s
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                PassiveManager.tick(player);
                WealthAbilities.tick(player);
                if (energyRegenTick) {
                    EnergyManager.passiveRegen(player);
                }
            }
            // Reset after all per-player work for this tick. Scheduled tasks at the start of the
            // next tick therefore draw on a fresh budget.
            ParticleBudget.resetTick();

            // On refresh ticks passives are re-applied in a second pass, after every player's tick
            // for the same tick has run. On all other ticks the handler ends here.
            if (server.getTickCount() % PassiveManager.REFRESH_TICKS != 0) return;
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                PassiveManager.apply(player);
            }
        });

        // Right-click with a gem: activate the bound slot unless the client companion handles activations.
        UseItemCallback.EVENT.register((player, level, hand) -> {
            // Only real server players are handled; the client side and fake players pass through
            // to vanilla.
            if (level.isClientSide() || !(player instanceof ServerPlayer serverPlayer)) {
                return InteractionResult.PASS;
            }
            // FAIL cancels vanilla use of a gem so the right-click does nothing. Non-gem items
            // still PASS, so a companion user's ordinary items work normally.
            if (hasClientCompanion(serverPlayer)) {
                // With the client companion installed, gem right-clicks are not activations.
                return GemItems.type(serverPlayer.getItemInHand(hand)) == null
                        ? InteractionResult.PASS
                        : InteractionResult.FAIL;
            }
            // Sneaking selects the sneak-right-click binding, so one gem can trigger two different
            // slots depending on posture.
            return runActivation(serverPlayer, hand, KeybindManager.slotFor(serverPlayer,
                    serverPlayer.isShiftKeyDown() ? KeybindManager.INPUT_SNEAK_RIGHT : KeybindManager.INPUT_RIGHT));
        });

        // Right-click on a block with a gem whose carrier item overrides useOn.
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            if (level.isClientSide() || !(player instanceof ServerPlayer serverPlayer)) {
                return InteractionResult.PASS;
            }
            // The block hook also runs before item use for block clicks, so this is where gems
            // with a block-aware carrier are caught.
            return interceptBlockUse(serverPlayer, hand);
        });

        // Attacking an entity: let passives react.
        AttackEntityCallback.EVENT.register((player, level, hand, entity, hit) -> {
            if (level.isClientSide() || !(player instanceof ServerPlayer serverPlayer)) {
                return InteractionResult.PASS;
            }
            // Always returns PASS, so passives observe the attack but never cancel it.
            PassiveManager.onAttack(serverPlayer, entity);
            return InteractionResult.PASS;
        });

        // Block breaks: passive hooks.
        PlayerBlockBreakEvents.AFTER.register((level, player, pos, state, blockEntity) -> {
            // The cast to ServerLevel holds because the event is only delivered with a server
            // player on the server.
            if (!(player instanceof ServerPlayer serverPlayer)) return;
            PassiveManager.onBlockBroken((ServerLevel) level, pos, state, serverPlayer);
        });

        // Damage to living entities: Astra phase, then the Life Soul Link split, may take over a
        // hit; a hit that lands may add the Flux arrow shock and breaks a Gold charge.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) ->
                !PassiveManager.onLivingHurtHead(entity, (ServerLevel) entity.level(), source, amount));
        // Fires only for hits the ALLOW_DAMAGE hook above let through. That hook negates
        // onLivingHurtHead, so a true return from it cancels the hit. Shock runs before the Gold
        // charge break on each landed hit.
        ServerLivingEntityEvents.AFTER_DAMAGE.register((entity, source, baseDamageTaken, damageTaken, blocked) -> {
            PassiveManager.tryShock(entity, (ServerLevel) entity.level(), source);
            PassiveManager.tryBreakGoldCharge(entity);
        });

        // Kills: energy + passives.
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            // Player deaths: a different player as killer gains energy, while a suicide or
            // environmental death grants none. The victim loses energy in every case and has
            // passives and adrenaline cleared.
            if (entity instanceof ServerPlayer victim) {
                Entity attacker = source.getEntity();
                if (attacker instanceof ServerPlayer killer && killer != victim) {
                    EnergyManager.gain(killer, BlissConfig.energyGainOnKill());
                    PassiveManager.onKillEntity(killer, victim);
                }
                EnergyManager.lose(victim, BlissConfig.energyLossOnDeath());
                PassiveManager.cleanup(victim);
                SpeedAbilities.endAdrenaline(victim);
            } else {
                // Non-player deaths grant the same kill energy as a player kill, and no
                // victim-side cleanup is needed.
                Entity attacker = source.getEntity();
                if (attacker instanceof ServerPlayer killer) {
                    EnergyManager.gain(killer, BlissConfig.energyGainOnKill());
                    PassiveManager.onKillEntity(killer, entity);
                }
            }
        });

        // Session lifecycle.
        ServerPlayerEvents.JOIN.register(player -> {
            // Gem records and keybinds load before energy and cooldowns. restore receives the
            // current tick so stored cooldowns can be placed on this server's tick clock.
            GemsState.load(player.getUUID());
            KeybindManager.load(player.getUUID());
            EnergyManager.load(player);
            CooldownTracker.restore(player, player.level().getServer().getTickCount());
        });
        ServerPlayerEvents.LEAVE.register(player -> {
            // Cooldowns are persisted first, while the current tick is known, before tasks and
            // passives tied to the player are torn down.
            CooldownTracker.persist(player, player.level().getServer().getTickCount());
            AbilityTaskScheduler.cancelPlayer(player); // drop this player's pending tasks
            PassiveManager.cleanup(player);
            SpeedAbilities.endAdrenaline(player);
            WealthAbilities.onLeave(player);
            // Dropping the entry means a rejoining player counts as having no companion until
            // their client sends the ready packet again.
            CLIENT_KEY_FLAGS.remove(player.getUUID());
        });
        // Each world save also flushes gem, energy and Wealth state, so their files stay in step
        // with the world data.
        ServerLifecycleEvents.AFTER_SAVE.register((server, flush, force) -> {
            GemsState.saveAll();
            EnergyManager.saveAll();
            WealthAbilities.saveAll();
        });
        // Clearing on start as well as on stop also removes cooldowns left by a run that never
        // reached SERVER_STOPPED.
        ServerLifecycleEvents.SERVER_STARTING.register(server -> CooldownState.deleteAll());
        // Final save while players may still be online; cooldown files are deleted only later, at
        // SERVER_STOPPED.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            GemsState.saveAll();
            EnergyManager.saveAll();
            WealthAbilities.saveAll();
        });
        // Cooldowns do not carry across restarts. They are cleared once the players are
        // disconnected, since each disconnect persists the leaving player's cooldowns.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> CooldownState.deleteAll());

        LOGGER.info("Bliss Gems core loaded: {} gem types, energy/cooldown/particle/passive framework ready.", GemType.values().length);
    }

    /**
     * The shared validated activation path for item use, block interception and the key menu,
     * so the same refusal rules and the same cooldown/cost commit apply everywhere.
     */
    public static InteractionResult runActivation(ServerPlayer player, InteractionHand hand, int slot) {
        // The checks run in order: spectator, gem in hand, registered record, single physical
        // copy, slot handler, then the shared validation. The first failure decides the result and
        // the message.
        if (player.isSpectator()) {
            return InteractionResult.PASS; // spectators can't activate
        }

        ItemStack stack = player.getItemInHand(hand);
        GemType type = GemItems.type(stack);
        if (type == null) {
            return InteractionResult.PASS; // not a gem in this hand — stay vanilla
        }
        LOGGER.info("Activation attempt by {}: {} hand={} slot={} sprint={} sneak={}", player.getGameProfile().name(), type.displayName(), hand, slot, player.isSprinting(), player.isShiftKeyDown());
        MinecraftServer server = player.level().getServer();
        String physicalId = GemItems.gemId(stack);
        int physicalTier = GemItems.tier(stack);
        // A stack with no gem id can never match a record, so it is refused as not registered.
        GemsState.GemRecord owned = physicalId == null ? null : GemsState.find(player.getUUID(), physicalId);
        if (owned == null) {
            tell(player, Messages.get("refusal.not-registered"));
            return InteractionResult.FAIL;
        }
        // Stack sizes are summed, so a single stack of two identical gems counts as 2 and is
        // refused just like two separate stacks.
        if (countPhysicalCopies(player, physicalId) > 1) {
            tell(player, Messages.get("activation.duplicate-copy"));
            return InteractionResult.FAIL;
        }
        // The handler comes from the stored record's type and tier, not the item's. The item's own
        // type and tier are checked separately in validate below.
        AbilityRegistry.AbilityHandler handler = AbilityRegistry.handler(owned.type(), slot, owned.tier());
        if (handler == null) {
            tell(player, refusalMessage(AbilityContext.Result.SLOT_UNAVAILABLE));
            return InteractionResult.FAIL;
        }
        // The handler supplies the id used both for cooldown lookup and for the cooldown it sets.
        // Validation and commit therefore refer to the same key.
        String abilityId = handler.cooldownId(player, owned.tier());
        // Validation gets the physical item's type and tier plus the ability id, so it can compare
        // the item with stored state and check cooldown and energy.
        AbilityContext.Outcome outcome = AbilityContext.validate(player, type, physicalTier, physicalId, abilityId, server);
        if (outcome.result() != AbilityContext.Result.SUCCESS) {
            LOGGER.info("Activation refused for {}: {} ({} gem tier {}, slot {}, ability {})", player.getGameProfile().name(), outcome.result(), type.displayName(), physicalTier, slot, abilityId);
            tell(player, refusalMessage(outcome.result()));
            return InteractionResult.FAIL;
        }

        // The handler runs its effect and returns a base cooldown in ticks. Zero or less means it
        // declined, so no cooldown or energy is committed.
        int baseCooldown = handler.activate(player, owned.tier());
        if (baseCooldown <= 0) {
            return InteractionResult.FAIL; // the ability declined to activate
        }
        // Only reached after the handler reports success; this is also the public entry for
        // callers that activate outside this method.
        consumeActivation(player, owned, abilityId, baseCooldown);
        return InteractionResult.SUCCESS_SERVER;
    }

    /** Commits the cooldown and energy cost of a successful activation. */
    public static void consumeActivation(ServerPlayer player, GemsState.GemRecord owned, String abilityId, int baseCooldown) {
        MinecraftServer server = player.level().getServer();
        int nowTick = server.getTickCount();
        // Apply any configured cooldown override for this ability.
        int cooldown = AbilityRegistry.effectiveCooldownTicks(abilityId, baseCooldown);
        // Only tier-2 gems pay energy per activation; other tiers spend nothing here.
        if (owned.tier() == 2) {
            EnergyManager.spend(player, BlissConfig.tier2AbilityEnergyCost());
        }
        // The cooldown is keyed by both the gem's id and the ability id, so two different gems
        // keep separate cooldowns for the same ability.
        CooldownTracker.setCooldown(player, owned.gemId(), abilityId, cooldown, nowTick);
        // Records this tick as the player's latest activation, separately from the per-ability
        // cooldown.
        CooldownTracker.recordActivation(player, nowTick);
        tell(player, Messages.get("activation.success", "gem", owned.type().displayName()));
    }

    private static int countPhysicalCopies(ServerPlayer player, String gemId) {
        int copies = 0;
        // Scans inventory slots 0 to 35, then the offhand below; other slots are not counted.
        for (int slot = 0; slot < 36; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (!stack.isEmpty() && gemId.equals(GemItems.gemId(stack))) copies += stack.getCount();
        }
        ItemStack offhand = player.getOffhandItem();
        if (!offhand.isEmpty() && gemId.equals(GemItems.gemId(offhand))) copies += offhand.getCount();
        return copies;
    }

    // ----- block interception -----

    private static InteractionResult interceptBlockUse(ServerPlayer player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        GemType type = GemItems.type(stack);
        // Only gems whose carrier item declares its own useOn are intercepted; for other carriers
        // vanilla block use proceeds.
        if (type == null || !overridesBlockUseOn(type.carrier())) {
            return InteractionResult.PASS;
        }
        String physicalId = GemItems.gemId(stack);
        GemsState.GemRecord owned = physicalId == null ? null : GemsState.find(player.getUUID(), physicalId);
        // A record for a different gem type under the same id is treated like no record, so the
        // click falls through to vanilla.
        if (owned == null || owned.type() != type) {
            return InteractionResult.PASS;
        }
        // The client companion handles activations; the block use is cancelled.
        if (hasClientCompanion(player)) {
            return InteractionResult.FAIL;
        }
        // Without the companion, activate the bound slot.
        return runActivation(player, hand, KeybindManager.slotFor(player,
                player.isShiftKeyDown() ? KeybindManager.INPUT_SNEAK_RIGHT : KeybindManager.INPUT_RIGHT));
    }

    /**
     * getMethod returns the public useOn visible on the runtime class, including inherited ones.
     * If the declaring class is anything other than Item, a subclass overrides it, for example a
     * carrier whose own class declares useOn.
     */
    private static boolean overridesBlockUseOn(Item item) {
        try {
            return item.getClass().getMethod("useOn", UseOnContext.class)
                    .getDeclaringClass() != Item.class;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    // ----- client↔server ability key config -----

    private static void registerKeyConfig() {
        // Payload types are registered in every environment so both sides share the same codecs.
        PayloadTypeRegistry.serverboundPlay().register(KeyMenuRequestC2S.TYPE, KeyMenuRequestC2S.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(KeyBindApplyC2S.TYPE, KeyBindApplyC2S.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(AbilityTriggerC2S.TYPE, AbilityTriggerC2S.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(ClientReadyC2S.TYPE, ClientReadyC2S.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(KeyMenuStateS2C.TYPE, KeyMenuStateS2C.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(OpenRequestS2C.TYPE, OpenRequestS2C.CODEC);

        // On a client or integrated environment the receivers below are skipped, so key packets
        // are only acted on by a dedicated server.
        if (FabricLoader.getInstance().getEnvironmentType() != EnvType.SERVER) {
            return; // receivers below are only registered on a dedicated server
        }

        // Each receiver hops onto the server thread with execute before touching player or shared
        // state, including the static flags map.
        ServerPlayNetworking.registerGlobalReceiver(KeyMenuRequestC2S.TYPE,
                (payload, context) -> context.player().level().getServer()
                        .execute(() -> sendState(context.player())));

        ServerPlayNetworking.registerGlobalReceiver(KeyBindApplyC2S.TYPE, (payload, context) -> {
            context.player().level().getServer().execute(() -> {
                ServerPlayer player = context.player();
                // apply reports whether the requested slot bindings were accepted. The updated
                // state is sent back only on success.
                boolean ok = KeybindManager.apply(player, payload.slots());
                tell(player, Messages.get(ok ? "keybind.saved" : "keybind.rejected"));
                if (ok) {
                    sendState(player); // send the updated bindings back to the client
                }
            });
        });

        // The client's flag bits are stored as sent, and this entry is what marks the player as
        // having a companion client.
        ServerPlayNetworking.registerGlobalReceiver(ClientReadyC2S.TYPE,
                (payload, context) -> context.player().level().getServer()
                        .execute(() -> CLIENT_KEY_FLAGS.put(context.player().getUUID(), payload.flags())));

        // Runs on the server thread, so the slot check and activation cannot race with tick
        // handlers.
        ServerPlayNetworking.registerGlobalReceiver(AbilityTriggerC2S.TYPE, (payload, context) ->
                context.player().level().getServer().execute(() -> {
                    // A client can only ask for the four ability slots; anything else is dropped.
                    if (payload.slot() < 0 || payload.slot() > 3) {
                        LOGGER.warn("Rejected invalid ability slot {} from {}", payload.slot(), context.player().getGameProfile().name());
                        return;
                    }
                    ServerPlayer player = context.player();
                    // Use the main hand if it holds a gem, otherwise the off hand.
                    InteractionHand hand = GemItems.type(player.getMainHandItem()) != null
                            ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
                    // The returned InteractionResult is ignored, since refusals already reach the
                    // player through tell inside runActivation.
                    runActivation(player, hand, payload.slot());
                }));
    }

    /** Sends the saved slot bindings, the ability names for the held gem, and its name to the client. */
    private static void sendState(ServerPlayer player) {
        // The bindings are sent even when no gem is held, with the names left empty.
        int[] slots = KeybindManager.snapshot(player);
        // There is one name per ability slot. Slots with no handler or no description, or no held
        // gem at all, are sent as empty strings.
        String[] names = {"", "", "", ""};
        ItemStack held = player.getItemInHand(InteractionHand.MAIN_HAND);
        GemType type = GemItems.type(held);
        if (type == null) {
            held = player.getItemInHand(InteractionHand.OFF_HAND);
            type = GemItems.type(held);
        }
        String gemName = type == null ? "" : type.displayName();
        if (type != null) {
            String gemId = GemItems.gemId(held);
            GemsState.GemRecord owned = gemId == null ? null : GemsState.find(player.getUUID(), gemId);
            // Falls back to the item's own tier when the gem has no stored record, so unregistered
            // gems still show names.
            int tier = owned == null ? GemItems.tier(held) : owned.tier();
            for (int slot = 0; slot < slots.length; slot++) {
                AbilityRegistry.AbilityHandler handler = AbilityRegistry.handler(type, slots[slot], tier);
                if (handler != null) {
                    // A handler without a description yields an empty name rather than null, which
                    // the payload needs.
                    names[slot] = Objects.requireNonNullElse(AbilityDescriptions.displayName(handler.id()), "");
                }
            }
        }
        // The four names are sent as separate fields; the slot index matches the bindings array
        // order.
        ServerPlayNetworking.send(player, new KeyMenuStateS2C(
                slots, names[0], names[1], names[2], names[3], gemName));
    }

    /** True once the player's client has sent the ready packet during this session. */
    public static boolean hasClientCompanion(ServerPlayer player) {
        // Only key presence matters, so even a flags value of 0 counts as a companion.
        return CLIENT_KEY_FLAGS.containsKey(player.getUUID());
    }

    /** Reads the swap-key flag (bit 0) reported by the player's client. */
    public static boolean clientUsesSwapKey(ServerPlayer player) {
        // For example, flags 3 has bit 0 set and gives true, while a missing entry defaults to 0
        // and gives false.
        return (CLIENT_KEY_FLAGS.getOrDefault(player.getUUID(), 0) & 1) != 0;
    }

    private static String refusalMessage(AbilityContext.Result result) {
        // The switch covers every Result, so adding a new Result constant needs a case here.
        // SUCCESS maps to an empty string because it is never shown as a refusal.
        return switch (result) {
            case NOT_REGISTERED -> Messages.get("refusal.not-registered");
            case FORGED_ITEM -> Messages.get("refusal.forged");
            case SLOT_UNAVAILABLE -> Messages.get("refusal.slot-unavailable");
            case SUPPRESSED -> Messages.get("refusal.void-suppressed");
            case ON_COOLDOWN -> Messages.get("refusal.cooldown");
            case INSUFFICIENT_ENERGY -> Messages.get("refusal.energy");
            case RATE_LIMITED -> Messages.get("refusal.rate-limited");
            case SUCCESS -> "";
        };
    }

    private static void tell(ServerPlayer player, String message) {
        // Messages go to the action-bar overlay, not chat, so each new message replaces the
        // previous one.
        player.sendOverlayMessage(Component.literal(message));
    }
}
