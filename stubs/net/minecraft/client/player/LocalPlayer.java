// Stand-in for Minecraft's LocalPlayer: the client's own player while in game.
package net.minecraft.client.player;

public record LocalPlayer(String name) {
}
