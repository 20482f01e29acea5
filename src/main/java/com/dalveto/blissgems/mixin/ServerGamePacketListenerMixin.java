package com.dalveto.blissgems.mixin;

import com.dalveto.blissgems.BlissGemsMod;
import com.dalveto.blissgems.GemItems;
import com.dalveto.blissgems.abilities.GoldAbilities;
import com.dalveto.blissgems.ability.AbilityRegistry;
import com.dalveto.blissgems.ability.KeybindManager;
import com.dalveto.blissgems.state.GemsState;

import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Intercepta la tecla F cuando el cliente pide intercambiar mano principal y secundaria.
 * Con cliente companero solo se cancela el paquete si ese cliente usa la tecla de cambio
 * de mano. Sin el, si la mano principal sostiene una gema, se cancela el paquete y se
 * intenta disparar la habilidad.
 *
 * <p>Si no hay activacion posible, se conserva el intercambio original de manos.
 */
@Mixin(ServerGamePacketListenerImpl.class)
public class ServerGamePacketListenerMixin {

    @Shadow private ServerPlayer player;

    @Inject(method = "handlePlayerAction", at = @At("HEAD"), cancellable = true)
    private void blissgems$onSwapItemWithOffhand(ServerboundPlayerActionPacket packet,
                                                 CallbackInfo ci) {
        // Every action other than the hand swap passes through untouched.
        if (packet.getAction() != ServerboundPlayerActionPacket.Action.SWAP_ITEM_WITH_OFFHAND) return;
        ServerPlayer serverPlayer = this.player;
        if (serverPlayer == null) return;

        // With the companion client the swap key never activates here. Vanilla handles the swap
        // unless the companion binds that key.
        if (BlissGemsMod.hasClientCompanion(serverPlayer)) {
            if (BlissGemsMod.clientUsesSwapKey(serverPlayer)) ci.cancel();
            return;
        }

        // Solo nos interesamos cuando el jugador sostiene una gema en main hand.
        if (GemItems.type(serverPlayer.getMainHandItem()) == null) return;
        // After cancelling, vanilla no longer swaps hands, so every path that should still swap
        // must call blissgems$swapHands itself.
        ci.cancel();

        // La activacion se ejecuta en el hilo del servidor.
        MinecraftServer server = serverPlayer.level().getServer();
        // The packet may arrive on the network thread, so the work is queued to the server thread.
        // The held item can change in between, which is why the handler reads the main hand again.
        server.execute(() -> blissgems$handleFKey(serverPlayer));
    }

    /** Resuelve la activacion nativa del servidor o conserva el cambio de mano original. */
    private void blissgems$handleFKey(ServerPlayer serverPlayer) {
        // Spectators get neither an activation nor a swap.
        if (serverPlayer.isSpectator()) return;

        // Entrada 3 con shift, 2 sin shift.
        boolean sneaking = serverPlayer.isShiftKeyDown();
        // The slot is chosen before the charge check, but it is only used if no charge was
        // cancelled.
        int slot = KeybindManager.slotFor(
                serverPlayer,
                sneaking ? KeybindManager.INPUT_SNEAK_F : KeybindManager.INPUT_F
        );

        // Si habia una carga de oro en curso, se cancela y no se hace nada mas.
        if (GoldAbilities.cancelIfCharging(serverPlayer)) return;

        var main = serverPlayer.getMainHandItem();
        String gemId = GemItems.gemId(main);
        GemsState.GemRecord rec = gemId == null
                ? null
                : GemsState.find(serverPlayer.getUUID(), gemId);
        // A swap happens unless a handler exists for the type, slot and tier and the run returns
        // SUCCESS_SERVER.
        if (rec != null
                && AbilityRegistry.handler(rec.type(), slot, rec.tier()) != null
                && BlissGemsMod.runActivation(
                        serverPlayer,
                        InteractionHand.MAIN_HAND,
                        slot
                ) == InteractionResult.SUCCESS_SERVER) {
            return;
        }

        // Durante una carga no se intercambian las manos.
        if (GoldAbilities.isCharging(serverPlayer)) return;

        // Fallback al comportamiento de Minecraft si no hay activacion posible.
        blissgems$swapHands(serverPlayer);
    }

    /** Reproduce el intercambio estándar entre manos secundaria y principal. */
    private void blissgems$swapHands(ServerPlayer serverPlayer) {
        ItemStack off = serverPlayer.getItemInHand(InteractionHand.OFF_HAND);
        serverPlayer.setItemInHand(InteractionHand.OFF_HAND,
                serverPlayer.getItemInHand(InteractionHand.MAIN_HAND));
        serverPlayer.setItemInHand(InteractionHand.MAIN_HAND, off);
        // Ends any item use in progress, since the item in hand has changed.
        serverPlayer.stopUsingItem();
    }

}
