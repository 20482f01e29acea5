package com.dalveto.blissgems.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Localizable message loader: reads {@code config/blissgems/messages.json},
 * materialized from the bundled defaults on first run, and substitutes
 * {@code {placeholder}} tokens. An absent key falls back to the bundled
 * English default so the server replies either way.
 */
public final class Messages {

    private static final Logger LOGGER = LoggerFactory.getLogger("blissgems-messages");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Bundled fallbacks used when the loaded table lacks a key. */
    private static final Map<String, String> FALLBACKS = Map.ofEntries(
            Map.entry("activation.success", "{gem} Gem activated."),
            Map.entry("activation.duplicate-copy",
                    "Duplicate gem copy detected — resolve duplicates before use."),
            // The six activation refusal reasons.
            Map.entry("refusal.not-registered", "This gem is not registered to you."),
            Map.entry("refusal.forged", "Gem data does not match the server record."),
            Map.entry("refusal.slot-unavailable", "That ability slot is not available yet."),
            Map.entry("refusal.void-suppressed", "Your gem abilities are nullified by a Dimensional Void."),
            Map.entry("refusal.cooldown", "That gem is still recharging."),
            Map.entry("refusal.energy", "Not enough energy for this gem."),
            // Rate guard: a use pressed too fast.
            Map.entry("refusal.rate-limited", "Too fast — wait a moment between gem uses."),
            // Admin / status output.
            Map.entry("gem.registered",
                    "Registered and gave {gem} Gem tier {tier} to {player} (gem id {id})."),
            Map.entry("gem.unknown-type", "Unknown gem type: {type}"),
            Map.entry("gem.lore-passive", "Hold in your offhand for its passive."),
            Map.entry("gem.type-cap",
                    "You already have two {gem} gems registered (Tier 1 + Tier 2 is the intended pair)."),
            Map.entry("gem.tier-duplicate", "You already have a registered Tier {tier} {gem} gem."),
            Map.entry("gem.random-none",
                    "{player} already has every gem - nothing left to give randomly."),
            Map.entry("energy.get", "{player} has {energy}/{max} energy."),
            Map.entry("energy.set", "Set {player}'s energy to {amount}."),
            Map.entry("status.energy", "Energy: {energy}/{max}{dormant}"),
            Map.entry("status.passives-dormant", " (passives dormant)"),
            Map.entry("status.gems", "Registered gems: {count}  |  on cooldown: {cooling}"),
            Map.entry("reload.confirmed", "Config and messages reloaded."),
            Map.entry("reload.failed", "Reload failed ({what}) - previous state kept."),
            // Wealth network.
            Map.entry("wealth.need-t2-wealth", "You must hold a registered Tier 2 Wealth gem."),
            Map.entry("wealth.amplify-recharging", "Amplification is still recharging."),
            Map.entry("wealth.amplify-none", "No amplifyable effects are active."),
            Map.entry("wealth.amplified", "Amplified {count} active effect(s) by one level."),
            Map.entry("wealth.pockets-unavailable", "Could not open your pockets right now."),
            Map.entry("wealth.pockets-title", "Pockets"),
            Map.entry("wealth.autosmelt-on",
                    "Auto-Smelt ON: mined furnace-smeltable drops convert automatically."),
            Map.entry("wealth.autosmelt-off", "Auto-Smelt OFF."),
            Map.entry("wealth.chip-on",
                    "Durability Chip ON: your tools wear twice as fast."),
            Map.entry("wealth.chip-off", "Durability Chip OFF."),
            Map.entry("wealth.unfortunate-afflicted",
                    "You have been afflicted with Unfortunate!"),
            Map.entry("passive.chip-cleared",
                    "Durability Chip OFF - no Wealth gem held."),
            // Astra network.
            Map.entry("astra.need-astra", "You must hold a registered Astra gem."),
            Map.entry("astra.souls-count", "Captured souls: {count}/{max}."),
            Map.entry("astra.souls-released", "All captured souls released."),
            Map.entry("astra.souls-full", "Your gem is full! (Max {max} souls)"),
            Map.entry("astra.souls-captured", "Soul captured ({count}/{max})."),
            Map.entry("astra.blink-blocked", "Blink path is blocked."),
            Map.entry("astra.tag-overlay", "Tag: {player} {arrow} {distance}m"),
            Map.entry("astra.void-nullified",
                    "Your gem abilities are nullified by a Dimensional Void!"),
            // Strength network.
            Map.entry("strength.chad",
                    "Chad Strength: Strength II + Resistance II for 10s."),
            // Speed network.
            Map.entry("speed.adrenaline-ceiling",
                    "Too many active effects - Adrenaline Rush refused."),
            Map.entry("speed.adrenaline",
                    "Adrenaline Rush: Speed {level}, attack cooldown removed for 6s."),
            // Fire network.
            Map.entry("fire.campfire-ceiling",
                    "Too many active effects - campfire refused."),
            Map.entry("fire.campfire-started",
                    "Cozy Campfire: healing/burn zone for 15s."),
            Map.entry("fire.meteor-needs-target",
                    "Meteor Shower needs a block target within 50 blocks."),
            Map.entry("fire.meteor-ceiling",
                    "Too many active effects - meteor shower refused."),
            // Sundering Beam prompts.
            Map.entry("gold-beam-charging",
                    "The Sundering Beam is charging — stand your ground."),
            Map.entry("gold-beam-cancelled", "Beam cancelled."),
            Map.entry("gold-beam-broken", "Your charge was broken."),
            Map.entry("gold-beam-missed", "The Sundering Beam found no target."),
            Map.entry("kit.granted",
                    "Test kit: granted {count} gem(s) - Tier 1 and Tier 2 of every gem."),
            Map.entry("kit.none", "Test kit: you already own both tiers of every gem."),
            Map.entry("clear.done",
                    "Cleared {count} gem registration(s). Re-grant with /bliss kit or /bliss gem <type>."),
            // Keybinding registry.
            Map.entry("keybind.saved", "Key bindings saved (press = to review)."),
            Map.entry("keybind.rejected",
                    "That binding was rejected - it must be a one-to-one slot assignment."));

