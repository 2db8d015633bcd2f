// Stand-in for the host (JEI): the ingredients a recipe view was opened for.
package mezz.jei.api.recipe;

public interface IFocusGroup {
    IFocusGroup EMPTY = () -> true;

    boolean isEmpty();
}
