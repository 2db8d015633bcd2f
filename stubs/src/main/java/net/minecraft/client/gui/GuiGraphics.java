// Stand-in for the host (Minecraft): GUI drawing that keeps the text it is asked to draw and draws nothing else.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    private final Minecraft minecraft;
    private final MultiBufferSource.BufferSource bufferSource;
    private final PoseStack pose = new PoseStack();
    // Every string drawn or shown as a tooltip line, in drawing order.
    private final List<String> drawnText = new ArrayList<>();

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
        this.bufferSource = bufferSource;
    }

    public List<String> drawnText() { return drawnText; }
    public PoseStack pose() { return pose; }
    public MultiBufferSource.BufferSource bufferSource() { return bufferSource; }
    public int guiWidth() { return minecraft.getWindow().getGuiScaledWidth(); }
    public int guiHeight() { return minecraft.getWindow().getGuiScaledHeight(); }
    /**
     * Does nothing in this stub; in Minecraft flush ends the buffer batch so queued drawing is
     * sent.
     */
    public void flush() {}
    public void setColor(float r, float g, float b, float a) {}
    public void enableScissor(int x0, int y0, int x1, int y1) {}
    public void disableScissor() {}

    public int drawString(Font font, String text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }
    /**
     * Records the string instead of drawing it, then returns x plus the font width.
     */
    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null) return 0;
        drawnText.add(text);
        return x + font.width(text);
    }
    public int drawString(Font font, Component text, int x, int y, int color) { return drawString(font, text.getString(), x, y, color, true); }
    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) { return drawString(font, text.getString(), x, y, color, shadow); }
    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) { return drawString(font, Font.plain(text), x, y, color, true); }
    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) { return drawString(font, Font.plain(text), x, y, color, shadow); }
    public void drawCenteredString(Font font, String text, int x, int y, int color) { drawString(font, text, x - font.width(text) / 2, y, color); }
    public void drawCenteredString(Font font, Component text, int x, int y, int color) { drawCenteredString(font, text.getString(), x, y, color); }
    public void drawCenteredString(Font font, FormattedCharSequence text, int x, int y, int color) { drawCenteredString(font, Font.plain(text), x, y, color); }

    /**
     * Only records the text; Minecraft draws a tooltip box.
     */
    public void renderTooltip(Font font, Component text, int x, int y) { drawnText.add(text.getString()); }
    // The item's full tooltip: name, its hover text, then what ItemTooltipEvent listeners add.
    public void renderTooltip(Font font, ItemStack stack, int x, int y) {
        List<Component> lines = new ArrayList<>(List.of(stack.getHoverName()));
        var context = net.minecraft.world.item.Item.TooltipContext.of(minecraft.level);
        // Always NORMAL here; Minecraft uses ADVANCED when advanced tooltips are on, and also adds
        // lines such as enchantments and attributes.
        var flag = net.minecraft.world.item.TooltipFlag.NORMAL;
        stack.getItem().appendHoverText(stack, context, lines, flag);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.player.ItemTooltipEvent(stack, minecraft.player, lines, flag, context));
        lines.forEach(line -> drawnText.add(line.getString()));
    }
    public void renderComponentTooltip(Font font, List<? extends Component> lines, int x, int y) {
        for (Component line : lines) drawnText.add(line.getString());
    }

    /**
     * These draw nothing in this stub, unlike Minecraft, which fills areas, blits textures and
     * renders item models.
     */
    public void fill(int x0, int y0, int x1, int y1, int color) {}
    public void fillGradient(int x0, int y0, int x1, int y1, int colorFrom, int colorTo) {}
    public void renderOutline(int x, int y, int width, int height, int color) {}
    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int texWidth, int texHeight) {}
    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v, int uWidth, int vHeight,
            int texWidth, int texHeight) {}
    public void renderItem(ItemStack stack, int x, int y) {}
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {}
}
