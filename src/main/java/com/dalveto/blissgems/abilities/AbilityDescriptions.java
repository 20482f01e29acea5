/*
 * Maps ability ids to a display name and a one-line blurb. The table is filled once in the static
 * initializer and read through two lookups that return null for unknown ids. GemItems passes a
 * handler's id to both lookups to build gem lore and skips a slot whose name comes back null. Ids
 * are matched exactly and case-sensitively, and the shown ids mix snake_case, camelCase and
 * hyphenated forms, so a handler id must match its entry character for character.
 */
package com.dalveto.blissgems.abilities;

import java.util.HashMap;
import java.util.Map;

/**
 * Display name plus one-line blurb for each ability id.
 */
public final class AbilityDescriptions {

    /**
     * Each value is a two-element array with the name at index 0 and the blurb at index 1. The map
     * is written only by put during class initialization and only read afterwards.
     */
    private static final Map<String, String[]> DESCRIPTIONS = new HashMap<>();

    static {
        put("fireball", "Fireball", "Launch a fireball at your target.");
        put("campfire", "Campfire", "Kindle a 15 s campfire zone around you.");
        put("meteor", "Meteor Shower", "Rain meteors onto the block you look at.");
        put("bloodthorns", "Bloodthorns", "Damage enemies around you.");
        put("frailer_chad", "Frailer / Chad", "Curse the target you aim at, else grant Strength.");
        put("sedative", "Sloth's Sedative", "Slow enemies within 10 blocks.");
        put("speed_storm", "Speed Storm", "Gain a Speed boost for 10 s.");
        put("adrenaline", "Adrenaline", "Spend energy for a stronger Speed boost.");
        put("dash", "Dash", "Dash forward; Tier 2 also hits nearby foes.");
        put("breezy", "Breezy Bash", "Launch upward with fall immunity.");
        put("daggers", "Astral Daggers", "Throw three daggers from your look direction.");
        put("blink", "Blink", "Streak up to 50 blocks and blink to where you arrive.");
        put("drift", "Dimensional Drift", "Dash with invisibility and fall immunity.");
        put("void", "Dimensional Void", "Open a void field that suppresses gem powers.");
        put("heartDrainer", "Heart Drainer", "Wither the target you look at.");
        put("circleOfLife", "Circle of Life", "Heal yourself and wither nearby foes.");
        put("fluxBeam", "Flux Beam", "Pierce a straight line of flux; wears armor at Tier 2.");
        put("ground", "Ground", "Freeze the first entity you look at.");
        put("overcharge", "Overcharge", "Charge your blade: melee hits spark for 6 s.");
        put("staticField", "Static Field", "Drop an electric hazard zone around you.");
        put("emberStep", "Ember Step", "Dash through fire and ignite what you land on.");
        put("slicingGale", "Slicing Gale", "A wind-lance: 6 HP and a shove to everything on the line.");
        put("windGust", "Wind Gust", "Blast every nearby enemy away from you.");
        put("warCry", "War Cry", "Shout: allies strengthen, nearby enemies reel.");
        put("berserk", "Berserk", "Trade your guard for raw fury.");
        put("tailwind", "Tailwind", "Grant Speed to every ally nearby.");
        put("soulLink", "Soul Link", "Bond with an ally: split incoming damage.");
        put("revitalize", "Revitalize", "Burst of life: heal yourself and allies.");
        put("midasGaze", "Midas Gaze", "A golden glare that bruises and slows.");
        put("goldenHour", "Golden Hour", "Luck rises and XP motes gather.");
        put("richRush", "Rich Rush", "Haste and Luck for 2 minutes.");
        put("unfortunateOrChip", "Unfortunate / Durability Chip",
                "Curse the player you aim at, else toggle your chip.");
        put("gold-beam", "Sundering Beam", "Charge up, then unleash a devastating beam.");
    }

    private AbilityDescriptions() {
    }

    /**
     * HashMap.put replaces any earlier entry, so if an id were registered twice, the last call
     * would win.
     */
    private static void put(String id, String name, String blurb) {
        DESCRIPTIONS.put(id, new String[]{name, blurb});
    }

    /** Display name, or null for an id with no entry. */
    public static String displayName(String id) {
        // An id with no entry, including null, yields null because no null key is ever stored.
        String[] entry = DESCRIPTIONS.get(id);
        return entry == null ? null : entry[0];
    }

    /** One-line description, or null for an id with no entry. */
    public static String blurb(String id) {
        // Every shown call to put passes a literal blurb, so an id that has a name also has a
        // non-null blurb, which GemItems relies on once it has checked the name.
        String[] entry = DESCRIPTIONS.get(id);
        return entry == null ? null : entry[1];
    }
}
