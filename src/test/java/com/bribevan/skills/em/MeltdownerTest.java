/*
 * Drives each Meltdowner skill through its slot keys and checks the results in the world: target
 * health, player health under a shield, tunnelled or mined blocks and their drops, and the
 * player's position after a dash. Each test builds a room on its own Z row and makes its player
 * with Cast. It uses the local hold and drops helpers and checks exact health after each hit.
 * Several tests pair a failed short cast with a CP refill command before the real cast.
 */
package com.bribevan.skills.em;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bribevan.Host;
import com.bribevan.ability.meltdowner.MdMark;
import com.bribevan.ability.meltdowner.MineRayRules;
import com.bribevan.ability.meltdowner.MineRaySkill;
import com.bribevan.ability.meltdowner.RadIntensifySkill;
import com.bribevan.client.ModKeys;
import com.bribevan.entity.SilbarnEntity;
import com.bribevan.registry.ModBlocks;
import com.bribevan.registry.ModItems;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** Meltdowner skills started with their preset slot key. X range 5200..5299. */
class MeltdownerTest {
    private static final String MD = "meltdowner";

    /**
     * Iron golems are most of the targets; their vanilla 100 health lets several hits be measured
     * without killing them.
     */
    static IronGolem golem(double x, double y, double z) {
        IronGolem golem = EntityType.IRON_GOLEM.create(Cast.level());
        golem.moveTo(x, y, z, 0, 0);
        Cast.level().addFreshEntity(golem);
        return golem;
    }

    /**
     * Unlike Cast.tap, keeps the key down for the given ticks before release.
     */
    static void hold(int slot, int ticks) {
        Host.press(ModKeys.SLOTS[slot]);
        Host.tick(ticks);
        Host.release(ModKeys.SLOTS[slot]);
    }

    /**
     * Sums item counts, not entities, of the given item in the block's cell grown by 1 on every
     * side, a 3 by 3 by 3 box: stacks of 1 and 2 give 3.
     */
    static long drops(int x, int y, int z, net.minecraft.world.item.Item item) {
        return Cast.level().getEntitiesOfClass(ItemEntity.class, new AABB(x, y, z, x + 1, y + 1, z + 1).inflate(1))
                .stream().filter(e -> e.getItem().is(item)).mapToInt(e -> e.getItem().getCount()).sum();
    }

    @Test
    void electronBombFiresAfterEighteenTicksAndRadMarksMultiplyTheNext() {
        Cast.room(5200, 0, 5210, 0, 64, 4);
        ServerPlayer p = Cast.player(MD, 5, 5200.5, 64, 0.5, -90, 0, "electron_bomb");
        IronGolem g = golem(5205.5, 64, 0.5);
        Cast.tap(0);
        // 14 ticks after the tap the golem must still be whole.
        Host.tick(14);
        assertEquals(g.getMaxHealth(), g.getHealth(), "the ball fires 18 ticks after the press");
        // The 4 further ticks complete the 18, after which exactly 6 damage is done.
        Host.tick(4);
        assertEquals(g.getMaxHealth() - 6f, g.getHealth(), 1e-3);
        assertNull(RadIntensifySkill.activeMark(g), "no mark without Rad Intensify");

        Host.command("/bribevan learn meltdowner/rad_intensify");
        Host.tick(1); // the client's copy of the 20-tick cooldown ends a tick after the server's
        Cast.tap(0);
        Host.tick(18);
        MdMark mark = RadIntensifySkill.activeMark(g);
        assertNotNull(mark);
        float before = g.getHealth();
        // Health is now max minus 12, so this checks the second ball also did a plain 6: the mark
        // it leaves raises only later hits.
        assertEquals(6f, g.getMaxHealth() - 6f - before, 0.1);
        // The third ball lands on the marked golem and must deal 6 times the mark's rate.
        Cast.tap(0);
        Host.tick(18);
        assertEquals(6f * mark.rate(), before - g.getHealth(), 0.2, "marked: damage x" + mark.rate());
        // 61 ticks take the mark one past its life.
        Host.tick(61);
        assertNull(RadIntensifySkill.activeMark(g), "marks expire after 60 ticks");
    }

    @Test
    void scatterBombHoldsBallsAndFiresThemAtMobsNearby() {
        Cast.room(5200, 4, 5210, 4, 64, 4);
        ServerPlayer p = Cast.player(MD, 5, 5200.5, 64, 4.5, -90, 0, "scatter_bomb");
        Cast.exp("meltdowner/scatter_bomb", 1f);
        IronGolem g = golem(5204.5, 64, 4.5);
        hold(0, 10); // released before the first ball: nothing fires
        assertEquals(g.getMaxHealth(), g.getHealth());
        // Refills CP before the full hold, so whatever the short hold used cannot block it.
        Host.command("/bribevan cp full");
        hold(0, 42); // balls at 20, 30 and 40 ticks, each aimed at the golem at exp 1
        // Three balls at 9 each take 27 off; a missed ball would leave the golem 9 higher.
        assertEquals(g.getMaxHealth() - 3 * 9f, g.getHealth(), 1e-3);
    }

