// Stand-in for Minecraft's GuiGraphicsExtractor: draws fills and text into an image (text as glyph
// blocks) and keeps the texts drawn, so the console can save the screen as a PNG and print it.
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class GuiGraphicsExtractor {
    private final BufferedImage image;
    private final Graphics2D g;
    private final List<String> texts = new ArrayList<>();

    public GuiGraphicsExtractor(int width, int height) {
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        g = image.createGraphics();
    }

    public BufferedImage image() { return image; }
    public List<String> texts() { return texts; }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        g.setColor(new Color(color, true));
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public void text(Font font, String text, int x, int y, int color) {
        texts.add(text);
        g.setColor(new Color(color | 0xFF000000, true));
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) != ' ') g.fillRect(x + i * 6, y + 1, 5, 7);
        }
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        String plain = text.getString();
        text(font, plain, x - font.width(plain) / 2, y, color);
    }
}
