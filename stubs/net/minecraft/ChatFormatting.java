// Stand-in for Minecraft's ChatFormatting: the colours and the italic flag the mod styles text with.
package net.minecraft;

public enum ChatFormatting {
    DARK_PURPLE, GOLD, GRAY, DARK_GRAY, GREEN, AQUA, RED, LIGHT_PURPLE, YELLOW, WHITE, ITALIC
}
