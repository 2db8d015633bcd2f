// Stand-in for the host (Minecraft): a crafting grid's stacks, trimmed to the used area.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

/**
 * Two inputs holding the same stacks are equal only if they are the same object, since equals and
 * hashCode are not overridden here; Minecraft's CraftingInput compares width, height and stacks.
 */
public class CraftingInput implements RecipeInput {
    public static final CraftingInput EMPTY = new CraftingInput(0, 0, List.of());

    private final int width;
    private final int height;
    private final List<ItemStack> items;
    private final int ingredientCount;

    private CraftingInput(int width, int height, List<ItemStack> items) {
        this.width = width;
        this.height = height;
        this.items = items;
        int n = 0;
        for (ItemStack s : items) if (!s.isEmpty()) n++;
        this.ingredientCount = n;
    }

    // Builds the input from a full grid, cutting away empty border rows and columns.
    public static CraftingInput of(int width, int height, List<ItemStack> items) {
        int minX = width, minY = height, maxX = -1, maxY = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (!items.get(x + y * width).isEmpty()) {
                    minX = Math.min(minX, x);
                    minY = Math.min(minY, y);
                    maxX = Math.max(maxX, x);
                    maxY = Math.max(maxY, y);
                }
            }
        }
        if (maxX < 0) return EMPTY;
        int w = maxX - minX + 1, h = maxY - minY + 1;
        List<ItemStack> trimmed = new ArrayList<>(w * h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) trimmed.add(items.get(x + minX + (y + minY) * width));
        }
        return new CraftingInput(w, h, trimmed);
    }

    @Override
    public ItemStack getItem(int index) {
        return items.get(index);
    }

    public ItemStack getItem(int x, int y) {
        return items.get(x + y * width);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public boolean isEmpty() {
        return ingredientCount == 0;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public List<ItemStack> items() {
        return items;
    }

    public int ingredientCount() {
        return ingredientCount;
    }
}
