/*
 * Prepares the server and client player that each skill test casts with, and reads or changes
 * blocks in the test host's level. player() must come first: it makes a fresh player and runs
 * commands in a fixed order (category, level, learn and bind each skill, activate, full CP). It
 * then places the player and ticks once. The other helpers aim, tap slot keys, set skill exp and
 * build block fixtures.
 */
package com.bribevan.skills.em;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.bribevan.Host;
import com.bribevan.ability.data.CPData;
import com.bribevan.client.ModKeys;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** A fresh player of a category with skills in preset 1 and the ability on, placed and aimed. */
final class Cast {
    private Cast() {
    }

    /**
     * Skill i is learned, then bound to preset 1 slot i+1, so skills "a", "b", "c" land in slots
     * 1, 2 and 3 and are tapped as 0, 1 and 2. The one tick lets activation reach the client,
     * whose CPData the final check reads.
     */
    static ServerPlayer player(String category, int level, double x, double y, double z, float yaw, float pitch,
            String... skills) {
        ServerPlayer p = Host.freshPlayer();
        Host.command("/bribevan category " + category);
        Host.command("/bribevan level " + level);
        for (int i = 0; i < skills.length; i++) {
            Host.command("/bribevan learn " + category + "/" + skills[i]);
            Host.command("/bribevan preset 1 " + (i + 1) + " " + category + "/" + skills[i]);
        }
        Host.command("/bribevan activate true");
        Host.command("/bribevan cp full");
        aim(p, x, y, z, yaw, pitch);
        Host.tick(1);
        assertEquals(true, CPData.get(Host.get().mc.player).isActivated());
        return p;
    }

    /**
     * Moves the server player and the client player to the same pose, so both copies agree on
     * where the player stands and looks.
     */
    static void aim(ServerPlayer p, double x, double y, double z, float yaw, float pitch) {
        p.moveTo(x, y, z, yaw, pitch);
        Host.get().mc.player.moveTo(x, y, z, yaw, pitch);
    }

    static void exp(String skill, float exp) {
        Host.command("/bribevan exp " + skill + " " + exp);
    }

    /** Presses slot key i (0-based) for a tick and releases it. */
    static void tap(int slot) {
        Host.press(ModKeys.SLOTS[slot]);
        Host.release(ModKeys.SLOTS[slot]);
    }

    static ServerLevel level() {
        return Host.get().level;
    }

    /** A floor of stone at y-1 and air from y to y+height over the box. */
    static void room(int x0, int z0, int x1, int z1, int y, int height) {
        ServerLevel l = level();
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                l.setBlockAndUpdate(new BlockPos(x, y - 1, z), Blocks.STONE.defaultBlockState());
                for (int h = 0; h < height; h++) {
                    l.setBlockAndUpdate(new BlockPos(x, y + h, z), Blocks.AIR.defaultBlockState());
                }
            }
        }
    }

    static void set(int x, int y, int z, BlockState state) {
        level().setBlockAndUpdate(new BlockPos(x, y, z), state);
    }

    static BlockState at(int x, int y, int z) {
        return level().getBlockState(new BlockPos(x, y, z));
    }
}
