/*
 * Drives each Electromaster skill through its slot key against a live server and client, and
 * checks the effects in the world: mob health, CP and overload, stored energy, status effects,
 * moved or placed blocks and spawned entities. Every test builds its own room on a separate Z row
 * and makes a player at its west end facing +x (yaw -90), with one skill in slot 1. It then
 * presses, holds or taps SLOTS[0] while ticking the host. Most assertions read server state, and a
 * few read the client player or client-side data to check that the two sides agree.
 */
package com.bribevan.skills.em;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bribevan.Host;
import com.bribevan.ability.context.SkillContexts;
import com.bribevan.ability.data.CPData;
import com.bribevan.ability.electromaster.ChargingRules;
import com.bribevan.ability.electromaster.Electromaster;
import com.bribevan.ability.electromaster.RailgunSkill;
import com.bribevan.client.electromaster.MineDetectClient;
import com.bribevan.block.ImagFusorBlockEntity;
import com.bribevan.client.ModKeys;
import com.bribevan.entity.CoinEntity;
import com.bribevan.entity.MagHookEntity;
import com.bribevan.entity.MagneticBlockEntity;
import com.bribevan.energy.DirectChargeable;
import com.bribevan.item.EnergyUnitItem;
import com.bribevan.registry.ModBlocks;
import com.bribevan.registry.ModItems;

import java.lang.reflect.Field;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** Electromaster skills started with their preset slot key. X range 5000..5099. */
class ElectromasterTest {
    /**
     * Category name, passed to Cast.player both for the category command and as the prefix of each
     * skill path.
     */
    private static final String EM = "electromaster";

    /**
     * The position is set before addFreshEntity, so the zombie enters the level already in place.
     */
    static Zombie zombie(double x, double y, double z) {
        Zombie zombie = EntityType.ZOMBIE.create(Cast.level());
        zombie.moveTo(x, y, z, 0, 0);
        Cast.level().addFreshEntity(zombie);
        return zombie;
    }

    /**
     * Searches the player's block cell grown by r on every side, so r = 6 covers a 13 by 13 by 13
     * box centred on that cell.
     */
    static <T extends Entity> List<T> near(Class<T> type, ServerPlayer p, double r) {
        return Cast.level().getEntitiesOfClass(type, new AABB(p.blockPosition()).inflate(r));
    }

    /**
     * The player at x 5000.5 faces +x, so the zombie 4 blocks ahead is on the aim line; one cast
     * must cost exactly 30 CP and deal exactly 5 damage.
     */
    @Test
    void arcGenHurtsTheAimedMobOncePerCooldown() {
        Cast.room(5000, 0, 5010, 0, 64, 4);
        ServerPlayer p = Cast.player(EM, 5, 5000.5, 64, 0.5, -90, 0, "arc_gen");
        Zombie z = zombie(5004.5, 64, 0.5);
        float cp = CPData.get(p).getCP();
        Cast.tap(0);
        assertEquals(z.getMaxHealth() - 5f, z.getHealth(), 1e-3);
        assertEquals(cp - 30f, CPData.get(p).getCP(), 1e-3);
        Cast.tap(0); // still cooling down: no second shot
        assertEquals(z.getMaxHealth() - 5f, z.getHealth(), 1e-3);
        // The 20-tick wait lets the cooldown end, so the third tap can only be refused for lack of
        // CP, which the next line brings down.
        Host.tick(20);
        CPData.get(p).consumeWithForce(p, 0, CPData.get(p).getCP() - 10f);
        Cast.tap(0); // 10 CP left, 30 needed: no shot
        assertEquals(z.getMaxHealth() - 5f, z.getHealth(), 1e-3);
    }

