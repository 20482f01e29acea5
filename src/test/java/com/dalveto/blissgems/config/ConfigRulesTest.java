/*
 * Unit checks of BlissConfig's clamping helpers and of Messages' template lookup and placeholder
 * substitution, fed with JSON parsed by Gson, without a server.
 */
package com.dalveto.blissgems.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

/** Clamping of config values and overrides; message lookup and substitution. */
class ConfigRulesTest {
    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    @Test
    void intValuesAreClampedAndUnreadableOnesTakeTheClampedDefault() {
        // 500 is lowered to 100 and -3 raised to 0, and the string "7" is read as 7. The object
        // and the JSON null fall back to the default 5. The absent key gives 10 because its
        // default of 50 is itself clamped.
        JsonObject root = json("{\"high\": 500, \"low\": -3, \"text\": \"7\", \"bad\": {}, \"nul\": null}");
        assertEquals(100, BlissConfig.clampInt(root, "high", 5, 1, 100));
        assertEquals(0, BlissConfig.clampInt(root, "low", 5, 0, 10));
        assertEquals(7, BlissConfig.clampInt(root, "text", 5, 0, 10));
        assertEquals(5, BlissConfig.clampInt(root, "bad", 5, 0, 10));
        assertEquals(5, BlissConfig.clampInt(root, "nul", 5, 0, 10));
        assertEquals(10, BlissConfig.clampInt(root, "absent", 50, 0, 10));
    }

    @Test
    void cooldownOverridesAreClampedTo600SecondsAndNonPositiveMeansNone() {
        // 900 is capped at 600. Zero, negative, non-numeric and absent values all give 0, meaning
        // no override.
        JsonObject map = json("{\"a\": 30, \"b\": 900, \"c\": 0, \"d\": -5, \"e\": \"x\"}");
        assertEquals(30, BlissConfig.cooldownOverrideSeconds(map, "a"));
        assertEquals(600, BlissConfig.cooldownOverrideSeconds(map, "b"));
        assertEquals(0, BlissConfig.cooldownOverrideSeconds(map, "c"));
        assertEquals(0, BlissConfig.cooldownOverrideSeconds(map, "d"));
        assertEquals(0, BlissConfig.cooldownOverrideSeconds(map, "e"));
        assertEquals(0, BlissConfig.cooldownOverrideSeconds(map, "absent"));
    }

    @Test
    void templatesComeFromTheFileThenTheBundledDefaultThenTheKey() {
        // energy.set is a number rather than a string, so the bundled text is used. A key with no
        // bundled text comes back as the key itself.
        JsonObject file = json("{\"energy.get\": \"mine\", \"energy.set\": 3}");
        assertEquals("mine", Messages.templateFor("energy.get", file));
        assertEquals("Set {player}'s energy to {amount}.", Messages.templateFor("energy.set", file));
        assertEquals("no.such.key", Messages.templateFor("no.such.key", file));
    }

    @Test
    void substitutionReplacesEveryPairedTokenAndLeavesTheRest() {
        // Arguments are name/value pairs, so the unpaired trailing "b" is ignored and {c} stays as
        // written. A null value prints as "null".
        assertEquals("1 and 1 {c}", Messages.substitute("{a} and {a} {c}", "a", 1, "b"));
        assertEquals("x null", Messages.substitute("x {v}", "v", null));
    }
}
