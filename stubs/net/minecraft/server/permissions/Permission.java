// Stand-in for Minecraft's Permission: a command permission with the op level it needs.
package net.minecraft.server.permissions;

public record Permission(String name, int level) {
}
