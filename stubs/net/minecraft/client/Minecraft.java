// Stand-in for the Minecraft client: one client at a time, attached by the host to a server-side
// player. Keys go to the open screen, else to the key mappings; the client ticks with the server.
package net.minecraft.client;

import java.nio.file.Path;

import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;

public class Minecraft {
    private static Minecraft instance;

    public final Options options;
    public final Gui gui = new Gui(this);
    public final Font font = new Font();
    public LocalPlayer player;
    private ClientPacketListener connection;
    private ServerPlayer serverPlayer;
    private double mouseX;
    private double mouseY;

    public Minecraft(Path gameDir) {
        instance = this;
        options = new Options(gameDir);
    }

    public static Minecraft getInstance() { return instance; }
    public ClientPacketListener getConnection() { return connection; }
    public ServerPlayer serverPlayer() { return serverPlayer; }
    /**
     * A fixed size in this stub; Minecraft takes the GUI size from its window and scale setting.
     */
    public int guiWidth() { return 427; }
    public int guiHeight() { return 240; }

    /** Joins the game as {@code player}, or disconnects with null. */
    public void attach(ServerPlayer player) {
        serverPlayer = player;
        this.player = player == null ? null : new LocalPlayer(player.getGameProfile().name());
        connection = player == null ? null : new ClientPacketListener();
        if (player == null) gui.setScreen(null);
    }

    public void tick() {
        Screen screen = gui.screen();
        if (screen != null) screen.tick();
        // Only the end-of-tick event fires here; Fabric also fires a start-of-tick client event.
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    public void pressKey(InputConstants.Key key) {
        Screen screen = gui.screen();
        if (screen == null) {
            KeyMapping.click(key);
        } else if (key.type() == InputConstants.Type.MOUSE) {
            screen.mouseClicked(new MouseButtonEvent(mouseX, mouseY, key.value()), false);
        } else {
            screen.keyPressed(new KeyEvent(key.value(), 0, 0));
        }
    }

    public void click(double x, double y, int button) {
        mouseX = x;
        mouseY = y;
        pressKey(InputConstants.Type.MOUSE.getOrCreate(button));
    }

    public int mouseX() { return (int) mouseX; }
    public int mouseY() { return (int) mouseY; }
}