    @Test
    void chargingFillsHeldItemThenAimedBlock() {
        Cast.room(5000, 4, 5010, 4, 64, 4);
        ServerPlayer p = Cast.player(EM, 5, 5000.5, 64, 4.5, -90, 0, "charging");
        // The energy unit starts empty, so everything it holds afterwards came from the cast.
        p.setItemInHand(InteractionHand.MAIN_HAND, EnergyUnitItem.withEnergy(new ItemStack(ModItems.ENERGY_UNIT.get()), 0));
        Host.press(ModKeys.SLOTS[0]);
        Host.tick(9);
        Host.release(ModKeys.SLOTS[0]);
        int item = EnergyUnitItem.getEnergy(p.getMainHandItem());
        // At least ten per-tick amounts, and a whole multiple of one, so charge must arrive only
        // in full per-tick steps.
        assertTrue(item >= 10 * ChargingRules.chargePerTick(0) && item % ChargingRules.chargePerTick(0) == 0, "" + item);

        // At y 65 the fusor is at eye height (feet at 64, eye about 65.6) and 3.5 blocks ahead,
        // where the pitch-0 aim meets it.
        BlockPos fusorPos = new BlockPos(5004, 65, 4);
        Cast.level().setBlockAndUpdate(fusorPos, ModBlocks.IMAG_FUSOR.get().defaultBlockState());
        assertNotNull(DirectChargeable.find(Cast.level(), fusorPos));
        ImagFusorBlockEntity fusor = (ImagFusorBlockEntity) Cast.level().getBlockEntity(fusorPos);
        // Emptying the hand leaves the aimed block as the only charge target.
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        Host.press(ModKeys.SLOTS[0]);
        Host.tick(9);
        Host.release(ModKeys.SLOTS[0]);
        // Direct charging passes the fusor's 50 per call cap: 10 ticks at 15.
        int stored = fusor.getEnergy().getEnergyStored();
        assertTrue(stored >= 10 * ChargingRules.chargePerTick(0) && stored % ChargingRules.chargePerTick(0) == 0);

        Cast.aim(p, 5000.5, 64, 4.5, 90, 0); // aimed away, empty hand: the cast runs idle
        Host.press(ModKeys.SLOTS[0]);
        Host.tick(5);
        Host.release(ModKeys.SLOTS[0]);
        assertEquals(stored, fusor.getEnergy().getEnergyStored());
    }

    @Test
    void bodyIntensifyBuffsOnlyAfterTenHeldTicks() {
        Cast.room(5000, 8, 5002, 8, 64, 3);
        ServerPlayer p = Cast.player(EM, 5, 5000.5, 64, 8.5, -90, 0, "body_intensify");
        // A tap plus two ticks must give no Hunger yet; the 40-tick hold below must give Hunger
        // and at least one more effect.
        Cast.tap(0);
        Host.tick(2);
        assertFalse(p.hasEffect(MobEffects.HUNGER));
        Host.press(ModKeys.SLOTS[0]);
        Host.tick(40);
        Host.release(ModKeys.SLOTS[0]);
        assertTrue(p.hasEffect(MobEffects.HUNGER));
        assertTrue(p.getActiveEffects().size() >= 2);
    }