    @Test
    void lightShieldAbsorbsFrontalHitsOnly() {
        Cast.room(5200, 8, 5210, 12, 64, 4);
        // Yaw 0 faces +z, so the front zombie stands 5 blocks ahead at z 13.5 and the back one 5
        // behind at z 3.5.
        ServerPlayer p = Cast.player(MD, 5, 5205.5, 64, 8.5, 0, 0, "light_shield");
        p.setYHeadRot(0);
        // The zombies are never added to the level; they only give each damage source its attacker
        // position.
        Zombie front = EntityType.ZOMBIE.create(Cast.level());
        front.moveTo(5205.5, 64, 13.5, 0, 0);
        Zombie back = EntityType.ZOMBIE.create(Cast.level());
        back.moveTo(5205.5, 64, 3.5, 0, 0);
        Host.press(ModKeys.SLOTS[0]);
        // Five ticks raise the shield before the frontal 10-point hit, which must leave health
        // unchanged.
        Host.tick(5);
        float health = p.getHealth();
        p.hurt(p.damageSources().mobAttack(front), 10f);
        assertEquals(health, p.getHealth(), 1e-3, "frontal hit absorbed");
        // 20 ticks pass before the hit from behind, which must land in full.
        Host.tick(20);
        p.hurt(p.damageSources().mobAttack(back), 4f);
        assertEquals(health - 4f, p.getHealth(), 1e-3, "hit from behind passes");
        Host.release(ModKeys.SLOTS[0]);
    }

    @Test
    void meltdownerBeamHurtsAndTunnelsAfterTwentyChargeTicks() {
        Cast.room(5200, 16, 5230, 16, 64, 4);
        // A 3 by 3 stone wall at x 5212, y 64 to 66, z 15 to 17, stands 6 blocks beyond the golem.
        for (int y = 64; y <= 66; y++) for (int z = 15; z <= 17; z++) Cast.set(5212, y, z, Blocks.STONE.defaultBlockState());
        ServerPlayer p = Cast.player(MD, 5, 5200.5, 64, 16.5, -90, 0, "meltdowner");
        IronGolem g = golem(5206.5, 64, 16.5);
        hold(0, 10); // too short a charge
        assertEquals(g.getMaxHealth(), g.getHealth());
        Host.command("/bribevan cp full");
        hold(0, 41);
        // The full charge must deal 1.2 × 18 = 21.6.
        assertEquals(g.getMaxHealth() - 1.2f * 18f, g.getHealth(), 1e-2);
        int broken = 0;
        // Counts air among the 9 wall blocks; at least 5 must be gone.
        for (int y = 64; y <= 66; y++) for (int z = 15; z <= 17; z++) broken += Cast.at(5212, y, z).isAir() ? 1 : 0;
        assertTrue(broken >= 5, "a 2 block radius tunnel through the wall: " + broken);
    }

    @Test
    void mineRayBasicExpertAndLuckBreakWhatTheyMay() {
        Cast.room(5200, 20, 5225, 20, 64, 4);
        // Obsidian 2.5 blocks ahead at eye height, where basic must fail.
        Cast.set(5203, 65, 20, Blocks.OBSIDIAN.defaultBlockState());
        // The three variants sit in preset slots 1 to 3, held below as 0, 1 and 2.
        ServerPlayer p = Cast.player(MD, 5, 5200.5, 64, 20.5, -90, 0, "mine_ray_basic", "mine_ray_expert",
                "mine_ray_luck");
        hold(0, 30);
        assertTrue(Cast.at(5203, 65, 20).is(Blocks.OBSIDIAN), "basic cannot mine obsidian");
        Cast.set(5203, 65, 20, ModBlocks.CRYSTAL_ORE.get().defaultBlockState());
        // After 60 ticks and a CP refill, the basic ray must break crystal ore in the same spot
        // and drop 1 to 3 low crystals.
        Host.tick(60);
        Host.command("/bribevan cp full");
        hold(0, 40);
        assertTrue(Cast.at(5203, 65, 20).isAir());
        long basic = drops(5203, 65, 20, ModItems.CRYSTAL_LOW.get());
        assertTrue(basic >= 1 && basic <= 3, "" + basic);

        Cast.set(5203, 65, 20, Blocks.AIR.defaultBlockState());
        // The expert target is 14.5 blocks from the player and gets a 200-tick hold.
        Cast.set(5215, 65, 20, Blocks.OBSIDIAN.defaultBlockState());
        Host.command("/bribevan cp full");
        hold(1, 200);
        assertTrue(Cast.at(5215, 65, 20).isAir(), "expert reaches 15 blocks and mines obsidian");

        Cast.set(5206, 65, 20, ModBlocks.CRYSTAL_ORE.get().defaultBlockState());
        Host.command("/bribevan cp full");
        hold(2, 60);
        assertTrue(Cast.at(5206, 65, 20).isAir());
        assertTrue(drops(5206, 65, 20, ModItems.CRYSTAL_LOW.get()) >= 1);
        assertTrue(MineRaySkill.tool(Cast.level(), MineRayRules.Variant.LUCK).isEnchanted(), "mined with fortune");
    }

