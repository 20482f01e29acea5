/*
 * Client-side setup that registers a key-settings key and four ability keys that start unbound,
 * connects two server messages to the settings screen, and polls keys once per client tick. After
 * each join, the tick handler first reports the current bindings to the server. Then, only while
 * no screen is open, it either opens the settings screen or sends one trigger message per ability
 * key press, identified by slot index 0 to 3. KeyConfigScreen calls back into the static setters,
 * which rebind, save the options and report the bindings again.
 */
package com.dalveto.blissgems.client;

import com.dalveto.blissgems.network.KeyConfigPayloads;
import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public final class BlissGemsClient implements ClientModInitializer {
    public static final KeyMapping OPEN_KEY_CONFIG = KeyMappingHelper.registerKeyMapping(new KeyMapping(
            "key.blissgems.config", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_EQUAL, KeyMapping.Category.MISC));

    /**
     * The array index is the slot number sent to the server and read by the screen, so primary
     * through quaternary map to 0 through 3.
     */
    private static final KeyMapping[] ABILITY_KEYS = {
            registerAbilityKey("primary"), registerAbilityKey("secondary"),
            registerAbilityKey("tertiary"), registerAbilityKey("quaternary")
    };

    @Override
    public void onInitializeClient() {
        ClientPlayNetworking.registerGlobalReceiver(KeyConfigPayloads.KeyMenuStateS2C.TYPE,
                (payload, context) -> KeyConfigScreen.onState(payload));
        ClientPlayNetworking.registerGlobalReceiver(KeyConfigPayloads.OpenRequestS2C.TYPE,
                (payload, context) -> openScreen());

        ClientTickEvents.END_CLIENT_TICK.register(new ClientTickEvents.EndTick() {
            // Reset whenever the player or connection is missing, so the bindings are reported
            // once per connection rather than once per game session.
            private boolean announced;

            @Override
            public void onEndTick(Minecraft client) {
                if (client.player == null || client.getConnection() == null) {
                    announced = false;
                    return;
                }
                if (!announced) {
                    announceKeys();
                    announced = true;
                }
                // Any open screen, including the settings screen itself, suppresses key handling,
                // so typing in chat or choosing a binding never fires an ability.
                if (client.gui.screen() != null) {
                    return;
                }
                if (OPEN_KEY_CONFIG.consumeClick()) {
                    openScreen();
                    // Returning here leaves any ability clicks queued this tick unconsumed.
                    return;
                }
                for (int slot = 0; slot < ABILITY_KEYS.length; slot++) {
                    if (ABILITY_KEYS[slot].consumeClick()) {
                        ClientPlayNetworking.send(new KeyConfigPayloads.AbilityTriggerC2S(slot));
                    }
                }
            }
        });
    }

    public static Component abilityKeyName(int slot) {
        return ABILITY_KEYS[slot].getTranslatedKeyMessage();
    }

    public static void setAbilityKey(int slot, InputConstants.Key key) {
        ABILITY_KEYS[slot].setKey(key);
        // resetMapping rebuilds the key-to-mapping lookup so the new binding takes effect, and
        // save writes it to the options file.
        KeyMapping.resetMapping();
        Minecraft.getInstance().options.save();
        announceKeys();
    }

    public static void resetAbilityKeys() {
        for (KeyMapping key : ABILITY_KEYS) key.setKey(InputConstants.UNKNOWN);
        KeyMapping.resetMapping();
        Minecraft.getInstance().options.save();
        announceKeys();
    }

    private static void announceKeys() {
        // Because the matches are ORed together, several ability keys on the swap-offhand binding
        // still send 1; otherwise 0 is sent.
        int flags = 0;
        for (KeyMapping key : ABILITY_KEYS) {
            // bit 1: an ability key shares the swap-offhand binding
            if (key.same(Minecraft.getInstance().options.keySwapOffhand)) flags |= 1;
        }
        ClientPlayNetworking.send(new KeyConfigPayloads.ClientReadyC2S(flags));
    }

    private static KeyMapping registerAbilityKey(String slot) {
        // UNKNOWN is the default, which is why resetAbilityKeys restores this same unbound state.
        return KeyMappingHelper.registerKeyMapping(new KeyMapping("key.blissgems.ability." + slot,
                InputConstants.Type.KEYSYM, InputConstants.UNKNOWN.getValue(), KeyMapping.Category.MISC));
    }

    private static void openScreen() {
        // The state request goes out first, and its reply reaches KeyConfigScreen.onState. That
        // method drops the reply unless a screen has become active through init.
        ClientPlayNetworking.send(new KeyConfigPayloads.KeyMenuRequestC2S());
        Minecraft.getInstance().gui.setScreen(new KeyConfigScreen());
    }
}
