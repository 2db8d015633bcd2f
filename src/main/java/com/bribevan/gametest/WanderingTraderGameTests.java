/*
 * Samples a wandering trader listing for the IMAG seed many times and checks each offer it
 * returns. Each offer must cost 32 to 64 emeralds and give one IMAG seed, with a single use. The
 * listing must also produce an offer on some tries but not on too many.
 */
package com.bribevan.gametest;

import com.bribevan.loot.WanderingTraderSeedTrade;
import com.bribevan.registry.ModItems;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("bribevan")
@PrefixGameTestTemplate(false)
public class WanderingTraderGameTests {
    @GameTest(template = "empty")
    public static void seedOfferIsRareAndExpensive(GameTestHelper helper) {
        // The trader is only passed to getOffer and is never added to the level.
        WanderingTrader trader = new WanderingTrader(EntityType.WANDERING_TRADER, helper.getLevel());
        WanderingTraderSeedTrade.SeedListing listing = new WanderingTraderSeedTrade.SeedListing();
        // The fixed seed makes the 400 draws, and so the number of offers, the same on every run.
        RandomSource random = RandomSource.create(1234L);
        int offers = 0;
        // Have a lot of tries: the offer only appears with a certain chance.
        int tries = 400;
        for (int i = 0; i < tries; i++) {
            MerchantOffer offer = listing.getOffer(trader, random);
            if (offer != null) {
                offers++;
                int price = offer.getBaseCostA().getCount();
                helper.assertTrue(offer.getBaseCostA().is(Items.EMERALD), "the seed must cost emeralds");
                // The price is the count of the first cost stack, checked on each non-null offer.
                helper.assertTrue(price >= 32 && price <= 64, "price out of range: " + price);
                helper.assertTrue(offer.getResult().is(ModItems.IMAG_SEED.get()) && offer.getResult().getCount() == 1,
                        "the offer must give 1 imag seed");
                helper.assertTrue(offer.getMaxUses() == 1, "only 1 seed can be bought");
            }
        }
        // Rare, but still appears - not never and not always.
        helper.assertTrue(offers > 0 && offers < tries * 0.6, "the offer should appear only sometimes: " + offers);
        helper.succeed();
    }
}