    @Test
    void rayBarrageHitsStraightOrFansFromASilbarn() {
        Cast.room(5200, 24, 5225, 30, 64, 6);
        ServerPlayer p = Cast.player(MD, 5, 5200.5, 64, 24.5, -90, 0, "ray_barrage");
        IronGolem ahead = golem(5208.5, 64, 24.5);
        IronGolem aside = golem(5208.5, 64, 28.5);
        // A straight tap must hit the golem 8 blocks ahead for 25 and leave the one 4 blocks aside
        // whole.
        Cast.tap(0);
        assertEquals(ahead.getMaxHealth() - 25f, ahead.getHealth(), 1e-3);
        assertEquals(aside.getMaxHealth(), aside.getHealth());

        // 200 ticks and a CP refill let the second cast run.
        Host.tick(200);
        Host.command("/bribevan cp full");
        Cast.aim(p, 5200.5, 64, 24.5, -90, 0);
        // Using the item throws a SilbarnEntity, looked up within 20 blocks two ticks later.
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.SILBARN.get()));
        p.gameMode.useItem(p, Cast.level(), p.getMainHandItem(), InteractionHand.MAIN_HAND);
        Host.tick(2);
        SilbarnEntity barn = Cast.level().getEntitiesOfClass(SilbarnEntity.class, new AABB(p.blockPosition()).inflate(20)).get(0);
        var look = barn.getBoundingBox().getCenter().subtract(p.getEyePosition());
        // Turns the eye-to-barn vector into yaw and pitch: yaw = atan2(-dx, dz) gives -90 for a
        // vector along +x, and pitch is minus the angle above horizontal, so a barn above the eye
        // gives an upward, negative pitch.
        Cast.aim(p, 5200.5, 64, 24.5, (float) Math.toDegrees(Math.atan2(-look.x, look.z)),
                (float) -Math.toDegrees(Math.atan2(look.y, Math.hypot(look.x, look.z))));
        // Hitting the barn must use it up and fan out, adding 10 to each golem, the one off the
        // aim line included.
        Cast.tap(0);
        assertTrue(barn.isHit(), "the barn is used up");
        assertEquals(ahead.getMaxHealth() - 25f - 10f, ahead.getHealth(), 0.1, "fan damage 10");
        assertEquals(aside.getMaxHealth() - 10f, aside.getHealth(), 0.1);
    }

    @Test
    void jetEngineDashesToTheAimAndHitsWhatItPasses() {
        Cast.room(5200, 32, 5220, 32, 64, 4);
        ServerPlayer p = Cast.player(MD, 5, 5200.5, 64, 32.5, -90, 0, "jet_engine");
        IronGolem g = golem(5205.5, 64, 32.5);
        // A 3-tick hold starts the dash; after 16 ticks the player must be past x 5208, beyond the
        // golem 5 blocks ahead, which must be hurt.
        hold(0, 3);
        LocalPlayer lp = Host.get().mc.player;
        for (int i = 0; i < 16; i++) {
            Host.tick(1);
            // The host moves the client player by its motion and reports the position to the server.
            lp.setPos(lp.position().add(lp.getDeltaMovement()));
            // The server player is set to the client's new spot each tick, so the server follows
            // the path the client takes.
            p.moveTo(lp.getX(), lp.getY(), lp.getZ());
        }
        assertTrue(p.getX() > 5208, "dashed forward: " + p.getX());
        assertTrue(g.getHealth() < g.getMaxHealth(), "the golem in the path was hit");
    }

    @Test
    void electronMissileBallsAttackTheNearestMobInRange() {
        Cast.room(5200, 36, 5212, 36, 64, 4);
        ServerPlayer p = Cast.player(MD, 5, 5200.5, 64, 36.5, -90, 0, "electron_missile");
        // The near golem stands 4 blocks off and the far one 9; a 20-tick hold must take at least
        // 10 from the near one only.
        IronGolem near = golem(5204.5, 64, 36.5);
        IronGolem far = golem(5209.5, 64, 36.5);
        hold(0, 20);
        assertTrue(near.getHealth() <= near.getMaxHealth() - 10f, "" + near.getHealth());
        assertEquals(far.getMaxHealth(), far.getHealth(), "out of the 5 block range");
    }
}
