// Stand-in for the host (Minecraft): a screen widget with bounds, a message, and active/visible/focused flags.
package net.minecraft.client.gui.components;

import javax.annotation.Nullable;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    protected int x, y, width, height;
    private Component message;
    public boolean active = true;
    public boolean visible = true;
    protected boolean isHovered;
    private boolean focused;
    @Nullable private Tooltip tooltip;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public void setX(int x) { this.x = x; }
    public void setY(int y) { this.y = y; }
    public Component getMessage() { return message; }
    public void setMessage(Component message) { this.message = message; }
    public boolean isHovered() { return isHovered; }
    public boolean isFocused() { return focused; }
    public void setFocused(boolean focused) { this.focused = focused; }
    public boolean isActive() { return active && visible; }
    public void setTooltip(@Nullable Tooltip tooltip) { this.tooltip = tooltip; }

    public boolean isMouseOver(double mouseX, double mouseY) {
        return visible && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!visible) return;
        isHovered = isMouseOver(mouseX, mouseY);
        renderWidget(graphics, mouseX, mouseY, partialTick);
        if (isHovered && tooltip != null) graphics.renderTooltip(net.minecraft.client.Minecraft.getInstance().font, tooltip.getMessage(), mouseX, mouseY);
    }

    // Draws the message; widgets with more to show override this.
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // In Minecraft renderWidget is abstract; this stub's default records the message in white
        // (-1).
        graphics.drawString(net.minecraft.client.Minecraft.getInstance().font, message, x, y, -1);
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // A click here plays no sound, unlike Minecraft, which plays the button click sound before
        // onClick.
        if (!isActive() || button != 0 || !isMouseOver(mouseX, mouseY)) return false;
        onClick(mouseX, mouseY);
        return true;
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) { return false; }
    public boolean charTyped(char codePoint, int modifiers) { return false; }
    public void onClick(double mouseX, double mouseY) {}
}
