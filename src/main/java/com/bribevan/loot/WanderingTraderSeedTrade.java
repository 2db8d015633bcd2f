package com.bribevan.loot;

import com.bribevan.registry.ModItems;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.VillagerTrades;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.village.WandererTradesEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Adds a rare wandering trader offer selling an Imag Seed for emeralds.
 */
@EventBusSubscriber(modid = "bribevan")
public final class WanderingTraderSeedTrade {
    /** Chance that a listing produces an offer. */
    public static final float CHANCE = 0.35F;

    /** Emerald cost is rolled between these two, inclusive. */
    public static final int MIN_PRICE = 32;
    /**
     * Emerald cost is MIN_PRICE + nextInt(33), which covers 32 through 64.
     */
    public static final int MAX_PRICE = 64;

    private WanderingTraderSeedTrade() {
    }

    @SubscribeEvent
    public static void onWandererTrades(WandererTradesEvent event) {
        // The listing goes into the rare trade pool, and CHANCE is rolled again each time it is
        // asked for an offer.
        event.getRareTrades().add(new SeedListing());
    }

    /**
     * Offers a single Imag Seed with a chance of {@link #CHANCE}, priced between
     * {@link #MIN_PRICE} and {@link #MAX_PRICE} emeralds.
     */
    public static final class SeedListing implements VillagerTrades.ItemListing {
        @Override
        @Nullable
        public MerchantOffer getOffer(Entity trader, RandomSource random) {
            // Returning null means this listing gives no offer. At 0.35, that happens about two
            // times in three.
            if (random.nextFloat() >= CHANCE) {
                return null;
            }
            // The +1 makes MAX_PRICE reachable: nextInt(33) returns 0 to 32.
            int price = MIN_PRICE + random.nextInt(MAX_PRICE - MIN_PRICE + 1);
            // Arguments after the cost and result: at most 1 use, 1 experience, and a 0.05 price
            // multiplier.
            return new MerchantOffer(
                    new ItemCost(Items.EMERALD, price),
                    new ItemStack(ModItems.IMAG_SEED.get()),
                    1,
                    1,
                    0.05F
            );
        }
    }
}