    /** Loaded message table; empty until {@link #load()} runs. */
    private static JsonObject messages = new JsonObject();

    private Messages() {}

    /**
     * Load {@code config/blissgems/messages.json}, materializing it from the
     * bundled default on first run (never overwritten afterwards). Malformed
     * JSON yields {@code false} and leaves the current table in place; keys
     * missing from it fall back to the bundled defaults.
     *
     * @return {@code true} if a readable file was applied
     */
    public static boolean load() {
        // Shares config/blissgems with BlissConfig.
        Path dir = FabricLoader.getInstance().getConfigDir().resolve("blissgems");
        Path file = dir.resolve("messages.json");
        try {
            Files.createDirectories(dir);
            // Copied only when absent. If the bundled resource is missing, nothing is written, and
            // the reader below throws, which is logged and returns false.
            if (!Files.exists(file)) {
                try (InputStream in = Messages.class.getResourceAsStream("/default-messages.json")) {
                    if (in != null) {
                        Files.copy(in, file);
                    }
                }
            }
            // The read sits inside the same try as materialization, so every I/O or parse failure
            // is logged and leaves the previous table in place.
            try (var reader = Files.newBufferedReader(file)) {
                var parsed = GSON.fromJson(reader, JsonObject.class);
                // An empty file parses to null. It returns false without logging, and the current
                // table stays.
                if (parsed == null) {
                    return false;
                }
                // The whole table is swapped. A key dropped from the new file falls back to the
                // bundled default, not to the previous file's text.
                messages = parsed;
                return true;
            }
        } catch (Exception e) {
            LOGGER.error("Failed to load messages from {}", file, e);
            return false;
        }
    }

    /** {@code /bliss reload}: re-read the messages file. */
    public static boolean reload() {
        return load();
    }

    /** The raw template for a key: file first, bundled default second. */
    public static String get(String key) {
        // No substitution is done, so {placeholder} tokens come back literally.
        return templateFor(key, messages);
    }

    /**
     * The template with its {@code {name, value, ...}} pairs substituted.
     * Unknown placeholders are left verbatim; a pairless trailing name is
     * ignored.
     */
    public static String get(String key, Object... nameValuePairs) {
        // For example, get("energy.get", "player", "p1", "energy", 40, "max", 100) gives "p1 has
        // 40/100 energy.".
        return substitute(templateFor(key, messages), nameValuePairs);
    }

    /**
     * Key resolution: the loaded table first, then the bundled defaults, and
     * finally the key itself — so a typo surfaces visibly instead of blowing
     * up.
     */
    static String templateFor(String key, JsonObject source) {
        // Only a JSON string counts. A number, null, object or array under the key falls through
        // to the bundled default.
        var value = source.get(key);
        if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
            return value.getAsString();
        }
        // FALLBACKS is built by Map.ofEntries, so its keys must be unique or class initialization
        // fails. An unknown key returns the key text itself.
        return FALLBACKS.getOrDefault(key, key);
    }

    /** Replace every {@code {name}} token whose name has a pair; pure. */
    static String substitute(String template, Object... nameValuePairs) {
        String result = template;
        // The i + 1 < length guard stops a pairless trailing name from indexing past the end. With
        // three arguments, only the first pair is applied.
        for (int i = 0; i + 1 < nameValuePairs.length; i += 2) {
            // Every occurrence is replaced literally, not as a regex, and a null value prints as
            // "null". Pairs apply in order, so a value containing a later token is itself
            // replaced. For example, "{a}" with pairs ("a", "{b}", "b", 1) becomes "1".
            result = result.replace("{" + nameValuePairs[i] + "}",
                    String.valueOf(nameValuePairs[i + 1]));
        }
        return result;
    }
}
