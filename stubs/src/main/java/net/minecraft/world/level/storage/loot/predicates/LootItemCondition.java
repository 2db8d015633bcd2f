// Stand-in for the host (Minecraft): a condition on a loot context, decoded by its "condition" id.
package net.minecraft.world.level.storage.loot.predicates;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.loot.LootContext;

public interface LootItemCondition extends Predicate<LootContext> {
    // Condition types by id; whoever defines a condition type puts its codec here.
    Map<ResourceLocation, MapCodec<? extends LootItemCondition>> TYPES = new ConcurrentHashMap<>();
    Codec<LootItemCondition> DIRECT_CODEC = ResourceLocation.CODEC.dispatch("condition", LootItemCondition::getType, TYPES::get);

    ResourceLocation getType();
}
