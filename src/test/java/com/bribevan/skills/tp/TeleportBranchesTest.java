/*
 * Exercises the teleporter and vector rules along their branches. Full Mark, Shift and Penetrate
 * Teleport runs go through Rig on the shared server, alongside direct calls to the pure rule
 * classes for penetration walks, critical rolls and projectile classification. The world tests
 * work in their own x band near 3000. They put back the blocks and the game rule they change, so
 * later runs start from the same ground.
 */
package com.bribevan.skills.tp;

import static org.junit.jupiter.api.Assertions.*;

import com.bribevan.Host;
import com.bribevan.ability.common.SafeTeleport;
import com.bribevan.ability.data.AbilityData;
import com.bribevan.ability.data.CPData;
import com.bribevan.ability.data.CooldownData;
import com.bribevan.ability.teleporter.PenetrateRules;
import com.bribevan.ability.teleporter.SpaceCriticals;
import com.bribevan.ability.teleporter.Teleporter;
import com.bribevan.ability.vecmanip.VecTargetsRules;
import com.bribevan.client.ModKeys;

import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.Test;

/** The branches Mark, Shift and Penetrate Teleport rest on, and the crit and vector target rules. */
class TeleportBranchesTest {

    /**
     * At yaw 0 the player faces +z with Mark Teleport at exp 0; the pitch chooses a level or a
     * downward aim.
     */
    private static ServerPlayer mark(double z0, float pitch) {
        return Rig.player("teleporter", 3000.5, 64, z0, 0, pitch, 0f, "mark_teleport");
    }

