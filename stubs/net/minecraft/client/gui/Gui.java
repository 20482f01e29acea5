// Stand-in for Minecraft's Gui: holds the open screen.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    private final Minecraft minecraft;
    private Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Screen screen() {
        return screen;
    }

    /**
     * Unlike Minecraft, a replaced screen gets no removed() call.
     */
    public void setScreen(Screen next) {
        screen = next;
        if (next != null) next.init(minecraft, minecraft.guiWidth(), minecraft.guiHeight());
    }
}
