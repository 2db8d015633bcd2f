// Stand-in for the host (JEI): what a subtype id is asked for.
package mezz.jei.api.ingredients.subtypes;

public enum UidContext {
    Ingredient, Recipe
}
