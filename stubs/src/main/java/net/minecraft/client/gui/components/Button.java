// Stand-in for the host (Minecraft): a button that runs its action when pressed.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/**
 * A button here only records its message text through the widget default; Minecraft draws the
 * button sprite too.
 */
public class Button extends AbstractWidget {
    private final OnPress onPress;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    public static Builder builder(Component message, OnPress onPress) { return new Builder(message, onPress); }

    // What a click on an active button does.
    public void onPress() { onPress.onPress(this); }

    @Override
    public void onClick(double mouseX, double mouseY) { onPress(); }

    @FunctionalInterface
    public interface OnPress {
        void onPress(Button button);
    }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x, y, width = 150, height = 20;
        private Tooltip tooltip;

        public Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder bounds(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder tooltip(Tooltip tooltip) { this.tooltip = tooltip; return this; }

        public Button build() {
            Button b = new Button(x, y, width, height, message, onPress);
            b.setTooltip(tooltip);
            return b;
        }
    }
}
