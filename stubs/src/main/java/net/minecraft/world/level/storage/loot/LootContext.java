// Stand-in for the host (Minecraft): one roll of a loot table, with its parameters and random source.
package net.minecraft.world.level.storage.loot;

import java.util.Optional;
import javax.annotation.Nullable;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;

public class LootContext {
    private final LootParams params;
    private final RandomSource random;
    private ResourceLocation queriedLootTableId;

    LootContext(LootParams params, RandomSource random, @Nullable ResourceLocation tableId) {
        this.params = params;
        this.random = random;
        this.queriedLootTableId = tableId;
    }

    public RandomSource getRandom() { return random; }
    @Nullable
    public <T> T getParamOrNull(LootContextParam<T> param) { return params.getParamOrNull(param); }
    public ResourceLocation getQueriedLootTableId() { return queriedLootTableId; }
    public void setQueriedLootTableId(ResourceLocation id) { queriedLootTableId = id; }

    public static class Builder {
        private final LootParams params;

        public Builder(LootParams params) { this.params = params; }

        public LootContext create(Optional<ResourceLocation> tableId) {
            // The random source is always the level's own here, while Minecraft's builder can take
            // a seed instead.
            return new LootContext(params, params.getLevel().getRandom(), tableId.orElse(null));
        }
    }
}
