// Stand-in for the host (JEI): the slots a recipe layout built.
package mezz.jei.api.gui.ingredient;

public interface IRecipeSlotsView {
}
