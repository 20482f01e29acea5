// Stand-in for Minecraft's ServerPlayer: connection, op level and messages (printed by the host).
// A dead player respawns in place.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    private final int permissionLevel;
    public final ServerGamePacketListenerImpl connection;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, int permissionLevel) {
        super(level, profile);
        this.server = server;
        this.permissionLevel = permissionLevel;
        this.connection = new ServerGamePacketListenerImpl(this);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public MinecraftServer getServer() { return server; }

    public void sendSystemMessage(Component message) {
        server.say("[" + getGameProfile().name() + "] " + message.getString());
    }

    public void sendOverlayMessage(Component message) {
        server.say("[" + getGameProfile().name() + " overlay] " + message.getString());
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, this, new PermissionSet(permissionLevel));
    }

    @Override
    protected void onDeath() {
        revive();
    }
}