    @Test
    void markTeleportIsCutByCpRefusesHazardsFollowsTheWheelAndTheFloor() {
        Rig.floor(3000, 64, 8, 9);
        // 48 CP buys 4 blocks at 12 a block, whatever the hold.
        ServerPlayer p = mark(0.5, 0);
        // Leaves exactly 48 CP. At 12 a block that buys 4 blocks, taking the player from z 0.5 to
        // 4.5 and spending nearly all of it.
        CPData.get(p).consume(p, 0, CPData.get(p).getCP() - 48f);
        Host.tick(1);
        Rig.tap(0, 6);
        assertEquals(4.5, p.getZ(), 0.01);
        assertTrue(CPData.get(p).getCP() >= 0f && CPData.get(p).getCP() < 0.5f);

        // The wheel shortens the reach: 10 grown, two notches back.
        p = mark(0.5, 0);
        // Holds the key three ticks, then posts two downward scroll events while it is still held,
        // so the reach of 10 drops to 8 and the landing is z 8.5.
        Host.press(ModKeys.SLOTS[0]);
        Host.tick(3);
        NeoForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(0, -1));
        NeoForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(0, -1));
        Host.release(ModKeys.SLOTS[0]);
        assertEquals(8.5, p.getZ(), 1e-6);

        // Looking down lands on the floor ahead, short of the level reach.
        p = mark(0.5, 20);
        Rig.tap(0, 2);
        assertEquals(64, p.getY(), 1e-6);
        assertTrue(p.getZ() > 3.5 && p.getZ() < 6.5, "z " + p.getZ());

        // Lava or stone where the feet would go: refused, nothing spent.
        for (var block : List.of(Blocks.LAVA, Blocks.STONE)) {
            Rig.fill(2995, 64, 3, 3005, 64, 12, block);
            p = mark(0.5, 0);
            Rig.tap(0, 2);
            assertEquals(0.5, p.getZ(), 1e-6);
            assertEquals(0f, CPData.get(p).getOverload());
            assertEquals(0f, AbilityData.get(p).getSkillExp(Teleporter.skillId("mark_teleport")));
        }
        // Clears the layer again so the floor is left open for other runs.
        Rig.fill(2995, 64, 3, 3005, 64, 12, Blocks.AIR);
        assertTrue(SafeTeleport.isHazard(Blocks.LAVA.defaultBlockState()));
    }

    /**
     * Collects dropped dirt items in a box around the Shift Teleport area, from below the floor up
     * past the top of the range.
     */
    private static List<ItemEntity> dirt() {
        return Host.get().level.getEntitiesOfClass(ItemEntity.class, new AABB(3015, 60, -5, 3026, 100, 12),
                e -> e.getItem().is(Items.DIRT));
    }

    @Test
    void shiftTeleportDropsTheBlockWhereItMayNotBuildAndFloatsItUpward() {
        Rig.floor(3020, 64, 4, 6);
        // A stone wall at z 8 stops the sent block at (3020, 65, 7), the cell just in front of it.
        Rig.fill(3018, 64, 8, 3023, 67, 8, Blocks.STONE);
        BlockPos dest = new BlockPos(3020, 65, 7);
        GameRules.BooleanValue griefing = Host.get().level.getGameRules().getRule(GameRules.RULE_MOBGRIEFING);
        // Mode 0 turns mob griefing off, and mode 1 puts the player in adventure mode. In both
        // modes the block must not be placed. Instead one dirt item drops and the hand loses one.
        // The cooldown of about 100 still starts, while no exp is earned.
        for (int mode = 0; mode < 2; mode++) {
            ServerPlayer p = Rig.player("teleporter", 3020.5, 64, 1.5, 0, 0, 0f, "shift_tp");
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIRT, 3));
            if (mode == 0) griefing.set(false, Host.get().server);
            else p.setGameMode(GameType.ADVENTURE);
            // The finally block turns mob griefing back on even if the tap throws, so the next
            // mode and later tests build normally.
            try {
                Rig.tap(0, 2);
            } finally {
                griefing.set(true, Host.get().server);
            }
            assertTrue(Host.get().level.getBlockState(dest).isAir());
            assertEquals(2, p.getMainHandItem().getCount());
            List<ItemEntity> drops = dirt();
            assertEquals(1, drops.size());
            // Discards the drop so the next mode's count starts from zero again.
            drops.forEach(ItemEntity::discard);
            assertEquals(100, CooldownData.get(p).getRemaining(Teleporter.SHIFT_TP_ID, 0), 2);
            assertEquals(0f, AbilityData.get(p).getSkillExp(Teleporter.SHIFT_TP_ID));
        }
        // Straight up into the open, in creative: the block floats at the end of the range, the stack stays.
        ServerPlayer p = Rig.player("teleporter", 3020.5, 64, 1.5, 0, -90, 0f, "shift_tp");
        p.setGameMode(GameType.CREATIVE);
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIRT, 3));
        Rig.tap(0, 2);
        BlockPos top = new BlockPos(3020, 90, 1);
        assertTrue(Host.get().level.getBlockState(top).is(Blocks.DIRT));
        assertEquals(3, p.getMainHandItem().getCount());
        assertTrue(dirt().isEmpty());
        // Removes the floating block so the column is empty again.
        Host.get().level.setBlockAndUpdate(top, Blocks.AIR.defaultBlockState());
    }

    @Test
    void penetrateTeleportRefusesToEndInsideRock() {
        // A stone floor at y 63 and solid stone from z 3 to 14 at heights 64 to 66 leave no free
        // space past the wall. The skill refuses: no move, no overload and no cooldown.
        Rig.fill(3040, 63, -2, 3046, 63, 14, Blocks.STONE);
        Rig.fill(3040, 64, 3, 3046, 66, 14, Blocks.STONE);
        ServerPlayer p = Rig.player("teleporter", 3043.5, 64, 1.5, 0, 0, 0f, "penetrate_teleport");
        Rig.tap(0, 2);
        assertEquals(1.5, p.getZ(), 1e-6);
        assertEquals(0f, CPData.get(p).getOverload());
        assertFalse(CooldownData.get(p).isInCooldown(Teleporter.PENETRATE_TELEPORT_ID));
        Rig.fill(3040, 64, 3, 3046, 66, 14, Blocks.AIR);
        // The walk keeps at most five free slots past a wall's exit.
        PenetrateRules.Dest d = PenetrateRules.findDestination(0, 0, 0, 0, 0, 1, 30,
                (x, y, z) -> z < 2 || z > 3);
        assertEquals(PenetrateRules.Stage.AFTER, d.stage());
        assertEquals(0.8 * 10, d.distance(), 1e-9);
    }

    @Test
    void criticalsAreRolledWeakestFirstOnlyForLearnedPassives() {
        // With both passive exps at -1 (not learned), the roll gives NONE even when every draw is
        // 0.
        assertEquals(SpaceCriticals.NONE, SpaceCriticals.roll(() -> 0.0, -1f, -1f));
        // The iterator holds only three draws, so a roll that asked for a fourth would throw
        // NoSuchElementException; these cases also bound how many draws one roll takes.
        Iterator<Double> draws = List.of(0.5, 0.05, 0.0).iterator();
        // Dim folding alone: tier 0 at 10%, tier 1 and 2 never.
        assertEquals(SpaceCriticals.NONE, SpaceCriticals.roll(draws::next, 0f, -1f));
        // A single repeated draw of 0.27 with both passives at exp 0 gives tier 0.
        assertEquals(0, SpaceCriticals.roll(() -> 0.27, 0f, 0f));
        draws = List.of(0.9, 0.14, 0.0).iterator();
        // With both passives at exp 1, draws 0.9, 0.14, 0.0 give tier 1, and 0.9, 0.9, 0.02 give
        // tier 2. rate maps tier 2 to 2.6 and NONE to 1.
        assertEquals(1, SpaceCriticals.roll(draws::next, 1f, 1f));
        draws = List.of(0.9, 0.9, 0.02).iterator();
        assertEquals(2, SpaceCriticals.roll(draws::next, 1f, 1f));
        assertEquals(2.6f, SpaceCriticals.rate(2));
        assertEquals(1f, SpaceCriticals.rate(SpaceCriticals.NONE));
    }

    @Test
    void vectorTargetsAreOnlyMovingForeignUnmarkedProjectiles() {
        // Each case has seven facts. The base case has the first four flags false, speed 1 and the
        // sixth flag true, which gives AFFECTED; each later case changes one or more of these
        // facts.
        VecTargetsRules.Facts flying = new VecTargetsRules.Facts(false, false, false, false, 1, true, false);
        assertEquals(VecTargetsRules.Verdict.AFFECTED, VecTargetsRules.classify(flying));
        // Turning the first four flags on together still gives LIVING, and turning only the third
        // and fourth on gives OWN. So the checks run in that order and the earliest true flag
        // decides.
        assertEquals(VecTargetsRules.Verdict.LIVING,
                VecTargetsRules.classify(new VecTargetsRules.Facts(true, true, true, true, 1, true, false)));
        assertEquals(VecTargetsRules.Verdict.OWN,
                VecTargetsRules.classify(new VecTargetsRules.Facts(false, false, true, true, 1, true, false)));
        assertEquals(VecTargetsRules.Verdict.MARKED,
                VecTargetsRules.classify(new VecTargetsRules.Facts(false, false, false, true, 1, true, false)));
        // A speed of 0.001 counts as STILL. With the sixth flag false the verdict is
        // NOT_PROJECTILE, unless the seventh flag is true, which brings back AFFECTED.
        assertEquals(VecTargetsRules.Verdict.STILL,
                VecTargetsRules.classify(new VecTargetsRules.Facts(false, false, false, false, 0.001, true, false)));
        assertEquals(VecTargetsRules.Verdict.NOT_PROJECTILE,
                VecTargetsRules.classify(new VecTargetsRules.Facts(false, false, false, false, 1, false, false)));
        assertEquals(VecTargetsRules.Verdict.AFFECTED,
                VecTargetsRules.classify(new VecTargetsRules.Facts(false, false, false, false, 1, false, true)));
        // A NaN difficulty falls back to 1, and 50 is capped at 10.
        assertEquals(1f, VecTargetsRules.clampDifficulty(Float.NaN));
        assertEquals(10f, VecTargetsRules.clampDifficulty(50f));
    }
}
