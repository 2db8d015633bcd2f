/*
 * Builds the fixtures the skill tests share: a newly set-up player, stone floors and block fills,
 * spawned mobs, and slot-key taps. player() works through Host's chat commands, and their order
 * matters. Category and level come first. Then each skill is learned, given exp and bound to a
 * preset slot. Only after that is the ability switched on and CP refilled. tap() presses the keys
 * player() bound, using zero-based slot indices for the one-based preset slots.
 */
package com.bribevan.skills.tp;

import com.bribevan.Host;
import com.bribevan.client.ModKeys;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;

/** A fresh player of a category with one skill in preset slot 1 (or the given slots), ability on, CP full. */
final class Rig {

    private Rig() {
    }

    /**
     * Skill i goes to preset slot i + 1, which tap reaches as slot index i. The client player is
     * moved as well, so both sides start from the same pose before the single tick.
     */
    static ServerPlayer player(String category, double x, double y, double z, float yaw, float pitch,
            float exp, String... skills) {
        ServerPlayer p = Host.freshPlayer();
        Host.command("/bribevan category bribevan:" + category);
        Host.command("/bribevan level 5");
        for (int i = 0; i < skills.length; i++) {
            learn(category + "/" + skills[i], exp);
            Host.command("/bribevan preset 1 " + (i + 1) + " bribevan:" + category + "/" + skills[i]);
        }
        Host.command("/bribevan activate true");
        Host.command("/bribevan cp full");
        p.moveTo(x, y, z, yaw, pitch);
        p.setYHeadRot(yaw);
        Host.get().mc.player.moveTo(x, y, z, yaw, pitch);
        Host.tick(1);
        return p;
    }

    static void learn(String skill, float exp) {
        Host.command("/bribevan learn bribevan:" + skill);
        Host.command("/bribevan exp bribevan:" + skill + " " + exp);
    }

    /** A stone floor of radius r at y-1 around (x, z). */
    static void floor(int x, int y, int z, int r) {
        ServerLevel level = Host.get().level;
        // Covers a (2r + 1)-square, so r = 9 lays 19 × 19 stone blocks one row under the given y.
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                level.setBlockAndUpdate(new BlockPos(x + dx, y - 1, z + dz), Blocks.STONE.defaultBlockState());
            }
        }
    }

    static void fill(int x0, int y0, int z0, int x1, int y1, int z1, net.minecraft.world.level.block.Block block) {
        for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(x0, y0, z0), new BlockPos(x1, y1, z1))) {
            // Both corners are inclusive. immutable() copies the position, since betweenClosed
            // hands out one reused mutable position.
            Host.get().level.setBlockAndUpdate(pos.immutable(), block.defaultBlockState());
        }
    }

    static <T extends Mob> T mob(EntityType<T> type, double x, double y, double z) {
        T mob = type.create(Host.get().level);
        mob.moveTo(x, y, z, 0, 0);
        Host.get().level.addFreshEntity(mob);
        return mob;
    }

    /** Taps slot key i: down for `hold` ticks, then up. */
    static void tap(int slot, int hold) {
        Host.press(ModKeys.SLOTS[slot]);
        // A hold of 0 or 1 releases with no tick in between; a hold of n puts n - 1 ticks between
        // press and release.
        if (hold > 1) Host.tick(hold - 1);
        Host.release(ModKeys.SLOTS[slot]);
    }
}
