// Stand-in for the host (Minecraft): villager and wandering trader trade listings.
package net.minecraft.world.entity.npc;

import javax.annotation.Nullable;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.trading.MerchantOffer;

public final class VillagerTrades {
    private VillagerTrades() {}

    public interface ItemListing {
        @Nullable MerchantOffer getOffer(Entity trader, RandomSource random);
    }
}
