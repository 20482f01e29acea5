// Stand-in for Minecraft's InputConstants: keyboard and mouse keys by GLFW code and by name.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public final class InputConstants {
    public static final Key UNKNOWN = new Key(Type.KEYSYM, -1);

    private static final Map<Integer, String> KEY_NAMES = new HashMap<>();

    static {
        for (char c = 'A'; c <= 'Z'; c++) KEY_NAMES.put((int) c, String.valueOf(c));
        for (char c = '0'; c <= '9'; c++) KEY_NAMES.put((int) c, String.valueOf(c));
        KEY_NAMES.put(GLFW.GLFW_KEY_SPACE, "SPACE");
        KEY_NAMES.put(GLFW.GLFW_KEY_EQUAL, "EQUAL");
        KEY_NAMES.put(GLFW.GLFW_KEY_MINUS, "MINUS");
        KEY_NAMES.put(GLFW.GLFW_KEY_ESCAPE, "ESCAPE");
        KEY_NAMES.put(GLFW.GLFW_KEY_ENTER, "ENTER");
        KEY_NAMES.put(GLFW.GLFW_KEY_TAB, "TAB");
        KEY_NAMES.put(GLFW.GLFW_KEY_LEFT_SHIFT, "LEFT_SHIFT");
    }

    private InputConstants() {}

    public enum Type {
        KEYSYM, MOUSE;

        public Key getOrCreate(int value) {
            return new Key(this, value);
        }
    }

    public record Key(Type type, int value) {
        public int getValue() { return value; }

        /** The name stored in the options file, e.g. key.keyboard.r or key.mouse.4. */
        public String getName() {
            if (value < 0) return "key.keyboard.unknown";
            if (type == Type.MOUSE) return "key.mouse." + (value + 1);
            // A code missing from the small name table is named by its number. The mouse name is
            // index plus one for every button, where Minecraft names buttons 0 to 2 left, right
            // and middle.
            return "key.keyboard." + KEY_NAMES.getOrDefault(value, String.valueOf(value)).toLowerCase(Locale.ROOT);
        }

        public Component getDisplayName() {
            if (value < 0) return Component.literal("Not Bound");
            if (type == Type.MOUSE) return Component.literal("Mouse " + (value + 1));
            String name = KEY_NAMES.getOrDefault(value, String.valueOf(value));
            // Gives a literal built from the table name, where Minecraft gives a translated key
            // name.
            return Component.literal(name.length() == 1 ? name : name.charAt(0) + name.substring(1).toLowerCase(Locale.ROOT));
        }
    }

    public static Key getKey(KeyEvent event) {
        return Type.KEYSYM.getOrCreate(event.key());
    }

    /** A key by its options-file name, or by a console name such as R, EQUAL or MOUSE4. */
    public static Key getKey(String name) {
        String upper = name.toUpperCase(Locale.ROOT);
        if (upper.startsWith("KEY.MOUSE.")) return Type.MOUSE.getOrCreate(Integer.parseInt(upper.substring(10)) - 1);
        if (upper.startsWith("MOUSE")) return Type.MOUSE.getOrCreate(Integer.parseInt(upper.substring(5)) - 1);
        if (upper.startsWith("KEY.KEYBOARD.")) upper = upper.substring(13);
        for (Map.Entry<Integer, String> e : KEY_NAMES.entrySet()) {
            if (e.getValue().equals(upper)) return Type.KEYSYM.getOrCreate(e.getKey());
        }
        return UNKNOWN;
    }
}
