// Stand-in for the host (Minecraft): the parameters a kind of loot table requires.
package net.minecraft.world.level.storage.loot.parameters;

import java.util.Set;

public record LootContextParamSet(Set<LootContextParam<?>> required) {}
