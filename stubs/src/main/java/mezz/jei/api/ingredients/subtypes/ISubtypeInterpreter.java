// Stand-in for the host (JEI): tells apart stacks of one item by their data.
package mezz.jei.api.ingredients.subtypes;

import javax.annotation.Nullable;

public interface ISubtypeInterpreter<T> {
    @Nullable Object getSubtypeData(T ingredient, UidContext context);
    String getLegacyStringSubtypeInfo(T ingredient, UidContext context);
}
