// Stand-in for the host (Minecraft): a one-line text field; typing appends, Backspace deletes the last character.
package net.minecraft.client.gui.components;

import java.util.function.BiFunction;
import java.util.function.Consumer;
import javax.annotation.Nullable;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private boolean editable = true;
    private int textColor = 0xE0E0E0;
    @Nullable private Component hint;
    @Nullable private Consumer<String> responder;
    private BiFunction<String, Integer, FormattedCharSequence> formatter = (text, offset) -> FormattedCharSequence.forward(text, Style.EMPTY);

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() { return value; }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (responder != null) responder.accept(value);
    }

    public void setMaxLength(int maxLength) { this.maxLength = maxLength; if (value.length() > maxLength) setValue(value); }
    public void setBordered(boolean bordered) { this.bordered = bordered; }
    public void setEditable(boolean editable) { this.editable = editable; }
    public void setTextColor(int color) { this.textColor = color; }
    public void setHint(Component hint) { this.hint = hint; }
    public void setResponder(Consumer<String> responder) { this.responder = responder; }
    public void setFormatter(BiFunction<String, Integer, FormattedCharSequence> formatter) { this.formatter = formatter; }
    public boolean canConsumeInput() { return visible && isFocused() && editable; }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!canConsumeInput() || Character.isISOControl(codePoint)) return false;
        setValue(value + codePoint);
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        // Only Backspace is handled, always at the end of the text; Minecraft also moves the
        // cursor, deletes at it and handles selection and copy/paste.
        if (keyCode == 259 && !value.isEmpty()) { // Backspace
            setValue(value.substring(0, value.length() - 1));
            return true;
        }
        return false;
    }

    @Override
    public void onClick(double mouseX, double mouseY) { setFocused(true); }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Only text is recorded; no border, cursor or selection is drawn whatever setBordered
        // holds, and the formatter always gets offset 0 because the whole value is shown.
        if (value.isEmpty() && hint != null && !isFocused()) graphics.drawString(font, hint, x, y, textColor);
        else graphics.drawString(font, formatter.apply(value, 0), x, y, textColor);
    }
}
