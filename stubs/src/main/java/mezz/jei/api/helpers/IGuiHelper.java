// Stand-in for the host (JEI): makes the drawables categories use.
package mezz.jei.api.helpers;

import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.drawable.IDrawableAnimated;

import net.minecraft.world.level.ItemLike;

public interface IGuiHelper {
    IDrawable createDrawableItemLike(ItemLike item);
    IDrawableAnimated createAnimatedRecipeArrow(int ticksPerCycle);
}
