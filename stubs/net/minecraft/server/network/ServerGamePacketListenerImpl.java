// Stand-in for Minecraft's ServerGamePacketListenerImpl: the player's connection. Its player-action
// handling starts with the mixin injection point; the vanilla body swaps the hands.
package net.minecraft.server.network;

import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import standin.Mixins;

public class ServerGamePacketListenerImpl {
    public ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public void handlePlayerAction(ServerboundPlayerActionPacket packet) {
        if (Mixins.cancelled(this, "handlePlayerAction", packet)) return;
        if (packet.getAction() == ServerboundPlayerActionPacket.Action.SWAP_ITEM_WITH_OFFHAND && !player.isSpectator()) {
            ItemStack off = player.getItemInHand(InteractionHand.OFF_HAND);
            player.setItemInHand(InteractionHand.OFF_HAND, player.getItemInHand(InteractionHand.MAIN_HAND));
            player.setItemInHand(InteractionHand.MAIN_HAND, off);
            player.stopUsingItem();
        }
    }
}
