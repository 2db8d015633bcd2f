// Stand-in for the host (Minecraft): a key binding whose pressed state a caller sets.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

public class KeyMapping {
    private final String category;
    private final IKeyConflictContext context;
    private final InputConstants.Key key;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, IKeyConflictContext context, InputConstants.Type type, int code, String category) {
        this.context = context;
        this.key = type.getOrCreate(code);
        this.category = category;
    }

    public KeyMapping(String name, int keyCode, String category) {
        this(name, KeyConflictContext.UNIVERSAL, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public String getCategory() { return category; }
    public InputConstants.Key getKey() { return key; }
    public Component getTranslatedKeyMessage() { return key.getDisplayName(); }
    public boolean same(KeyMapping other) { return key.equals(other.key); }
    public boolean matches(int keyCode, int scanCode) {
        return key.getType() == InputConstants.Type.KEYSYM && key.getValue() == keyCode;
    }

    // Down only while its conflict context is active (in game: no screen open).
    public boolean isDown() { return down && context.isActive(); }

    // Pressing (from up to down) queues one click, as a key press does.
    public void setDown(boolean down) {
        if (down && !this.down) clickCount++;
        this.down = down;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }
}
