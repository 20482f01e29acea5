// Stand-in for Minecraft's ServerPlayer: connection, op level, messages and opened or closed menus
// (printed by the host). A dead player respawns in place.
package net.minecraft.server.level;

import java.util.OptionalInt;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    private final int permissionLevel;
    public final ServerGamePacketListenerImpl connection;
    private int containerCounter;
    /** The title the open menu was sent to the client with (the stand-in's own record of it). */
    private Component menuTitle;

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

    /** Closes any open menu, then opens the provider's menu under a new container id. */
    public OptionalInt openMenu(MenuProvider provider) {
        if (containerMenu != null) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        menuTitle = provider.getDisplayName();
        server.say(getGameProfile().name() + " opened " + menuTitle.getString());
        return OptionalInt.of(containerCounter);
    }

    public void closeContainer() {
        if (containerMenu == null) return;
        server.say(getGameProfile().name() + " closed " + menuTitle.getString());
        containerMenu = null;
        menuTitle = null;
    }

    public Component menuTitle() { return menuTitle; }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, this, new PermissionSet(permissionLevel));
    }

    @Override
    protected void onDeath() {
        revive();
    }
}
