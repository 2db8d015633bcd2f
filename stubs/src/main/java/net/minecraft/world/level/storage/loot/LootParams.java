// Stand-in for the host (Minecraft): the level and values a loot table is rolled with.
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSet;

public class LootParams {
    private final ServerLevel level;
    private final Map<LootContextParam<?>, Object> params;

    LootParams(ServerLevel level, Map<LootContextParam<?>, Object> params) { this.level = level; this.params = params; }

    public ServerLevel getLevel() { return level; }
    @SuppressWarnings("unchecked")
    @Nullable
    public <T> T getParamOrNull(LootContextParam<T> param) { return (T) params.get(param); }

    public static class Builder {
        private final ServerLevel level;
        private final Map<LootContextParam<?>, Object> params = new HashMap<>();

        public Builder(ServerLevel level) { this.level = level; }

        public ServerLevel getLevel() { return level; }

        @SuppressWarnings("unchecked")
        @Nullable
        public <T> T getOptionalParameter(LootContextParam<T> param) { return (T) params.get(param); }
        public <T> Builder withParameter(LootContextParam<T> param, T value) { params.put(param, value); return this; }
        public LootParams create(LootContextParamSet set) {
            // Only the required parameters are checked, so a parameter outside the set is kept
            // here, where Minecraft throws for any parameter the set does not allow.
            for (LootContextParam<?> p : set.required()) {
                if (!params.containsKey(p)) throw new IllegalArgumentException("Missing required parameter " + p);
            }
            return new LootParams(level, new HashMap<>(params));
        }
    }
}
