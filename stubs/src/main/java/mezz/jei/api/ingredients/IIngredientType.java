// Stand-in for the host (JEI): a kind of ingredient (item stacks, fluid stacks).
package mezz.jei.api.ingredients;

public interface IIngredientType<T> {
    Class<? extends T> getIngredientClass();
}
