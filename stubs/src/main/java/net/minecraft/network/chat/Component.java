// Stand-in for the host (Minecraft): text components (literal or translatable, with style and siblings).
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;
import java.util.List;
import net.minecraft.network.chat.contents.KeybindContents;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

public interface Component extends Message, FormattedText {
    Style getStyle();
    ComponentContents getContents();
    List<Component> getSiblings();

    @Override
    default String getString() {
        StringBuilder out = new StringBuilder();
        getContents().appendText(out);
        for (Component c : getSiblings()) out.append(c.getString());
        return out.toString();
    }

    /**
     * Only this component's own style covers the whole text here; Minecraft keeps each sibling's
     * style.
     */
    default net.minecraft.util.FormattedCharSequence getVisualOrderText() { return net.minecraft.util.FormattedCharSequence.forward(getString(), getStyle()); }

    default MutableComponent plainCopy() { return MutableComponent.create(getContents()); }

    /**
     * Siblings are deep-copied here; Minecraft's copy shares them in a new list.
     */
    default MutableComponent copy() {
        MutableComponent c = plainCopy().setStyle(getStyle());
        for (Component s : getSiblings()) c.append(s.copy());
        return c;
    }

    static MutableComponent empty() { return MutableComponent.create(ComponentContents.EMPTY); }
    static MutableComponent literal(String text) { return MutableComponent.create(new PlainTextContents(text)); }
    static MutableComponent translatable(String key) { return MutableComponent.create(new TranslatableContents(key, null, new Object[0])); }
    static MutableComponent translatable(String key, Object... args) { return MutableComponent.create(new TranslatableContents(key, null, args)); }
    static MutableComponent keybind(String name) { return MutableComponent.create(new KeybindContents(name)); }
}
