// Stand-in for Minecraft's MouseButtonEvent: where the mouse was and which button was pressed.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button) {
}
