// Stand-in for the host (JEI): the slots a recipe layout built.
package mezz.jei.api.gui.ingredient;

import java.util.List;

public interface IRecipeSlotsView {
    List<?> getSlotViews();
}
