// Stand-in for Minecraft's Options: the key bindings, saved to options.txt in the game folder.
package net.minecraft.client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;

import org.lwjgl.glfw.GLFW;

public class Options {
    public final KeyMapping keySwapOffhand = new KeyMapping("key.swapOffhand", InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_F, KeyMapping.Category.MISC);
    private final Path file;

    public Options(Path gameDir) {
        this.file = gameDir.resolve("options.txt");
        KeyMapping.register(keySwapOffhand);
        load();
    }

    private void load() {
        if (!Files.isRegularFile(file)) return;
        try {
            for (String line : Files.readAllLines(file)) {
                int colon = line.indexOf(':');
                if (!line.startsWith("key_") || colon < 0) continue;
                String name = line.substring(4, colon);
                for (KeyMapping mapping : KeyMapping.all()) {
                    if (mapping.getName().equals(name)) mapping.setKey(InputConstants.getKey(line.substring(colon + 1)));
                }
            }
        } catch (IOException e) {
            // Minecraft logs a failed read or write of its options and carries on; this stub
            // throws IllegalStateException instead.
            throw new IllegalStateException("Could not read " + file, e);
        }
    }

    public void save() {
        List<String> lines = new ArrayList<>();
        for (KeyMapping mapping : KeyMapping.all()) lines.add("key_" + mapping.getName() + ":" + mapping.getKey().getName());
        try {
            Files.write(file, lines);
        } catch (IOException e) {
            throw new IllegalStateException("Could not write " + file, e);
        }
    }
}
