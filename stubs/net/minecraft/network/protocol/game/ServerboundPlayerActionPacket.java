// Stand-in for Minecraft's ServerboundPlayerActionPacket (the hand-swap action among others).
package net.minecraft.network.protocol.game;

public record ServerboundPlayerActionPacket(Action action) {
    public enum Action { START_DESTROY_BLOCK, DROP_ITEM, RELEASE_USE_ITEM, SWAP_ITEM_WITH_OFFHAND }

    public Action getAction() {
        return action;
    }
}
