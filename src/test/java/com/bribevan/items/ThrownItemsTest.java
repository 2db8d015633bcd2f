/*
 * Tests the coin, the silbarn, the mag hook and the magnetic block by working a survival player
 * through the host's item-use path and slot keys, then checking entity state, mob health and what
 * is in the hand after simulated ticks. The static helpers supply the shared setup. The player
 * helper lays a stone floor and stands the player facing +Z, the use helpers go through the server
 * game mode, the zombie helper places a target on the floor, and the dropped helper totals dropped
 * stacks. Each test starts at its own x column. Each ability test sets its category, level,
 * skills, preset, activation and CP with /bribevan commands before pressing the first slot key.
 */
package com.bribevan.items;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bribevan.Host;
import com.bribevan.client.ModKeys;
import com.bribevan.entity.CoinEntity;
import com.bribevan.entity.MagHookEntity;
import com.bribevan.entity.MagneticBlockEntity;
import com.bribevan.entity.SilbarnEntity;
import com.bribevan.registry.ModEntities;
import com.bribevan.registry.ModItems;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.List;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import org.junit.jupiter.api.Test;

/** I1 coin, I2 silbarn, I3 mag hook: thrown through the host's item-use path. */
class ThrownItemsTest {

    /**
     * Lays stone at y 63 over x-3..x+3 and z -3..12, a 7-by-16 floor that covers the whole path of
     * anything thrown along +Z in these tests. Flag 3 on setBlock both updates neighbours and
     * sends the change to clients.
     */
    static ServerPlayer player(int x, GameType mode) {
        ServerPlayer p = Host.freshPlayer();
        ServerLevel level = p.serverLevel();
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 12; dz++) {
                level.setBlock(new BlockPos(x + dx, 63, dz), Blocks.STONE.defaultBlockState(), 3);
            }
        }
        // The player is placed at the block centre with yaw 0, which faces +Z, and pitch 0, which
        // looks level. Head yaw is set too so the head and body point the same way.
        p.setGameMode(mode);
        p.moveTo(x + 0.5, 64, 0.5, 0, 0);
        p.setYHeadRot(0);
        return p;
    }

    /**
     * Replaces whatever is in the main hand with a new stack of the given count, so later
     * hand-count asserts start from that count. The one-argument overload reuses the stack already
     * held.
     */
    static InteractionResult use(ServerPlayer p, Item item, int count) {
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item, count));
        return use(p);
    }

    /**
     * Goes through the server game mode's useItem, the same entry a right-click takes, so
     * game-mode rules apply to the result.
     */
    static InteractionResult use(ServerPlayer p) {
        return p.gameMode.useItem(p, p.level(), p.getMainHandItem(), InteractionHand.MAIN_HAND);
    }

    /**
     * Stands the zombie on the stone floor at y 64 and returns it so a test can compare its health
     * before and after.
     */
    static Zombie zombie(ServerPlayer p, double x, double z) {
        Zombie z0 = EntityType.ZOMBIE.create(p.level());
        z0.moveTo(x, 64, z, 0, 0);
        p.level().addFreshEntity(z0);
        return z0;
    }

    /**
     * Adds up the counts of live dropped stacks of one item within 20 blocks of the player, so two
     * drops of one each give 2. It returns 0 when there are none.
     */
    static int dropped(ServerPlayer p, Item item) {
        return p.level().getEntitiesOfClass(ItemEntity.class, p.getBoundingBox().inflate(20),
                e -> e.isAlive() && e.getItem().is(item)).stream().mapToInt(e -> e.getItem().getCount()).sum();
    }

    @Test
    void coinFlightOpensTheRailgunWindow() {
        ServerPlayer p = player(3000, GameType.SURVIVAL);
        Host.command("/bribevan category electromaster");
        Host.command("/bribevan level 5");
        Host.command("/bribevan learn bribevan:electromaster/all");
        Host.command("/bribevan preset 1 1 bribevan:electromaster/railgun");
        Host.command("/bribevan activate true");
        Host.command("/bribevan cp full");
        // The target stands on the player's straight line, six blocks ahead at z 6.5.
        Zombie target = zombie(p, 3000.5, 6.5);
        float health = target.getHealth();

        // Starts with 3 coins. One is thrown, leaving 2, and findActive must now return it.
        assertTrue(use(p, ModItems.COIN.get(), 3).consumesAction());
        CoinEntity coin = CoinEntity.findActive(p);
        assertNotNull(coin);
        assertEquals(2, p.getMainHandItem().getCount());
        // one coin in the air at a time
        assertFalse(use(p).consumesAction());
        assertEquals(2, p.getMainHandItem().getCount());

        // a press before the window spends the attempt without firing; the coin comes back after its flight
        Host.tick(3);
        Host.press(ModKeys.SLOTS[0]);
        Host.release(ModKeys.SLOTS[0]);
        assertTrue(coin.isAttemptSpent());
        assertEquals(health, target.getHealth());
        // After 40 more ticks the unspent coin has ended its flight and is given back, which
        // brings the hand from 2 up to 3.
        Host.tick(40);
        assertTrue(coin.isRemoved());
        assertEquals(3, p.getMainHandItem().getCount());

        // The second throw takes the hand from 3 to 2. Twenty-six ticks later the coin must report
        // being in its window, and the failure message shows its age.
        use(p);
        CoinEntity second = CoinEntity.findActive(p);
        Host.tick(26);
        assertTrue(second.isInQteWindow(4), "age " + second.getAge());
        Host.press(ModKeys.SLOTS[0]);
        Host.release(ModKeys.SLOTS[0]);
        assertTrue(second.isRemoved());
        assertTrue(target.getHealth() < health, "railgun hit the zombie");
        Host.tick(20);
        // This coin was used to fire, so after its removal the hand stays at 2 and is not raised
        // back to 3.
        assertEquals(2, p.getMainHandItem().getCount(), "a spent coin is not refunded");
    }
    @Test
    void silbarnSplitsRayBarrageOverTheFan() {
        ServerPlayer p = player(3010, GameType.SURVIVAL);
        Host.command("/bribevan category meltdowner");
        Host.command("/bribevan level 5");
        Host.command("/bribevan learn bribevan:meltdowner/all");
        Host.command("/bribevan preset 1 1 bribevan:meltdowner/ray_barrage");
        Host.command("/bribevan activate true");
        Host.command("/bribevan cp full");
        // off the straight line of sight: only the fan behind a silbarn reaches it
        Zombie side = zombie(p, 3012.5, 9.5);
        float health = side.getHealth();

        assertTrue(use(p, ModItems.SILBARN.get(), 3).consumesAction());
        assertEquals(2, p.getMainHandItem().getCount());
        // Ten ticks after the throw there must be exactly one silbarn within 8 blocks. It has to
        // be past z 3 with its box centred within 0.01 of the player's eye height.
        Host.tick(10);
        List<SilbarnEntity> barns = p.level().getEntitiesOfClass(SilbarnEntity.class, new AABB(p.blockPosition()).inflate(8));
        assertEquals(1, barns.size());
        SilbarnEntity barn = barns.get(0);
        assertTrue(barn.getZ() > 3 && Math.abs(barn.getY() + barn.getBbHeight() / 2 - p.getEyeY()) < 0.01, "hovers ahead");
        assertEquals(barn, SilbarnEntity.findLookedAt(p, 20));

        // The slot press fires ray barrage at the silbarn the player looks at, which marks it hit
        // and fans the rays out to reach the side zombie.
        Host.press(ModKeys.SLOTS[0]);
        Host.release(ModKeys.SLOTS[0]);
        assertTrue(barn.isHit());
        assertTrue(side.getHealth() < health, "the fan hurt the zombie beside the line");
        // a used barn is no target any more and breaks ten ticks later
        assertNull(SilbarnEntity.findLookedAt(p, 20));
        Host.tick(10);
        assertTrue(barn.isRemoved());
    }

    @Test
    void magHookSticksDropsAndAnchorsMagMovement() {
        ServerPlayer p = player(3020, GameType.SURVIVAL);
        // An iron block straight ahead at z 7 and eye level is the wall the hook is thrown at.
        BlockPos wall = new BlockPos(3020, 65, 7);
        p.level().setBlock(wall, Blocks.IRON_BLOCK.defaultBlockState(), 3);
        // Three hooks go into the hand and one is thrown, leaving 2. The only hook within 4 blocks
        // right after the throw is that one.
        assertTrue(use(p, ModItems.MAG_HOOK.get(), 3).consumesAction());
        assertEquals(2, p.getMainHandItem().getCount());
        MagHookEntity hook = p.level().getEntitiesOfClass(MagHookEntity.class, p.getBoundingBox().inflate(4)).get(0);
        Host.tick(6);
        assertTrue(hook.isStuck());
        assertEquals(wall, hook.getHookPos());
        // The hook flies along +Z, so it strikes the wall's north face.
        assertEquals(Direction.NORTH, hook.getStuckSide());
        Host.tick(40);
        assertTrue(hook.isAlive(), "a stuck hook stays");
        // Mag Movement takes the stuck hook as its anchor
        Host.command("/bribevan category electromaster");
        Host.command("/bribevan level 5");
        // Works out the pitch that aims the eye at the hook's centre. atan2(dy, dz) is the angle
        // above horizontal, and Minecraft pitch is positive looking down, hence the minus. For
        // example dy 0.5 and dz 6 give about 4.76°, which becomes pitch -4.76, a slight upward
        // look.
        double dz = hook.getBoundingBox().getCenter().z - p.getEyePosition().z;
        double dy = hook.getBoundingBox().getCenter().y - p.getEyePosition().y;
        p.setXRot((float) -Math.toDegrees(Math.atan2(dy, dz)));
        assertEquals(hook, com.bribevan.ability.electromaster.MagMovementSkill.findTarget(p, 0).entity());
        // a player's hit takes it down as an item
        p.attack(hook);
        assertTrue(hook.isRemoved());
        assertEquals(1, dropped(p, ModItems.MAG_HOOK.get()));

        // a second hook drops when its block goes
        p.setXRot(0);
        use(p);
        MagHookEntity second = p.level().getEntitiesOfClass(MagHookEntity.class, p.getBoundingBox().inflate(4)).get(0);
        Host.tick(6);
        // Breaking the wall through the game mode takes away the block the second hook is stuck
        // in. One tick later the hook is removed and dropped, so the dropped hook total reaches 2.
        p.gameMode.destroyBlock(wall);
        Host.tick(1);
        assertTrue(second.isRemoved());
        assertEquals(2, dropped(p, ModItems.MAG_HOOK.get()));

        // in flight it hurts the first mob on its way by 4 and drops
        Zombie z = zombie(p, 3020.5, 5.5);
        float health = z.getHealth();
        use(p);
        Host.tick(4);
        assertEquals(health - 4, z.getHealth(), 1e-4);
        assertEquals(3, dropped(p, ModItems.MAG_HOOK.get()));
    }
    @Test
    void magneticBlockIsHeldThenThrown() {
        ServerPlayer p = player(3030, GameType.SURVIVAL);
        Host.command("/bribevan category electromaster");
        Host.command("/bribevan level 5");
        Host.command("/bribevan learn bribevan:electromaster/all");
        Host.command("/bribevan preset 1 1 bribevan:electromaster/mag_manip");
        Host.command("/bribevan activate true");
        Host.command("/bribevan cp full");
        AABB around = new AABB(p.blockPosition()).inflate(12);
        // a stone wall is not magnetic: nothing is grabbed
        BlockPos at = new BlockPos(3030, 65, 3);
        p.level().setBlock(at, Blocks.STONE.defaultBlockState(), 3);
        Host.press(ModKeys.SLOTS[0]);
        Host.release(ModKeys.SLOTS[0]);
        assertTrue(p.level().getEntitiesOfClass(MagneticBlockEntity.class, around).isEmpty());
        assertTrue(p.level().getBlockState(at).is(Blocks.STONE));

        // The same spot becomes iron, with a zombie further along the line at z 5.5. Holding the
        // key for 5 ticks lifts the block out of the world into a held entity owned by the player.
        p.level().setBlock(at, Blocks.IRON_BLOCK.defaultBlockState(), 3);
        Zombie z = zombie(p, 3030.5, 5.5);
        float health = z.getHealth();
        Host.press(ModKeys.SLOTS[0]);
        Host.tick(5);
        assertTrue(p.level().getBlockState(at).isAir(), "the block left the world");
        MagneticBlockEntity held = p.level().getEntitiesOfClass(MagneticBlockEntity.class, around).get(0);
        assertTrue(held.isHeld());
        assertTrue(held.isOwnedBy(p));
        assertTrue(held.getBlockState().is(Blocks.IRON_BLOCK));
        // its renderer draws the block state it carries
        EntityRenderersEvent.RegisterRenderers renderers = new EntityRenderersEvent.RegisterRenderers();
        Host.get().modBus.post(renderers);
        @SuppressWarnings("unchecked")
        EntityRenderer<MagneticBlockEntity> renderer = ((EntityRendererProvider<MagneticBlockEntity>)
                renderers.entityRenderers.get(ModEntities.MAGNETIC_BLOCK.get())).create(new EntityRendererProvider.Context());
        // The host's block renderer keeps a list of the states it drew. The last entry after one
        // render call must be the state the entity carries.
        List<BlockState> drawn = Host.get().mc.getBlockRenderer().rendered;
        renderer.render(held, 0, 0, new PoseStack(), Host.get().mc.renderBuffers().bufferSource(), 0);
        assertEquals(held.getBlockState(), drawn.get(drawn.size() - 1));
        // Releasing the key switches the held block to thrown mode. Within 20 ticks it must hit
        // the zombie.
        Host.release(ModKeys.SLOTS[0]);
        assertEquals(MagneticBlockEntity.Mode.THROWN, held.getMode());
        Host.tick(20);
        assertTrue(z.getHealth() < health, "the thrown block hit the zombie");
        // it fell after the hit and was set down as a block again
        assertTrue(held.isRemoved());
        // Scans a box around the zombie, from 2 blocks to each side, 1 below to 2 above, and 3
        // behind to 2 in front, for an iron block. The OR keeps the result true once any position
        // matches.
        boolean placed = false;
        for (BlockPos b : BlockPos.betweenClosed(z.blockPosition().offset(-2, -1, -3), z.blockPosition().offset(2, 2, 2))) {
            placed |= p.level().getBlockState(b).is(Blocks.IRON_BLOCK);
        }
        assertTrue(placed);
    }
}
