// Stand-in for the host (Minecraft): the kinds of loot tables and what each requires.
package net.minecraft.world.level.storage.loot.parameters;

import java.util.Set;

public final class LootContextParamSets {
    public static final LootContextParamSet EMPTY = new LootContextParamSet(Set.of());
    public static final LootContextParamSet CHEST = new LootContextParamSet(Set.of(LootContextParams.ORIGIN));
    public static final LootContextParamSet BLOCK = new LootContextParamSet(Set.of(LootContextParams.ORIGIN, LootContextParams.BLOCK_STATE, LootContextParams.TOOL));

    private LootContextParamSets() {}
}
