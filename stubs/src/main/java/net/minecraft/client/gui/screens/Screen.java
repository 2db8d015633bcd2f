// Stand-in for the host (Minecraft): a screen that holds its widgets and passes input to them.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public class Screen {
    // The modifier keys a caller holds down (read by hasShiftDown and friends).
    public static boolean shiftDown, controlDown;

    protected final Component title;
    @Nullable protected Minecraft minecraft;
    protected Font font;
    public int width, height;
    private final List<AbstractWidget> children = new ArrayList<>();
    @Nullable private AbstractWidget focused;

    protected Screen(Component title) { this.title = title; }

    public List<AbstractWidget> children() { return children; }

    // Called when the screen is shown or resized: widgets are rebuilt by init().
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        children.clear();
        focused = null;
        init();
    }

    protected void init() {}
    public void tick() {}
    public void removed() {}
    public boolean isPauseScreen() { return true; }
    public void onClose() { if (minecraft != null) minecraft.setScreen(null); }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        children.add(widget);
        return widget;
    }

    public void setFocused(@Nullable AbstractWidget widget) {
        if (focused != null) focused.setFocused(false);
        focused = widget;
        if (widget != null) widget.setFocused(true);
    }
    protected void setInitialFocus(AbstractWidget widget) { setFocused(widget); }

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        for (AbstractWidget w : List.copyOf(children)) w.render(graphics, mouseX, mouseY, partialTick);
    }
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}
    public void renderTransparentBackground(GuiGraphics graphics) {}

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Escape (256) always closes here; Minecraft first asks shouldCloseOnEsc and also moves
        // focus with Tab and the arrow keys.
        if (keyCode == 256) {
            onClose();
            return true;
        }
        return focused != null && focused.keyPressed(keyCode, scanCode, modifiers);
    }
    public boolean charTyped(char codePoint, int modifiers) { return focused != null && focused.charTyped(codePoint, modifiers); }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        for (AbstractWidget w : List.copyOf(children)) {
            if (w.mouseClicked(mouseX, mouseY, button)) {
                setFocused(w);
                return true;
            }
        }
        return false;
    }
    public boolean mouseReleased(double mouseX, double mouseY, int button) { return false; }
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) { return false; }

    /**
     * Reads the static flags callers set; Minecraft asks the window for the live key state.
     */
    public static boolean hasShiftDown() { return shiftDown; }
    public static boolean hasControlDown() { return controlDown; }
}
