/*
 * Game tests that check the magnetic hook's throw, sticking, dropping, pickup, damage, recipe and
 * targeting behaviour in a live server level. Most tests lay a stone floor, and where needed a
 * wall, inside the test area. They then create a fake server player whose outgoing packets are
 * discarded, give it hooks and throw one through the item's own use method. Results are checked at
 * once or after scheduled tick delays. The CLEANUP map is the shared state: player() registers a
 * teardown per helper, and release() runs it before every success, and through check() before
 * every failure.
 */
package com.bribevan.gametest;

import com.mojang.authlib.GameProfile;
import com.bribevan.ability.electromaster.MagMovementSkill;
import com.bribevan.ability.electromaster.MagneticTargets;
import com.bribevan.entity.MagHookEntity;
import com.bribevan.registry.ModEntities;
import com.bribevan.registry.ModItems;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** 磁吸钩实体的飞行 / 粘附 / 拾取 / 造成伤害 / 合成 / 磁轨道测试。 */
@GameTestHolder("bribevan")
@PrefixGameTestTemplate(false)
public class MagHookGameTests {

    /**
     * Template name used by every test; with the prefix annotation set to false, the name is
     * looked up as given rather than prefixed with the class name.
     */
    private static final String EMPTY = "empty";
    /** 钩子应粘住的墙方块。 */
    private static final BlockPos WALL = new BlockPos(4, 2, 7); // 被击中的是北侧面（NORTH）
    /** Removes the fake player of each running test and closes its channel, once the test ends. */
    private static final Map<GameTestHelper, Runnable> CLEANUP = new HashMap<>();

    /* ===== 工具 ===== */

    /** 静默监听器：丢弃所有发出的包，绝不触碰 channel。 */
    private static final class QuietListener extends ServerGamePacketListenerImpl {
        QuietListener(MinecraftServer server, Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
            super(server, connection, player, cookie);
        }

        /**
         * Both send overloads are overridden, so neither path hands packets to the connection.
         */
        @Override
        public void send(Packet<?> packet) {
        }

        @Override
        public void send(Packet<?> packet, PacketSendListener listener) {
        }
    }

