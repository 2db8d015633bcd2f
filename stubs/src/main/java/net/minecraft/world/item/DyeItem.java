// Stand-in for the host (Minecraft): a dye of one colour.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

public class DyeItem extends Item {
    private static final Map<DyeColor, DyeItem> BY_COLOR = new HashMap<>();
    private final DyeColor dyeColor;

    public DyeItem(DyeColor dyeColor, Properties properties) {
        super(properties);
        this.dyeColor = dyeColor;
        BY_COLOR.put(dyeColor, this);
    }

    public DyeColor getDyeColor() {
        return dyeColor;
    }
}
