// Stand-in for the host (JEI): something of a fixed size that draws itself.
package mezz.jei.api.gui.drawable;

import net.minecraft.client.gui.GuiGraphics;

public interface IDrawable {
    void draw(GuiGraphics graphics, int x, int y);
}
