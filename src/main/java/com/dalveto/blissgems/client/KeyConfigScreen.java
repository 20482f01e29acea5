/*
 * Screen that lists four ability slots with their ability names and current bindings. The user
 * rebinds a slot by clicking its key box and then pressing a key or mouse button, and one button
 * clears every binding. A static reference to the open screen lets server state messages fill in
 * the labels and gem name while it is shown. Layout positions are derived from the window size
 * separately for drawing and for hit-testing, so keyRowAt and mouseClicked must stay in step with
 * extractRenderState. A status line gives feedback and is cleared by tick after a countdown.
 */
package com.dalveto.blissgems.client;

import com.dalveto.blissgems.network.KeyConfigPayloads;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public final class KeyConfigScreen extends Screen {
    private static final String[] SLOT_NAMES = {"Primary", "Secondary", "Tertiary", "Quaternary"};
    private static final int PANEL_HEIGHT = 230;
    private static final int TEAL = 0xFF0D7C66;
    private static final int TEAL_HOVER = 0xFF119A7E;
    private static final int GOLD = 0xFFC9A227;
    private static final int GOLD_HOVER = 0xFFE0BD3D;
    private static final int PARCHMENT = 0xFFF8F3E5;
    private static final int INK = 0xFF1F2937;
    private static final int MUTED = 0xFF9CA3AF;
    private static final int PANEL = 0xF20F172A;
    private static final int ROW = 0xFF192437;
    private static final int ROW_ALT = 0xFF1D2A3F;
    private static final int WHITE = 0xFFFFFFFF;
    /**
     * Set in init and cleared in onClose; onState ignores messages while it is null.
     */
    private static KeyConfigScreen active;

    /**
     * Indexed by slot; an empty string means the held tier has no ability there, and it renders as
     * a muted placeholder.
     */
    private final String[] labels = {"", "", "", ""};
    private String gemName = "";
    private String status = "Loading ability names...";
    /**
     * Countdown in screen ticks; 0 means the current status stays until something replaces it.
     */
    private int statusTicks;
    /**
     * -1 means not listening; otherwise it holds the slot waiting for the next key or mouse
     * button.
     */
    private int listeningSlot = -1;

    public KeyConfigScreen() {
        super(Component.literal("Bliss Gem Key Settings"));
    }

    public static void onState(KeyConfigPayloads.KeyMenuStateS2C state) {
        if (active == null) return;
        // Each slot's label comes from searching the server's input-to-slot mapping.
        active.labels[0] = abilityForSlot(state, 0);
        active.labels[1] = abilityForSlot(state, 1);
        active.labels[2] = abilityForSlot(state, 2);
        active.labels[3] = abilityForSlot(state, 3);
        active.gemName = state.gemName();
        // Clearing the status removes the initial loading message once data arrives.
        active.status = "";
        active.statusTicks = 0;
    }

    @Override
    protected void init() {
        active = this;
    }

    @Override
    public void onClose() {
        active = null;
        super.onClose();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        int left = panelLeft();
        int top = panelTop();
        int right = left + panelWidth();
        int bottom = top + PANEL_HEIGHT;
        graphics.fill(left + 4, top + 5, right + 4, bottom + 5, 0x99000000);
        graphics.fill(left, top, right, bottom, PANEL);
        graphics.fill(left, top, right, top + 4, GOLD);
        graphics.fill(left + 1, top + 4, right - 1, top + 47, TEAL);

        graphics.centeredText(font, Component.literal("BLISS GEM KEY SETTINGS"), width / 2, top + 12, WHITE);
        String subtitle = gemName.isEmpty() ? "Bind any keyboard or mouse button" : "Current gem: " + gemName;
        graphics.centeredText(font, Component.literal(subtitle), width / 2, top + 29, PARCHMENT);

        int rowsTop = top + 55;
        int rowLeft = left + 10;
        int rowRight = right - 10;
        // The key box starts 125 px left of the row's right edge, but never closer than 170 px to
        // the panel's left edge. At the minimum width of 280, rowRight is left+270, so keyLeft is
        // max(left+170, left+145) = left+170. At 460, keyLeft is left+325.
        int keyLeft = Math.max(left + 170, rowRight - 125);
        for (int slot = 0; slot < 4; slot++) {
            // Rows are 24 px tall and spaced 29 px apart, so the last one ends at top+55+87+24 =
            // top+166, just above the hint at top+174.
            int y = rowsTop + slot * 29;
            graphics.fill(rowLeft, y, rowRight, y + 24, slot % 2 == 0 ? ROW : ROW_ALT);
            graphics.fill(rowLeft, y, rowLeft + 3, y + 24, slot == 0 ? GOLD : TEAL);
            graphics.text(font, SLOT_NAMES[slot], rowLeft + 10, y + 5, WHITE);
            String ability = labels[slot].isEmpty() ? "No ability on held tier" : labels[slot];
            graphics.text(font, ability, rowLeft + 10, y + 14, labels[slot].isEmpty() ? MUTED : 0xFFD4EDE7);

            boolean hover = inside(mouseX, mouseY, keyLeft, y + 2, rowRight - 2, y + 22);
            int color = listeningSlot == slot ? GOLD_HOVER : (hover ? TEAL_HOVER : TEAL);
            graphics.fill(keyLeft, y + 2, rowRight - 2, y + 22, color);
            Component keyName = listeningSlot == slot
                    ? Component.literal("Press a key...")
                    : BlissGemsClient.abilityKeyName(slot);
            graphics.centeredText(font, keyName, (keyLeft + rowRight - 2) / 2, y + 8,
                    listeningSlot == slot ? INK : WHITE);
        }

        graphics.centeredText(font,
                Component.literal("Click a key box, then press any key or mouse button. ESC cancels."),
                width / 2, top + 174, 0xFFD4EDE7);

        int buttonY = top + 195;
        int resetLeft = width / 2 - 100;
        int resetRight = width / 2 + 100;
        boolean resetHover = inside(mouseX, mouseY, resetLeft, buttonY, resetRight, buttonY + 22);
        graphics.fill(resetLeft, buttonY, resetRight, buttonY + 22, resetHover ? GOLD_HOVER : GOLD);
        graphics.centeredText(font, Component.literal("CLEAR ALL ABILITY KEYS"), width / 2, buttonY + 7, INK);

        if (!status.isEmpty()) {
            graphics.centeredText(font, Component.literal(status), width / 2, top + 219, 0xFFFFD86B);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        int row = keyRowAt(event.x(), event.y());
        // While listening, any mouse button binds that button, even a left click on a different
        // box; only ESC cancels.
        if (listeningSlot >= 0) {
            BlissGemsClient.setAbilityKey(listeningSlot, InputConstants.Type.MOUSE.getOrCreate(event.button()));
            status = SLOT_NAMES[listeningSlot] + " bound.";
            statusTicks = 60;
            listeningSlot = -1;
            return true;
        }
        // Only the left button starts listening on a key box.
        if (event.button() == 0 && row >= 0) {
            listeningSlot = row;
            status = "Waiting for keyboard or mouse input...";
            statusTicks = 0;
            return true;
        }
        // These coordinates must match the reset button drawn in extractRenderState.
        int buttonY = panelTop() + 195;
        if (event.button() == 0 && inside(event.x(), event.y(), width / 2 - 100, buttonY, width / 2 + 100, buttonY + 22)) {
            BlissGemsClient.resetAbilityKeys();
            listeningSlot = -1;
            status = "All ability keys cleared.";
            statusTicks = 80;
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // When not listening, the key goes to Screen's default handling, so ESC closes the screen
        // as usual.
        if (listeningSlot < 0) return super.keyPressed(event);
        if (event.key() == GLFW.GLFW_KEY_ESCAPE) {
            listeningSlot = -1;
            status = "Binding cancelled.";
            statusTicks = 60;
            return true;
        }
        // The keyboard event is converted to a key of whatever type InputConstants reports.
        BlissGemsClient.setAbilityKey(listeningSlot, InputConstants.getKey(event));
        status = SLOT_NAMES[listeningSlot] + " bound.";
        statusTicks = 60;
        listeningSlot = -1;
        return true;
    }

    @Override
    public void tick() {
        // Decrements first and clears only on reaching zero, so a status set with 0 ticks, such as
        // the waiting message, is never cleared automatically.
        if (statusTicks > 0 && --statusTicks == 0) status = "";
    }

    private int keyRowAt(double mouseX, double mouseY) {
        int left = panelLeft();
        int rowRight = left + panelWidth() - 10;
        int keyLeft = Math.max(left + 170, rowRight - 125);
        int rowsTop = panelTop() + 55;
        for (int slot = 0; slot < 4; slot++) {
            int y = rowsTop + slot * 29;
            if (inside(mouseX, mouseY, keyLeft, y + 2, rowRight - 2, y + 22)) return slot;
        }
        return -1;
    }

    /**
     * slots() maps each input index to a slot. The result is the label of the first input mapped
     * to the requested slot, or an empty string if none is. For example, with slots {2, 0, 1, 3}
     * and slot 0 requested, input 1 matches and ability1 is returned.
     */
    private static String abilityForSlot(KeyConfigPayloads.KeyMenuStateS2C state, int slot) {
        int[] mapped = state.slots();
        String[] labels = {state.ability0(), state.ability1(), state.ability2(), state.ability3()};
        for (int input = 0; input < mapped.length; input++) if (mapped[input] == slot) return labels[input];
        return "";
    }

    /**
     * Window width minus 16, clamped to 280..460. A width of 300 gives 284, and 1000 gives 460. At
     * 200 the panel is 280 wide, and panelLeft becomes (200-280)/2 = -40.
     */
    private int panelWidth() { return Math.max(280, Math.min(460, width - 16)); }
    private int panelLeft() { return (width - panelWidth()) / 2; }
    /**
     * Centred vertically, but kept at least 6 px from the top when the window is shorter than the
     * panel.
     */
    private int panelTop() { return Math.max(6, (height - PANEL_HEIGHT) / 2); }

    private static boolean inside(double x, double y, int left, int top, int right, int bottom) {
        // Bounds are inclusive on every edge, so a point exactly on a border counts as inside.
        return x >= left && x <= right && y >= top && y <= bottom;
    }
}