    /** 真实服务端玩家：连接挂在裸 EmbeddedChannel 上，发出的包全被丢弃。 */
    private static ServerPlayer player(GameTestHelper helper, GameType mode) {
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();
        // A random UUID keeps each fake player distinct from those of other tests running in the
        // same level.
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.randomUUID(), "test-maghook-player"), false);
        ServerPlayer player = new ServerPlayer(server, level, cookie.gameProfile(), cookie.clientInformation());
        // The Connection needs a channel to be usable; the EmbeddedChannel provides one without
        // any network socket.
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        EmbeddedChannel channel = new EmbeddedChannel(connection); // 给它装上裸管道
        // The listener is assigned before the player joins the level, so anything sent while
        // joining goes through the silent listener.
        player.connection = new QuietListener(server, connection, player, cookie);
        level.addNewPlayer(player); // 加入世界
        // Teardown discards the player entity and closes the embedded channel; release() runs it.
        CLEANUP.put(helper, () -> {
            player.discard();
            channel.close();
        });
        // Relative (4.5, 1, 1.5) is the centre of block x=4, standing on the floor at y=0 and in
        // line with WALL; yaw 0 faces +Z.
        Vec3 pos = helper.absoluteVec(new Vec3(4.5, 1.0, 1.5)); // 空场北端中央，朝 +Z（南）
        player.moveTo(pos.x, pos.y, pos.z, 0.0F, 0.0F);
        player.setYHeadRot(0.0F);
        // The game mode decides whether throwing uses up an item, which the first two tests check.
        player.setGameMode(mode);
        return player;
    }

    /**
     * Lays a 9x9 stone floor at relative y=0 under the player, the villager and any dropped items.
     */
    private static void floor(GameTestHelper helper) {
        for (int x = 0; x < 9; x++) {
            for (int z = 0; z < 9; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
            }
        }
    }

    /**
     * Builds a wall three blocks wide (x 3..5) and four high (y 1..4) at z=7, across the hook's
     * path.
     */
    private static void wall(GameTestHelper helper) {
        for (int x = 3; x <= 5; x++) {
            for (int y = 1; y <= 4; y++) {
                helper.setBlock(new BlockPos(x, y, 7), Blocks.STONE);
            }
        }
    }

    /**
     * The player is released before fail() because fail throws and ends the test, so any later
     * release call would never run.
     */
    private static void check(GameTestHelper helper, boolean condition, String message) {
        if (!condition) {
            release(helper);
            helper.fail(message);
        }
    }

    /**
     * A second call, or a call for a helper that never created a player, finds no entry and does
     * nothing.
     */
    private static void release(GameTestHelper helper) {
        Runnable cleanup = CLEANUP.remove(helper);
        if (cleanup != null) cleanup.run();
    }

    /** 经正式物品使用入口扔出一根钩子，返回玩家附近的钩子实体（没扔出来则 null）。 */
    private static MagHookEntity throwHook(ServerPlayer player) {
        // Goes through Item.use as a right-click would, so stack consumption and launch velocity
        // come from the item code itself.
        player.getMainHandItem().getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        // Searched right after use, before any tick moves the hook, within 3 blocks of the
        // player's box; if several match, the first is returned.
        List<MagHookEntity> hooks = player.level().getEntitiesOfClass(MagHookEntity.class,
                player.getBoundingBox().inflate(3.0));
        return hooks.isEmpty() ? null : hooks.get(0);
    }

    /** 在周围大范围内找掉在地上的钩子物品。 */
    private static List<ItemEntity> droppedHooks(GameTestHelper helper) {
        // Box reaches 30 blocks each way from the test origin. It counts dropped ItemEntity
        // stacks, not items, so one entity holding two hooks counts as 1.
        AABB box = new AABB(helper.absolutePos(BlockPos.ZERO)).inflate(30.0);
        return helper.getLevel().getEntitiesOfClass(ItemEntity.class, box,
                e -> e.getItem().is(ModItems.MAG_HOOK.get()));
    }

    /* ===== 功能点 1：扔出去消耗 1 个 ===== */

    @GameTest(template = EMPTY)
    public static void throwingConsumesOneInSurvival(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = player(helper, GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.MAG_HOOK.get(), 3));

        // Survival stack of 3 should drop to 2 after one throw.
        MagHookEntity hook = throwHook(player);
        check(helper, hook != null, "hook entity should exist");
        check(helper, player.getMainHandItem().getCount() == 2, "should have 2 left");
        Vec3 v = hook.getDeltaMovement();
        // The speed magnitude must be 2 within 1e-6. With yaw 0 and pitch 0 the look vector is (0,
        // 0, 1), so nearly all of it should be on z.
        check(helper, Math.abs(v.length() - 2.0) < 1.0e-6, "launch speed should be 2, was " + v);
        check(helper, v.z > 1.9, "should fly along the look direction (south)");
        release(helper);
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void throwingDoesNotConsumeInCreative(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = player(helper, GameType.CREATIVE);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.MAG_HOOK.get(), 3));

        check(helper, throwHook(player) != null, "hook entity should exist");
        // In creative the stack of 3 must stay at 3 after the throw.
        check(helper, player.getMainHandItem().getCount() == 3, "creative must keep the stack");
        release(helper);
        helper.succeed();
    }

    /* ===== 功能点 2：粘在方块上永久停留 ===== */

    @GameTest(template = EMPTY, timeoutTicks = 100)
    public static void sticksToWallAndStays(GameTestHelper helper) {
        floor(helper);
        wall(helper);
        ServerPlayer player = player(helper, GameType.CREATIVE);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.MAG_HOOK.get()));

        MagHookEntity hook = throwHook(player);
        check(helper, hook != null, "hook entity should exist");

        // From z=1.5 to the wall face at z=7 is 5.5 blocks, about three ticks at speed 2, so 15
        // ticks leaves ample margin.
        helper.runAfterDelay(15L, () -> {
            // 十多 tick 后必已粘墙
            check(helper, hook.isStuck(), "hook should be stuck");
            check(helper, hook.getHookPos() != null && hook.getHookPos().equals(helper.absolutePos(WALL)),
                    "stuck in the wall block, was " + hook.getHookPos());
            check(helper, hook.getStuckSide() == Direction.NORTH,
                    "stuck on the north face, was " + hook.getStuckSide());
            check(helper, hook.getDeltaMovement().equals(Vec3.ZERO), "stuck hook does not move");
            // After sticking, the hook's bounding box is expected to be one block tall.
            check(helper, hook.getBbHeight() == 1.0F, "stuck box is 1x1");
        });
        // 很久之后：粘住之后不会消失也不会掉落
        helper.runAfterDelay(80L, () -> {
            // This runs 80 ticks after the throw, about 65 ticks after the hook stuck, to show it
            // neither expires nor drops.
            check(helper, !hook.isRemoved() && hook.isStuck(), "stuck hook never expires");
            check(helper, droppedHooks(helper).isEmpty(), "no item dropped while stuck");
            release(helper);
            helper.succeed();
        });
    }

    /* ===== 功能点 3：附着位方块被移除 → 自动掉落 ===== */

    @GameTest(template = EMPTY, timeoutTicks = 100)
    public static void removingTheBlockDropsTheItem(GameTestHelper helper) {
        floor(helper);
        wall(helper);
        ServerPlayer player = player(helper, GameType.CREATIVE);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.MAG_HOOK.get()));

        MagHookEntity hook = throwHook(player);
        helper.runAfterDelay(15L, () -> {
            check(helper, hook.isStuck(), "hook should be stuck");
            // WALL is relative, so this clears the very block the hook is stuck to.
            helper.setBlock(WALL, Blocks.AIR);
        });
        // 几 tick 后实体应已被移除并掉出物品
        helper.runAfterDelay(20L, () -> {
            // Checked five ticks after the block was cleared.
            check(helper, hook.isRemoved(), "hook should be gone after the block was removed");
            check(helper, droppedHooks(helper).size() == 1, "should have dropped as one item");
            release(helper);
            helper.succeed();
        });
    }

    /* ===== 功能点 4：玩家左键拾取 ===== */

    @GameTest(template = EMPTY, timeoutTicks = 100)
    public static void playerHitPicksItUp(GameTestHelper helper) {
        floor(helper);
        wall(helper);
        ServerPlayer player = player(helper, GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.MAG_HOOK.get()));

        MagHookEntity hook = throwHook(player);
        helper.runAfterDelay(15L, () -> {
            check(helper, hook.isStuck(), "hook should be stuck");
            // Being pickable is what lets a player's hit reach the stuck hook.
            check(helper, hook.isPickable(), "stuck hook is hittable");
            // skipAttackInteraction 返回 true 时，实体应已移除自身并掉落物品
            check(helper, hook.skipAttackInteraction(player), "the hit must not be a normal attack");
            check(helper, hook.isRemoved(), "hit hook should be gone");
            check(helper, droppedHooks(helper).size() == 1, "should have dropped as one item");
            release(helper);
            helper.succeed();
        });
    }

    /* ===== 功能点 5：飞行命中实体 4 点伤害 + 掉落 ===== */

    @GameTest(template = EMPTY, timeoutTicks = 100)
    public static void hittingAMobDeals4AndDrops(GameTestHelper helper) {
        floor(helper);
        // The villager stands at x=4, z=5, on the flight line before where the wall would be;
        // spawning with no free will keeps it from walking away.
        Villager target = helper.spawnWithNoFreeWill(EntityType.VILLAGER, new BlockPos(4, 1, 5));
        ServerPlayer player = player(helper, GameType.CREATIVE);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.MAG_HOOK.get()));

        // Health is read before the throw, so a drop from 20 to 16 gives the expected difference
        // of 4.
        float before = target.getHealth();
        MagHookEntity hook = throwHook(player);
        helper.runAfterDelay(15L, () -> {
            check(helper, Math.abs(before - target.getHealth() - 4.0F) < 1.0e-4,
                    "should deal exactly 4, health " + before + " -> " + target.getHealth());
            check(helper, hook.isRemoved(), "hook should be gone");
            check(helper, droppedHooks(helper).size() == 1, "should have dropped as one item");
            release(helper);
            helper.succeed();
        });
    }

    /* ===== 功能点 6：合成配方 ===== */

    @GameTest(template = EMPTY)
    public static void tagAndRecipe(GameTestHelper helper) {
        // The hook's entity type must carry the magnetic entities tag.
        check(helper, ModEntities.MAG_HOOK.get().is(MagneticTargets.MAGNETIC_ENTITIES),
                "mag_hook must be in magnetic_entities");

        ItemStack plate = new ItemStack(ModItems.REINFORCED_IRON_PLATE.get());
        ItemStack none = ItemStack.EMPTY;
        // A plus shape of five plates with empty corners; copies give each slot its own stack.
        CraftingInput input = CraftingInput.of(3, 3, List.of(
                none, plate, none,
                plate.copy(), plate.copy(), plate.copy(),
                none, plate.copy(), none));
        // If no crafting recipe matches the grid, the result falls back to EMPTY and the check
        // below fails.
        ItemStack out = helper.getLevel().getRecipeManager()
                .getRecipeFor(RecipeType.CRAFTING, input, helper.getLevel())
                .map(h -> h.value().assemble(input, helper.getLevel().registryAccess()))
                .orElse(ItemStack.EMPTY);
        check(helper, out.is(ModItems.MAG_HOOK.get()) && out.getCount() == 3,
                "cross of 5 plates gives 3 hooks, got " + out);
        helper.succeed();
    }

    /* ===== 功能点 7：磁轨道锁定粘住的钩子（服务端准心选中） ===== */

    @GameTest(template = EMPTY, timeoutTicks = 100)
    public static void magnetMovementTargetsTheStuckHook(GameTestHelper helper) {
        floor(helper);
        wall(helper);
        ServerPlayer player = player(helper, GameType.CREATIVE);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.MAG_HOOK.get()));

        MagHookEntity hook = throwHook(player);
        helper.runAfterDelay(15L, () -> {
            check(helper, hook.isStuck(), "hook should be stuck");
            // 把玩家的眼睛直指钩子中心
            Vec3 center = hook.getBoundingBox().getCenter();
            Vec3 eye = player.getEyePosition();
            Vec3 dir = center.subtract(eye);
            player.setYRot((float) Math.toDegrees(Math.atan2(-dir.x, dir.z)));
            player.setXRot((float) -Math.toDegrees(Math.atan2(dir.y, Math.sqrt(dir.x * dir.x + dir.z * dir.z))));
            player.setYHeadRot(player.getYRot());

            // findTarget works from the player's current view and returns null when it finds
            // nothing to lock on to.
            MagMovementSkill.Target target = MagMovementSkill.findTarget(player, 0.0F);
            check(helper, target != null, "Magnet Movement should accept the stuck hook as target");
            check(helper, target.entity() == hook, "target should be the hook entity, was " + target.entity());
            release(helper);
            helper.succeed();
        });
    }
}
