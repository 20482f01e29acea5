package com.dalveto.blissgems.commands;

import com.dalveto.blissgems.GemItems;
import com.dalveto.blissgems.GemType;
import com.dalveto.blissgems.abilities.AstraAbilities;
import com.dalveto.blissgems.abilities.WealthAbilities;
import com.dalveto.blissgems.ability.AbilityRegistry;
import com.dalveto.blissgems.config.BlissConfig;
import com.dalveto.blissgems.config.Messages;
import com.dalveto.blissgems.cooldown.CooldownTracker;
import com.dalveto.blissgems.energy.EnergyManager;
import com.dalveto.blissgems.network.KeyConfigPayloads;
import com.dalveto.blissgems.passive.PassiveManager;
import com.dalveto.blissgems.state.GemsState;
import com.dalveto.blissgems.state.SoulState;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permission;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * /bliss tree — admin gem handout, energy and reload tools, plus the gated
 * manual ability triggers for Wealth (Amplify, Pockets, Auto-Smelt) and
 * Astra (Souls, Release).
 *
 * The admin permission level is read from
 * {@link BlissConfig#adminPermissionLevel()}. Auto-Smelt is exposed as a
 * toggle command.
 */
public final class BlissCommand {

    private static final Logger LOGGER = LoggerFactory.getLogger("blissgems-command");

    private BlissCommand() {}

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher,
                                CommandBuildContext registryAccess,
                                Commands.CommandSelection environment) {
        dispatcher.register(Commands.literal("bliss")
                // Admin: hand out a gem the normal way (rule-checked, registered).
                .then(Commands.literal("gem").requires(BlissCommand::isAdmin)
                        .then(Commands.argument("type", StringArgumentType.word())
                                .suggests((ctx, builder) -> {
                                    for (GemType t : GemType.values()) {
                                        // Locale.ROOT keeps suggestions independent of the
                                        // server's default locale, where lowercasing can change
                                        // letters such as I.
                                        builder.suggest(t.name().toLowerCase(Locale.ROOT));
                                    }
                                    return builder.buildFuture();
                                })
                                .executes(BlissCommand::giveGem))
                        // Hand out a random eligible gem — never a duplicate
                        // of a type+tier already owned. Defaults to the sender;
                        // the optional player argument picks another target.
                        .then(Commands.literal("random")
                                .executes(ctx -> randomGem(ctx, null))
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(ctx -> randomGem(ctx, EntityArgument.getPlayer(ctx, "player")))))
                )
                // Admin shortcut: hand out every gem the rules allow in one go,
                // tiers 1 and 2 of every type. Every grant goes through the
                // registrationRefusal guard; anything refused stays out of the kit.
                .then(Commands.literal("kit").requires(BlissCommand::isAdmin)
                        .executes(BlissCommand::testKit))
                // Admin: wipe the sender's gem registry. Clears only GemsState.
                .then(Commands.literal("clear").requires(BlissCommand::isAdmin)
                        .executes(BlissCommand::clearGems))
                // Admin: inspect or set a player's energy. The reported set
                // amount is capped at energyMax.
                .then(Commands.literal("energy").requires(BlissCommand::isAdmin)
                        .then(Commands.literal("get")
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(BlissCommand::energyGet)))
                        .then(Commands.literal("set")
                                .then(Commands.argument("player", EntityArgument.player())
                                        .then(Commands.argument("amount", IntegerArgumentType.integer(0, BlissConfig.ENERGY_MAX_CEILING))
                                                .executes(BlissCommand::energySet)))))
                // Admin: hot-reload config + messages without a restart.
                .then(Commands.literal("reload").requires(BlissCommand::isAdmin)
                        .executes(BlissCommand::reload))
                // Status: energy, gem count and active cooldowns.
                .then(Commands.literal("status").executes(BlissCommand::status))
                // Wealth abilities — gated on a held, registered T2 Wealth gem.
                .then(Commands.literal("amplify").executes(BlissCommand::amplify))
                .then(Commands.literal("pockets").executes(BlissCommand::pockets))
                // Auto-Smelt as a command toggle.
                .then(Commands.literal("autosmelt").executes(BlissCommand::autoSmelt))
                // Astra abilities — gated on a held, registered Astra gem and
                // refused while Void-suppressed.
                .then(Commands.literal("souls").executes(BlissCommand::souls))
                .then(Commands.literal("release").executes(BlissCommand::release))
                // Sends an open request to the client so it shows the key config screen.
                .then(Commands.literal("keys")
                        .executes(BlissCommand::keys))
        );
    }

    /**
     * Hot-reload config + messages (admin-gated). On failure the reply names
     * which file failed to reload instead of pretending "reloaded".
     * {@link AbilityRegistry#refreshCooldownOverrides} pushes the fresh
     * cooldown override map to the registry in the same step.
     */
    private static int reload(CommandContext<CommandSourceStack> ctx) {
        boolean configOk = BlissConfig.reload();
        boolean messagesOk = Messages.reload();
        // The override map is held by AbilityRegistry, so it has to be pushed
        // again after the config reload.
        AbilityRegistry.refreshCooldownOverrides(BlissConfig.abilityCooldownOverrides());
        if (configOk && messagesOk) {
            ctx.getSource().sendSuccess(() -> Component.literal(Messages.get("reload.confirmed")), false);
            return 1;
        }
        // configOk true means only messages failed. With configOk false, messagesOk picks between
        // "config" alone and both.
        String what = configOk ? "messages" : (messagesOk ? "config" : "config and messages");
        ctx.getSource().sendFailure(Component.literal(Messages.get("reload.failed", "what", what)));
        return 0;
    }

    /**
     * Hands the sender a tier 1 gem of the given type. Unknown types are
     * answered with a failure message; the grant itself goes through
     * {@link GemsState#registrationRefusal}.
     */
    private static int giveGem(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Only a player source can receive the gem; console calls fail here before the type is
        // parsed.
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        String typeArg = StringArgumentType.getString(ctx, "type");
        GemType type;
        try {
            type = GemType.parse(typeArg);
        } catch (IllegalArgumentException ignored) {
            ctx.getSource().sendFailure(Component.literal(Messages.get("gem.unknown-type", "type", typeArg)));
            return 0;
        }
        return grantGem(ctx, player, type, 1);
    }

    /**
     * Admin shortcut: grant tiers 1 and 2 of every gem type that the registry
     * does not refuse. The refusal is re-checked per gem, so a gem granted
     * earlier in the loop is taken into account.
     */
    private static int testKit(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        int granted = 0;
        for (GemType type : GemType.values()) {
            for (int tier = 1; tier <= 2; tier++) {
                // This pre-check only decides whether to attempt the grant; grantGem checks
                // registrationRefusal again. A gem granted earlier in the loop is already
                // registered, so later checks see it.
                if (GemsState.registrationRefusal(player.getUUID(), type, tier) == null) {
                    grantGem(ctx, player, type, tier);
                    // The count is raised when the pre-check passes, whatever grantGem returns. It
                    // counts attempted grants, not confirmed registrations.
                    granted++;
                }
            }
        }
        // This is an effectively final copy, so the message lambda can capture the count.
        int total = granted;
        ctx.getSource().sendSuccess(() -> Component.literal(total == 0
                ? Messages.get("kit.none")
                : Messages.get("kit.granted", "count", total)), false);
        return 1;
    }

    /**
     * Admin shortcut: wipe the sender's gem registry and report how many
     * gems were removed.
     */
    private static int clearGems(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        // The size is read before the clear; afterwards it would always be 0.
        int before = GemsState.all(player.getUUID()).size();
        GemsState.clear(player.getUUID());
        ctx.getSource().sendSuccess(() -> Component.literal(Messages.get("clear.done", "count", before)), false);
        return 1;
    }

    /**
     * Random eligible gem: picks a tier 1 gem of a type whose tier 1 the
     * player does not own yet. When no type is left, fails with a message
     * instead of re-rolling a held gem.
     */
    private static int randomGem(CommandContext<CommandSourceStack> ctx, ServerPlayer explicit)
            throws CommandSyntaxException {
        // With no explicit target, a non-player source fails in getPlayerOrException with a
        // command syntax error.
        ServerPlayer player = explicit != null ? explicit : ctx.getSource().getPlayerOrException();
        // owned as "ordinal|tier" strings
        Set<String> owned = new HashSet<>();
        for (GemsState.GemRecord record : GemsState.all(player.getUUID())) {
            // The key format "ordinal|tier" must match the strings that eligibleRandomPair builds.
            // If either side changes alone, nothing matches and every type counts as unowned
            // again.
            owned.add(record.type().ordinal() + "|" + record.tier());
        }
        // pick[0] is an index into GemType.values(), so typeCount must be that same array's
        // length.
        int[] pick = eligibleRandomPair(GemType.values().length, owned, new Random());
        if (pick == null) {
            ctx.getSource().sendFailure(Component.literal(Messages.get("gem.random-none", "player", player.getGameProfile().name())));
            return 0;
        }
        return grantGem(ctx, player, GemType.values()[pick[0]], pick[1]);
    }

    /**
     * Candidate set for the random pick — tier 1 of every type not yet owned.
     * Returns {typeOrdinal, tier} or null when nothing is eligible.
     */
    static int[] eligibleRandomPair(int typeCount, Set<String> ownedKeys, Random rng) {
        // Only tier 1 candidates are collected, so a random handout never yields tier 2. Owning
        // tier 2 of a type without tier 1 still leaves that type eligible.
        List<int[]> eligible = new ArrayList<>();
        for (int ordinal = 0; ordinal < typeCount; ordinal++) {
            if (!ownedKeys.contains(ordinal + "|1")) {
                eligible.add(new int[]{ordinal, 1});
            }
        }
        // A typeCount of 0, or every tier 1 already owned, gives null. The caller turns that into
        // the random-none failure.
        if (eligible.isEmpty()) {
            return null;
        }
        // Each eligible type has the same chance. For example, with typeCount 5 and owned {"0|1",
        // "2|1", "2|2"}, ordinals 1, 3 and 4 remain, each picked with chance 1/3, always at tier
        // 1.
        return eligible.get(rng.nextInt(eligible.size()));
    }

    /**
     * Shared handout of /bliss gem, /bliss gem random and /bliss kit:
     * guard → create item → register → message. Any Throwable during the
     * handout is logged and answered with 0.
     */
    private static int grantGem(CommandContext<CommandSourceStack> ctx, ServerPlayer player, GemType type, int tier) {
        try {
            return grantGem0(ctx, player, type, tier);
        } catch (Throwable t) {
            LOGGER.error("Gem handout for {} ({} tier {}) threw", player.getGameProfile().name(), type.displayName(), tier, t);
            return 0;
        }
    }

    private static int grantGem0(CommandContext<CommandSourceStack> ctx, ServerPlayer player, GemType type, int tier) {
        String refusal = GemsState.registrationRefusal(player.getUUID(), type, tier);
        if (refusal != null) {
            // Only the exact refusal "duplicate-tier" gets the tier message. Any other non-null
            // refusal is reported as the type cap.
            String msg = "duplicate-tier".equals(refusal)
                    ? Messages.get("gem.tier-duplicate", "gem", type.displayName(), "tier", tier)
                    : Messages.get("gem.type-cap", "gem", type.displayName());
            ctx.getSource().sendFailure(Component.literal(msg));
            return 0;
        }
        // A fresh random UUID per handout ties the item stack to its registry record. Reusing an
        // id would link two items to one record.
        String gemId = UUID.randomUUID().toString();
        ItemStack stack = GemItems.create(type, tier, gemId);
        // The item is created and handed over before registration, so a refused register leaves an
        // unregistered item with the player. If the inventory is full, the stack is dropped at the
        // player instead.
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }
        GemsState.GemRecord record = GemsState.register(player.getUUID(), type, tier, gemId);
        if (record == null) {
            // Registration refused although the pre-check passed; the item
            // already handed out stays with the player.
            LOGGER.error("Registration for {} ({} tier {}) failed after the cap guard passed",
                    player.getGameProfile().name(), type.displayName(), tier);
            return 0;
        }
        LOGGER.info("Registered {} gem tier {} for {} (gem id {})",
                type.displayName(), tier, player.getGameProfile().name(), record.gemId());
        ctx.getSource().sendSuccess(() -> Component.literal(
                Messages.get(
                        "gem.registered",
                        "gem", type.displayName(),
                        "tier", tier,
                        "player", player.getGameProfile().name(),
                        "id", record.gemId()
                )
        ), false);
        return 1;
    }

    /**
     * /bliss energy get &lt;player&gt; — reads the energy via
     * {@link EnergyManager#energy}.
     */
    private static int energyGet(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
        int current = EnergyManager.energy(target);
        ctx.getSource().sendSuccess(() -> Component.literal(Messages.get(
                "energy.get",
                "player", target.getGameProfile().name(),
                "energy", current,
                "max", BlissConfig.energyMax()
        )), false);
        return 1;
    }

    /**
     * /bliss energy set &lt;player&gt; &lt;amount&gt; — sets the energy via
     * {@link EnergyManager#set}; the reply caps the amount at {@code energyMax}.
     */
    private static int energySet(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
        int amount = IntegerArgumentType.getInteger(ctx, "amount");
        EnergyManager.set(target, amount);
        ctx.getSource().sendSuccess(() -> Component.literal(Messages.get(
                "energy.set",
                "player", target.getGameProfile().name(),
                "amount", Math.min(amount, BlissConfig.energyMax())
        )), false);
        return 1;
    }

    /**
     * Status overview: energy with a "dormant" mark below the passive
     * threshold, the number of registered gems and how many of them are
     * cooling down.
     */
    private static int status(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        MinecraftServer server = ctx.getSource().getServer();
        // Cooldowns are compared against the server tick count, so the same clock must be passed
        // here as in setCooldown.
        int nowTick = server.getTickCount();
        int energy = EnergyManager.energy(player);
        List<GemsState.GemRecord> registry = GemsState.all(player.getUUID());
        // Count of active cooldowns across the player's registered gems.
        int active = CooldownTracker.cooldownCount(
                player,
                registry.stream().map(GemsState.GemRecord::gemId).toList(),
                nowTick
        );
        int max = BlissConfig.energyMax();
        // Energy exactly at the threshold is not dormant; only values strictly below it add the
        // mark.
        String dormantMark = energy < BlissConfig.energyPassiveThreshold()
                ? Messages.get("status.passives-dormant")
                : "";
        Component energyLine = Component.literal(Messages.get(
                "status.energy",
                "energy", energy,
                "max", max,
                "dormant", dormantMark
        ));
        Component gemsLine = Component.literal(Messages.get(
                "status.gems",
                "count", registry.size(),
                "cooling", active
        ));
        // Both lines are built before the lambda, so message lookups happen once per call.
        ctx.getSource().sendSuccess(() -> Component.empty().append(energyLine).append("\n").append(gemsLine), false);
        return 1;
    }

    /**
     * /bliss amplify — manual ability trigger. Gated by a held T2 Wealth gem,
     * Void suppression and the cooldown tracker. On success sets the cooldown
     * via the tracker.
     */
    private static int amplify(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        GemsState.GemRecord gem = PassiveManager.heldRegisteredGem(player, GemType.WEALTH, 2);
        if (gem == null) {
            ctx.getSource().sendFailure(Component.literal(Messages.get("wealth.need-t2-wealth")));
            return 0;
        }
        // The holder check comes first, so a player without the gem sees the need-gem message
        // rather than the Void refusal.
        if (voidSuppressed(ctx, player)) return 0;
        MinecraftServer server = ctx.getSource().getServer();
        int nowTick = server.getTickCount();
        // The cooldown is keyed by gem id, so another registered Wealth gem has its own amplify
        // timer.
        if (CooldownTracker.isOnCooldown(player, gem.gemId(), "amplify", nowTick)) {
            ctx.getSource().sendFailure(Component.literal(Messages.get("wealth.amplify-recharging")));
            return 0;
        }
        int boosted = WealthAbilities.amplify(player);
        if (boosted == 0) {
            ctx.getSource().sendFailure(Component.literal(Messages.get("wealth.amplify-none")));
            return 0;
        }
        // Configured override if present, else the 3600-tick default.
        int cooldown = AbilityRegistry.effectiveCooldownTicks("amplify", 3600);
        CooldownTracker.setCooldown(player, gem.gemId(), "amplify", cooldown, nowTick);
        ctx.getSource().sendSuccess(() -> Component.literal(Messages.get(
                "wealth.amplified",
                "count", boosted
        )), false);
        return 1;
    }

    /**
     * /bliss pockets — manual ability trigger. Same T2 gate as Amplify, no
     * cooldown.
     */
    private static int pockets(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        GemsState.GemRecord gem = PassiveManager.heldRegisteredGem(player, GemType.WEALTH, 2);
        if (gem == null) {
            ctx.getSource().sendFailure(Component.literal(Messages.get("wealth.need-t2-wealth")));
            return 0;
        }
        if (voidSuppressed(ctx, player)) return 0;
        // A false result from openPockets is reported as unavailable. Pockets never touches the
        // cooldown tracker.
        if (!WealthAbilities.openPockets(player)) {
            ctx.getSource().sendFailure(Component.literal(Messages.get("wealth.pockets-unavailable")));
            return 0;
        }
        return 1;
    }

    /**
     * /bliss autosmelt — toggles Auto-Smelt and reports the new state.
     */
    private static int autoSmelt(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        GemsState.GemRecord gem = PassiveManager.heldRegisteredGem(player, GemType.WEALTH, 2);
        if (gem == null) {
            ctx.getSource().sendFailure(Component.literal(Messages.get("wealth.need-t2-wealth")));
            return 0;
        }
        if (voidSuppressed(ctx, player)) return 0;
        // The returned value is the state after the toggle, so true means Auto-Smelt is now on.
        boolean nowOn = WealthAbilities.toggleAutoSmelt(player);
        ctx.getSource().sendSuccess(() -> Component.literal(Messages.get(nowOn ? "wealth.autosmelt-on" : "wealth.autosmelt-off")), false);
        return 1;
    }

    /**
     * /bliss keys — sends an S2C open request packet to the player so the
     * client opens its key config screen.
     */
    private static int keys(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        // The command returns 1 once the packet is sent; no reply from the client is awaited.
        ServerPlayNetworking.send(player, new KeyConfigPayloads.OpenRequestS2C());
        return 1;
    }

    /**
     * /bliss souls — current soul count against a maximum of 2. Read-only.
     */
    private static int souls(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        GemsState.GemRecord gem = PassiveManager.heldRegisteredGem(player, GemType.ASTRA, 1);
        if (gem == null) {
            ctx.getSource().sendFailure(Component.literal(Messages.get("astra.need-astra")));
            return 0;
        }
        if (voidSuppressed(ctx, player)) return 0;
        int count = SoulState.souls(player.getUUID());
        ctx.getSource().sendSuccess(() -> Component.literal(Messages.get(
                "astra.souls-count",
                "count", count,
                "max", SoulState.MAX_SOULS
        )), false);
        return 1;
    }

    /**
     * /bliss release — releases the player's stored souls.
     */
    private static int release(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        GemsState.GemRecord gem = PassiveManager.heldRegisteredGem(player, GemType.ASTRA, 1);
        if (gem == null) {
            ctx.getSource().sendFailure(Component.literal(Messages.get("astra.need-astra")));
            return 0;
        }
        if (voidSuppressed(ctx, player)) return 0;
        // Release is called whatever the soul count is, including 0, and the confirmation is sent
        // in every case.
        SoulState.release(player.getUUID());
        ctx.getSource().sendSuccess(() -> Component.literal(Messages.get("astra.souls-released")), false);
        return 1;
    }

    /**
     * Admin command gate. Checks the source against the permission mapped
     * from the configured level each time the requirement is tested.
     */
    private static boolean isAdmin(CommandSourceStack source) {
        // The permission is resolved on every requirement test, so a level changed by /bliss
        // reload takes effect without registering the commands again.
        return source.permissions().hasPermission(adminPermission());
    }

    /**
     * Shared Void-suppression gate for the holder commands (amplify, pockets,
     * autosmelt, souls, release). Returns {@code true} if the caller should
     * abort (suppressed AND the message has been sent).
     */
    private static boolean voidSuppressed(CommandContext<CommandSourceStack> ctx, ServerPlayer player) {
        if (!AstraAbilities.isVoidSuppressed(player)) return false;
        ctx.getSource().sendFailure(Component.literal(Messages.get("refusal.void-suppressed")));
        return true;
    }

    /**
     * Maps the integer permission level from
     * {@link BlissConfig#adminPermissionLevel()} to a {@code Permission}
     * constant. Other values fall back to COMMANDS_GAMEMASTER.
     */
    private static Permission adminPermission() {
        // Levels 3 and 4 map to admin and owner. Level 2 and every other value, such as 0, 1 or 5,
        // become gamemaster.
        return switch (BlissConfig.adminPermissionLevel()) {
            case 3 -> Permissions.COMMANDS_ADMIN;
            case 4 -> Permissions.COMMANDS_OWNER;
            case 2 -> Permissions.COMMANDS_GAMEMASTER;
            default -> Permissions.COMMANDS_GAMEMASTER;
        };
    }
}