    @Test
    void magMovementLocksOnMagneticTargetsOnly() {
        Cast.room(5000, 12, 5012, 12, 64, 4);
        // The block at 5008, 65 is at eye height 7.5 blocks ahead; as stone it must not start a
        // MAG_MOVEMENT context.
        Cast.set(5008, 65, 12, Blocks.STONE.defaultBlockState());
        ServerPlayer p = Cast.player(EM, 5, 5000.5, 64, 12.5, -90, 0, "mag_movement");
        Host.press(ModKeys.SLOTS[0]);
        Host.tick(2);
        assertTrue(SkillContexts.find(p, Electromaster.MAG_MOVEMENT.get()).isEmpty(), "stone is not magnetic");
        Host.release(ModKeys.SLOTS[0]);

        // Iron in the same spot must start the context, raise overload and give the client player
        // positive x motion toward the block; releasing ends the context.
        Cast.set(5008, 65, 12, Blocks.IRON_BLOCK.defaultBlockState());
        float overload = CPData.get(p).getOverload();
        Host.press(ModKeys.SLOTS[0]);
        Host.tick(3);
        assertTrue(SkillContexts.find(p, Electromaster.MAG_MOVEMENT.get()).isPresent());
        assertTrue(CPData.get(p).getOverload() > overload);
        assertTrue(Host.get().mc.player.getDeltaMovement().x > 0, "the client flies toward the block");
        Host.release(ModKeys.SLOTS[0]);
        assertTrue(SkillContexts.find(p, Electromaster.MAG_MOVEMENT.get()).isEmpty());

        Entity cart = EntityType.MINECART.create(Cast.level());
        cart.moveTo(5004.5, 64, 12.5, 0, 0);
        Cast.level().addFreshEntity(cart);
        // Pitch 20 looks down: from an eye near 65.6, tan 20° ≈ 0.36 drops the ray about 1.5
        // blocks over 4, to about y 64.2, inside the minecart on the floor.
        Cast.aim(p, 5000.5, 64, 12.5, -90, 20);
        Host.tick(30);
        Host.press(ModKeys.SLOTS[0]);
        Host.tick(2);
        assertTrue(SkillContexts.find(p, Electromaster.MAG_MOVEMENT.get()).isPresent(), "minecart");
        Host.release(ModKeys.SLOTS[0]);
        cart.discard();

        // The block goes back to stone, so only the hook can give the next cast a target.
        Cast.set(5008, 65, 12, Blocks.STONE.defaultBlockState());
        Cast.aim(p, 5000.5, 64, 12.5, -90, 0);
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.MAG_HOOK.get()));
        // Using the hook item throws a MagHookEntity; ten ticks let it fly and stick before the
        // skill is cast at it.
        p.gameMode.useItem(p, Cast.level(), p.getMainHandItem(), InteractionHand.MAIN_HAND);
        Host.tick(10);
        MagHookEntity hook = near(MagHookEntity.class, p, 12).get(0);
        assertTrue(hook.isStuck());
        Host.tick(30);
        Host.press(ModKeys.SLOTS[0]);
        Host.tick(2);
        assertTrue(SkillContexts.find(p, Electromaster.MAG_MOVEMENT.get()).isPresent(), "stuck hook");
        Host.release(ModKeys.SLOTS[0]);
    }

    @Test
    void thunderBoltHitsTheTargetAndItsNeighbour() {
        Cast.room(5000, 16, 5012, 20, 64, 4);
        ServerPlayer p = Cast.player(EM, 5, 5000.5, 64, 16.5, -90, 0, "thunder_bolt");
        // The direct zombie is 6 blocks ahead on the aim line and the side one 4 blocks off it;
        // the hit target must take 10 and its neighbour 6.
        Zombie direct = zombie(5006.5, 64, 16.5);
        Zombie side = zombie(5006.5, 64, 20.5);
        Cast.tap(0);
        assertEquals(direct.getMaxHealth() - 10f, direct.getHealth(), 1e-3);
        assertEquals(side.getMaxHealth() - 6f, side.getHealth(), 1e-3);
    }

    @Test
    void magManipGrabsHoldsThrowsAndPlacesAnIronBlock() {
        Cast.room(5000, 24, 5015, 24, 64, 4);
        // The block is 2.5 blocks ahead at eye height; as stone, pressing must not turn it into a
        // MagneticBlockEntity.
        Cast.set(5003, 65, 24, Blocks.STONE.defaultBlockState());
        ServerPlayer p = Cast.player(EM, 5, 5000.5, 64, 24.5, -90, 0, "mag_manip");
        Host.press(ModKeys.SLOTS[0]);
        assertTrue(near(MagneticBlockEntity.class, p, 6).isEmpty(), "stone is not grabbable");
        Host.release(ModKeys.SLOTS[0]);

        Cast.set(5003, 65, 24, Blocks.IRON_BLOCK.defaultBlockState());
        // Pressing alone, with no tick, lifts iron out: the block turns to air and a
        // MagneticBlockEntity appears within 6 blocks.
        Host.press(ModKeys.SLOTS[0]);
        assertTrue(Cast.at(5003, 65, 24).isAir(), "grabbed out of the world");
        MagneticBlockEntity held = near(MagneticBlockEntity.class, p, 6).get(0);
        Host.tick(10);
        assertTrue(held.isHeld());
        assertTrue(held.getCenter().distanceTo(p.getEyePosition()) < 2.8, "drawn toward the hold point 2 blocks ahead");
        // Releasing lets the block go; after 10 ticks the entity must be removed and an iron block
        // placed on the floor row at y 64.
        Host.release(ModKeys.SLOTS[0]);
        assertFalse(held.isHeld());
        Host.tick(10);
        assertTrue(held.isRemoved());
        // Scans the floor row from x 5001 to 5014 for the placed iron; the landing must lie past
        // the grab point and inside the room.
        int x = 5001;
        while (x < 5015 && !Cast.at(x, 64, 24).is(Blocks.IRON_BLOCK)) x++;
        assertTrue(x > 5003 && x < 5015, "landed and placed on the floor");

        // From 2.5 blocks behind the block's west face at pitch 30, the ray falls about 0.58 per
        // block from an eye near 65.6, about 1.4 over 2.5, meeting the iron at y 64.
        Cast.aim(p, x - 2.5, 64, 24.5, -90, 30);
        // The 10 ticks after release plus these 51 make 61, one past the cooldown.
        Host.tick(51); // the throw's cooldown is 60 ticks
        Host.press(ModKeys.SLOTS[0]);
        assertTrue(Cast.at(x, 64, 24).isAir(), "grabbed again");
        // The zombie stands 6 blocks ahead of the player; the block is held 5 ticks at pitch 0,
        // released, and given 20 ticks to hit it for 8.
        Zombie z = zombie(x + 3.5, 64, 24.5);
        Cast.aim(p, x - 2.5, 64, 24.5, -90, 0);
        Host.tick(5);
        Host.release(ModKeys.SLOTS[0]);
        Host.tick(20);
        assertEquals(z.getMaxHealth() - 8f, z.getHealth(), 0.1, "the thrown block hit the zombie");
    }

    @Test
    void railgunFiresOnlyInTheCoinWindowOrWithIron() {
        Cast.room(5000, 28, 5030, 28, 64, 4);
        ServerPlayer p = Cast.player(EM, 5, 5000.5, 64, 28.5, -90, 0, "railgun");
        Zombie z = zombie(5010.5, 64, 28.5);
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.COIN.get(), 2));
        // The stack holds 2 coins, so a second throw is possible later in the test.
        p.gameMode.useItem(p, Cast.level(), p.getMainHandItem(), InteractionHand.MAIN_HAND);
        CoinEntity coin = CoinEntity.findActive(p);
        Cast.tap(0); // too early: the one attempt is spent
        Host.tick(2);
        // Two ticks let the coin reach the client, whose copy must carry the same entity id and
        // stand within half a block of the server's.
        CoinEntity seen = CoinEntity.findActive(Host.get().mc.player);
        assertEquals(coin.getId(), seen.getId(), "the client sees the thrown coin");
        assertTrue(seen.isFlying() && seen.position().distanceTo(coin.position()) < 0.5);
        // Waits at most 40 ticks for the coin to be removed; the spent early tap means the zombie
        // is unhurt and the client tracks no coin.
        for (int i = 0; i < 40 && !coin.isRemoved(); i++) Host.tick(1);
        assertEquals(z.getMaxHealth(), z.getHealth());
        assertNull(CoinEntity.findActive(Host.get().mc.player));

        // A second throw, then ticking until the coin is in its QTE window, where one tap must
        // kill the zombie 10 blocks away.
        Host.tick(20);
        p.gameMode.useItem(p, Cast.level(), p.getMainHandItem(), InteractionHand.MAIN_HAND);
        coin = CoinEntity.findActive(p);
        while (!coin.isInQteWindow()) Host.tick(1);
        Cast.tap(0);
        assertTrue(z.isDeadOrDying(), "railgun damage 60");
    }

    /**
     * Without IRON_MODE_TAG, a 25-tick hold with ingots must use none. With the tag, 10 held ticks
     * deal nothing yet; by 25 the shot has fired, using one ingot and killing the zombie.
     */
    @Test
    void railgunIronModeNeedsTheUnlockAndAnIngotHeldTwentyTicks() {
        Cast.room(5000, 32, 5030, 32, 64, 4);
        ServerPlayer p = Cast.player(EM, 5, 5000.5, 64, 32.5, -90, 0, "railgun");
        Zombie z = zombie(5010.5, 64, 32.5);
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_INGOT, 2));
        Host.press(ModKeys.SLOTS[0]);
        Host.tick(25);
        Host.release(ModKeys.SLOTS[0]);
        assertEquals(2, p.getMainHandItem().getCount(), "iron mode is locked");
        p.addTag(RailgunSkill.IRON_MODE_TAG);
        Host.press(ModKeys.SLOTS[0]);
        Host.tick(10);
        assertEquals(z.getMaxHealth(), z.getHealth());
        Host.tick(15);
        Host.release(ModKeys.SLOTS[0]);
        assertEquals(1, p.getMainHandItem().getCount());
        assertTrue(z.isDeadOrDying());
    }

    @Test
    void mineDetectShowsOresInRangeAndBlindsTheCaster() throws Exception {
        Cast.room(5000, 36, 5002, 36, 64, 3);
        // The ore at y 60 lies under the floor with stone below it at y 59; both are also set in
        // the client level, where MineDetectClient looks.
        Cast.set(5001, 60, 36, Blocks.DIAMOND_ORE.defaultBlockState());
        Cast.set(5001, 59, 36, Blocks.STONE.defaultBlockState());
        // The host sends the chunk to the client.
        Host.get().mc.level.setBlockAndUpdate(new BlockPos(5001, 60, 36), Blocks.DIAMOND_ORE.defaultBlockState());
        Host.get().mc.level.setBlockAndUpdate(new BlockPos(5001, 59, 36), Blocks.STONE.defaultBlockState());
        ServerPlayer p = Cast.player(EM, 5, 5000.5, 64, 36.5, -90, 0, "mine_detect");
        Cast.tap(0);
        assertTrue(p.hasEffect(MobEffects.BLINDNESS));
        // The list is a private static field read through reflection; BlockPos prints as x=...,
        // y=..., z=..., which the filters match to require one entry at the ore and none on the
        // stone.
        Field f = MineDetectClient.class.getDeclaredField("ores");
        f.setAccessible(true);
        List<?> ores = (List<?>) f.get(null);
        assertEquals(1, ores.stream().filter(o -> o.toString().contains("x=5001, y=60, z=36")).count(), "" + ores);
        assertTrue(ores.stream().noneMatch(o -> o.toString().contains("y=59")));
    }

    @Test
    void thunderclapStrikesAfterFortyChargedTicks() {
        Cast.room(5000, 40, 5012, 40, 64, 4);
        // Pitch 40 aims at the floor: from an eye near 65.6 the ray drops 1.6 blocks in about 1.9,
        // meeting y 64 near x 5002.4, a block short of the zombie at 5003.5.
        ServerPlayer p = Cast.player(EM, 5, 5000.5, 64, 40.5, -90, 40, "thunder_clap");
        Zombie z = zombie(5003.5, 64, 40.5);
        Host.press(ModKeys.SLOTS[0]);
        Host.tick(10);
        Host.release(ModKeys.SLOTS[0]); // released too early: no strike
        assertEquals(z.getMaxHealth(), z.getHealth());
        Host.command("/bribevan cp full"); // the first charge's overload would block the second
        Host.tick(5);
        Host.press(ModKeys.SLOTS[0]);
        // 42 held ticks pass the 40 that ThunderclapRules.releaseFires needs.
        Host.tick(42);
        Host.release(ModKeys.SLOTS[0]);
        assertTrue(z.isDeadOrDying(), "" + z.getHealth());
    }
}
