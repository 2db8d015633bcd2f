// Stand-in for the host (Minecraft): input key names and codes (GLFW values).
package com.mojang.blaze3d.platform;

import net.minecraft.network.chat.Component;

public class InputConstants {
    public static final int KEY_ESCAPE = 256, KEY_RETURN = 257, KEY_PAGEUP = 266, KEY_PAGEDOWN = 267,
            KEY_DOWN = 264, KEY_UP = 265, KEY_NUMPADENTER = 335;

    public enum Type {
        KEYSYM, MOUSE;

        public Key getOrCreate(int value) { return new Key(this, value); }
    }

    public record Key(Type type, int value) {
        public Type getType() { return type; }
        public int getValue() { return value; }
        /**
         * Gives key.keysym.256 for escape, unlike Minecraft, which uses names like
         * key.keyboard.escape.
         */
        public String getName() { return "key." + type.name().toLowerCase() + "." + value; }
        public Component getDisplayName() { return Component.literal(getName()); }
    }
}
