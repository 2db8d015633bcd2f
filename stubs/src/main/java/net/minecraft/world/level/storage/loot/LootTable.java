// Stand-in for the host (Minecraft): a loot table, rolled into item stacks.
package net.minecraft.world.level.storage.loot;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import net.minecraft.world.item.ItemStack;

public class LootTable {
    public static final LootTable EMPTY = new LootTable(ctx -> List.of());

    private final Function<LootContext, List<ItemStack>> roll;

    public LootTable(Function<LootContext, List<ItemStack>> roll) { this.roll = roll; }

    public ObjectArrayList<ItemStack> getRandomItems(LootParams params) {
        ObjectArrayList<ItemStack> out = new ObjectArrayList<>();
        getRandomItems(params, out::add);
        return out;
    }
    public void getRandomItems(LootParams params, Consumer<ItemStack> output) {
        for (ItemStack stack : roll.apply(new LootContext.Builder(params).create(Optional.empty()))) {
            // Stacks are passed on as rolled, not split to their maximum stack size as Minecraft
            // does.
            if (!stack.isEmpty()) output.accept(stack.copy());
        }
    }
}
