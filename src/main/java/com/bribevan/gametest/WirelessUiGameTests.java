/*
 * GameTests that call WirelessActions.handle directly with hand-built payloads and fake players,
 * then check the returned WirelessResult and the state left in WirelessData and the block
 * entities. Each wireless test places a matrix or node through the helpers, makes players placed
 * relative to the test structure with or without operator level, and sends a sequence of actions
 * where later steps depend on what earlier ones changed. The view and payload tests encode into a
 * Netty buffer and decode from the same buffer. The recipe tests build crafting grids, ask the
 * level's recipe manager for a match, and check the result item and count. Every test ends with
 * helper.succeed once all its checks have passed.
 */
package com.bribevan.gametest;

import com.mojang.authlib.GameProfile;
import com.bribevan.network.WirelessActionPayload;
import com.bribevan.registry.ModBlocks;
import com.bribevan.registry.ModItems;
import com.bribevan.wireless.MatrixBlockEntity;
import com.bribevan.wireless.MatrixMenu;
import com.bribevan.wireless.NodeBlockEntity;
import com.bribevan.wireless.NodeLinkMenu;
import com.bribevan.wireless.NodeMenu;
import com.bribevan.wireless.WirelessActions;
import com.bribevan.wireless.WirelessData;
import com.bribevan.wireless.WirelessLinking;
import com.bribevan.wireless.WirelessNetwork;
import com.bribevan.wireless.WirelessRegistry;
import com.bribevan.wireless.WirelessResult;
import com.bribevan.wireless.WirelessView;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * 无线系统的集成测试：{@link WirelessActions} 的权限与距离检查、名称/密码的长度校验、
 * 可链接目标的判定、打包 view 与动作载荷的编解码往返，以及相关配方。
 */
@GameTestHolder("bribevan")
@PrefixGameTestTemplate(false)
public class WirelessUiGameTests {

    /**
     * Template name shared by every test; with template prefixing turned off on the class, it is
     * used as given.
     */
    private static final String EMPTY = "empty";
    /** 33 个字符——刚好越过名称/密码 32 字上限。 */
    private static final String LONG = "x".repeat(33);

    /**
     * Does nothing when the condition holds and reports the message through helper.fail otherwise,
     * so each assertion below fits in one call.
     */
    private static void check(GameTestHelper helper, boolean ok, String message) {
        if (!ok) {
            helper.fail(message);
        }
    }

    /** 造一个站在测试相对位置上的玩家；{@code op} 控制是否拿到管理员权限。 */
    private static Player player(GameTestHelper helper, String name, boolean op, BlockPos rel) {
        // The player is built at BlockPos.ZERO and moved afterwards; the overrides keep spectator
        // and creative mode from affecting the checks, and the permission level is 4 for an
        // operator and 0 otherwise.
        Player player = new Player(helper.getLevel(), BlockPos.ZERO, 0f,
            new GameProfile(UUID.randomUUID(), name)) {
            @Override public boolean isSpectator() { return false; }
            @Override public boolean isCreative() { return false; }
            protected int getPermissionLevel() { return op ? 4 : 0; }
        };
        // Places the player at the bottom centre of the block, so for rel (4,1,1) the player
        // stands at that block's absolute x+0.5, y, z+0.5, which is what the distance checks
        // measure from.
        Vec3 at = Vec3.atBottomCenterOf(helper.absolutePos(rel));
        player.setPos(at.x, at.y, at.z);
        return player;
    }

    /** 在相对位置放一个满配置的矩阵方块（1 核），返回它的绝对坐标。 */
    private static BlockPos matrix(GameTestHelper helper, BlockPos rel, String placer) {
        // Placed through the matrix block's own place method instead of setBlock, and the block
        // entity is read back at the same absolute position; the matrix test treats
        // origin.offset(1,1,0) as another piece of this block.
        BlockPos abs = helper.absolutePos(rel);
        WirelessRegistry.MATRIX.get().place(helper.getLevel(), abs);
        MatrixBlockEntity be = (MatrixBlockEntity) helper.getLevel().getBlockEntity(abs);
        // Slots 0 to 2 get constraint plates and slot 3 gets the lowest core; with that single
        // core, the matrix test expects the view's max to equal capacityFor(1).
        for (int slot = 0; slot < 3; slot++) {
            be.getItems().setStackInSlot(slot, new ItemStack(ModItems.CONSTRAINT_PLATE.get()));
        }
        be.getItems().setStackInSlot(3, new ItemStack(WirelessRegistry.MAT_CORE_0.get()));
        be.setPlacerName(placer);
        return abs;
    }

    /**
     * Places a basic node at a relative position and sets its owner name and node password, which
     * the link test later checks.
     */
    private static NodeBlockEntity node(GameTestHelper helper, BlockPos rel, String placer, String password) {
        helper.setBlock(rel, WirelessRegistry.NODE_BASIC.get().defaultBlockState());
        NodeBlockEntity be = (NodeBlockEntity) helper.getBlockEntity(rel);
        be.setPlacerName(placer);
        be.setPassword(password);
        return be;
    }

    /**
     * A null target becomes Optional.empty. The two strings mean different things per action: name
     * and password for the configure actions, the network or node password for joins and links,
     * and both empty for leave and unlink.
     */
    private static WirelessActionPayload act(WirelessActions.Action action, BlockPos pos, BlockPos target,
                                             String a, String b) {
        return new WirelessActionPayload(action, pos, Optional.ofNullable(target), a, b);
    }

    @GameTest(template = EMPTY)
    public static void matrixConfigureChecksPermissionAndLengths(GameTestHelper helper) {
        // A new WirelessData per test, so no network exists before the first action and nothing
        // carries over to other tests.
        WirelessData data = new WirelessData();
        BlockPos origin = matrix(helper, new BlockPos(1, 1, 1), "owner");
        BlockPos part = origin.offset(1, 1, 0);          // 巨型方块的另一块
        Player owner = player(helper, "owner", false, new BlockPos(4, 1, 1));
        Player stranger = player(helper, "stranger", false, new BlockPos(4, 1, 2));
        Player op = player(helper, "admin", true, new BlockPos(4, 1, 3));
        Player far = player(helper, "owner", false, new BlockPos(4, 1, 1).above(20)); // 名字相同但位置太远

        // 陌生人不能建网；非法输入不能建网；操作者可以建
        check(helper, WirelessActions.handle(stranger,
            act(WirelessActions.Action.MATRIX_CONFIGURE, part, null, "net", "pw"), data)
            == WirelessResult.NO_PERMISSION, "a stranger must not create the network");
        // The stranger is refused even though the action names the other piece of the matrix, and
        // nothing is created.
        check(helper, data.getNetwork(origin) == null, "no network after the refused attempt");

        // 离太远的玩家：名字相同但位置不对，同样拒绝
        check(helper, WirelessActions.handle(far,
            act(WirelessActions.Action.MATRIX_CONFIGURE, origin, null, "net", "pw"), data)
            == WirelessResult.TOO_FAR, "the owner must be near the matrix");
        // From here the owner stands close enough, so only input validation can refuse; an empty
        // SSID and a 33-character SSID or password all give INVALID_NAME.
        check(helper, WirelessActions.handle(owner,
            act(WirelessActions.Action.MATRIX_CONFIGURE, origin, null, "", "pw"), data)
            == WirelessResult.INVALID_NAME, "empty SSID");
        check(helper, WirelessActions.handle(owner,
            act(WirelessActions.Action.MATRIX_CONFIGURE, origin, null, LONG, "pw"), data)
            == WirelessResult.INVALID_NAME, "SSID longer than 32");
        check(helper, WirelessActions.handle(owner,
            act(WirelessActions.Action.MATRIX_CONFIGURE, origin, null, "net", LONG), data)
            == WirelessResult.INVALID_NAME, "password longer than 32");
        check(helper, data.getNetwork(origin) == null, "invalid input must not create anything");

        // owner 建网——经由巨型方块的另一块放置点
        check(helper, WirelessActions.handle(owner,
            act(WirelessActions.Action.MATRIX_CONFIGURE, part, null, "net", "pw"), data).ok(),
            "the owner creates the network");
        // Looked up by origin although the network was created through the other piece, so the
        // handler stores it under the origin.
        WirelessNetwork net1 = data.getNetwork(origin);
        check(helper, net1 != null && net1.getSsid().equals("net") && net1.checkPassword("pw"), "network stored");

        // 修改：留空密码保持原值；改名由操作者代劳；陌生人被拒
        check(helper, WirelessActions.handle(owner,
            act(WirelessActions.Action.MATRIX_CONFIGURE, origin, null, "home", ""), data).ok(),
            "update with empty password");
        // The empty password field in the previous action left the password "pw" unchanged while
        // the SSID changed to "home".
        check(helper, net1.getSsid().equals("home") && net1.checkPassword("pw"), "SSID changed, password kept");
        check(helper, WirelessActions.handle(stranger,
            act(WirelessActions.Action.MATRIX_CONFIGURE, origin, null, "mine", "x"), data)
            == WirelessResult.NO_PERMISSION, "a stranger must not update it");
        // The operator is not the placer but succeeds with permission level 4, and both SSID and
        // password change.
        check(helper, WirelessActions.handle(op,
            act(WirelessActions.Action.MATRIX_CONFIGURE, origin, null, "admin", "new"), data).ok(),
            "an operator may update it");
        check(helper, net1.getSsid().equals("admin") && net1.checkPassword("new"), "operator update applied");

        // 打包 view：陌生人不能改，密码根本不出现
        MatrixBlockEntity be = (MatrixBlockEntity) helper.getLevel().getBlockEntity(origin);
        // Built for the stranger: editing is off, the name is the current SSID "admin" and the
        // owner is still the placer.
        WirelessView view = MatrixMenu.buildView(stranger, data, be);
        check(helper, !view.canEdit() && view.name().equals("admin") && view.owner().equals("owner")
            && view.max() == MatrixBlockEntity.capacityFor(1), "view for a stranger: " + view);
        // "new" is the password at this point, so it must not appear anywhere in the view's text
        // form.
        check(helper, !view.toString().contains("new"), "the view must not carry the password");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void nodeJoinLeaveAndConfigureViaHandler(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        WirelessData data = new WirelessData();
        BlockPos origin = matrix(helper, new BlockPos(1, 1, 1), "owner");
        // The network is created directly on the data, so this test starts with it already present
        // and only node actions go through the handler.
        data.createNetwork(level, origin, "net", "pw");
        // The node sits four blocks from the matrix on each horizontal axis and has the node
        // password "k", which only the configure steps below use.
        NodeBlockEntity node = node(helper, new BlockPos(5, 1, 5), "owner", "k");
        BlockPos nodePos = node.getBlockPos();
        Player owner = player(helper, "owner", false, new BlockPos(5, 1, 3));   // 节点水平够得着
        Player stranger = player(helper, "stranger", false, new BlockPos(4, 1, 3));

        // view：owner 的节点能看到它够得着的网络
        WirelessView view = NodeMenu.buildView(owner, level, data, node);
        // Exactly one entry is expected, the matrix at origin, with its SSID as the name.
        check(helper, view.entries().size() == 1 && view.entries().get(0).pos().equals(origin)
            && view.entries().get(0).name().equals("net"), "network in range listed: " + view.entries());

        // 加入：陌生人不能、按错密码不能、对的密码进
        check(helper, WirelessActions.handle(stranger,
            act(WirelessActions.Action.NODE_JOIN, nodePos, origin, "pw", ""), data)
            == WirelessResult.NO_PERMISSION, "a stranger must not move the node");
        // A wrong network password gives WRONG_PASSWORD and leaves the node outside any network.
        check(helper, WirelessActions.handle(owner,
            act(WirelessActions.Action.NODE_JOIN, nodePos, origin, "bad", ""), data)
            == WirelessResult.WRONG_PASSWORD, "wrong network password");
        check(helper, data.networkOfNode(nodePos) == null, "still out after a wrong password");
        check(helper, WirelessActions.handle(owner,
            act(WirelessActions.Action.NODE_JOIN, nodePos, origin, "pw", ""), data).ok(), "join with the right password");
        // Compared by reference: the node's network must be the same object that getNetwork
        // returns for the origin.
        check(helper, data.networkOfNode(nodePos) == data.getNetwork(origin), "node joined");
        check(helper, NodeMenu.buildView(owner, level, data, node).current().equals("net"), "current network shown");

        // 离开：陌生人不能替别人拔线
        check(helper, WirelessActions.handle(stranger,
            act(WirelessActions.Action.NODE_LEAVE, nodePos, null, "", ""), data)
            == WirelessResult.NO_PERMISSION, "a stranger must not make it leave");
        // Leaving takes no target and no strings, and afterwards networkOfNode returns null again.
        check(helper, WirelessActions.handle(owner,
            act(WirelessActions.Action.NODE_LEAVE, nodePos, null, "", ""), data).ok()
            && data.networkOfNode(nodePos) == null, "leave");

        // 配置：长度校验；改名留空密码不变；陌生人被拒
        check(helper, WirelessActions.handle(owner,
            act(WirelessActions.Action.NODE_CONFIGURE, nodePos, null, LONG, ""), data)
            == WirelessResult.INVALID_NAME, "name longer than 32");
        check(helper, WirelessActions.handle(owner,
            act(WirelessActions.Action.NODE_CONFIGURE, nodePos, null, "Base", LONG), data)
            == WirelessResult.INVALID_NAME, "password longer than 32");
        // An empty password field keeps "k" while the name becomes "Base"; the next step then
        // replaces the password with "z".
        check(helper, WirelessActions.handle(owner,
            act(WirelessActions.Action.NODE_CONFIGURE, nodePos, null, "Base", ""), data).ok()
            && node.getNodeName().equals("Base") && node.checkPassword("k"), "rename keeps the password when the field is empty");
        check(helper, WirelessActions.handle(owner,
            act(WirelessActions.Action.NODE_CONFIGURE, nodePos, null, "Base", "z"), data).ok()
            && node.checkPassword("z"), "new node password");
        // The stranger's rename is refused and the name stays "Base".
        check(helper, WirelessActions.handle(stranger,
            act(WirelessActions.Action.NODE_CONFIGURE, nodePos, null, "Mine", ""), data)
            == WirelessResult.NO_PERMISSION && node.getNodeName().equals("Base"), "a stranger must not rename");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void linkMachineViaHandler(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        WirelessData data = new WirelessData();
        NodeBlockEntity node = node(helper, new BlockPos(1, 1, 1), "owner", "k");
        BlockPos nodePos = node.getBlockPos();
        // The fusor is a block that accepts links; the stone two blocks further along the x axis
        // serves as a block that does not.
        helper.setBlock(new BlockPos(4, 1, 1), ModBlocks.IMAG_FUSOR.get().defaultBlockState());
        BlockPos fusor = helper.absolutePos(new BlockPos(4, 1, 1));
        helper.setBlock(new BlockPos(6, 1, 1), Blocks.STONE);

        // "someone" did not place the node, yet linking below succeeds with the node password, so
        // linking checks the password and not ownership.
        Player player = player(helper, "someone", false, new BlockPos(4, 1, 3));

        // LinkTarget 约定：支持链接的方块认，节点和普通方块不认
        check(helper, fusor.equals(WirelessLinking.linkTarget(level, fusor)), "the fusor can be linked");
        check(helper, WirelessLinking.linkTarget(level, nodePos) == null, "a node is not a link target");
        check(helper, WirelessLinking.linkTarget(level, helper.absolutePos(new BlockPos(6, 1, 1))) == null,
            "stone is not a link target");

        // view：节点在列，还没连
        WirelessView view = NodeLinkMenu.buildView(level, data, fusor);
        // Before any link the current position is empty, and the node is among the listed entries.
        check(helper, view.currentPos().isEmpty()
            && view.entries().stream().anyMatch(e -> e.pos().equals(nodePos)), "node listed, nothing linked: " + view);

        // 连接：错密码不行；对的密码进；view 现在显示所连节点
        check(helper, WirelessActions.handle(player,
            act(WirelessActions.Action.USER_LINK, fusor, nodePos, "bad", ""), data)
            == WirelessResult.WRONG_PASSWORD, "wrong node password");
        // The wrong node password leaves the fusor unlinked.
        check(helper, data.nodeOfUser(fusor) == null, "not linked after a wrong password");
        check(helper, WirelessActions.handle(player,
            act(WirelessActions.Action.USER_LINK, fusor, nodePos, "k", ""), data).ok(), "link with the right password");
        check(helper, nodePos.equals(data.nodeOfUser(fusor)), "linked to the node");
        view = NodeLinkMenu.buildView(level, data, fusor);
        // After linking, the view's current position is the node and its current name is the
        // node's name.
        check(helper, view.currentPos().equals(Optional.of(nodePos)) && view.current().equals(node.getNodeName()),
            "view shows the linked node");

        // 解绑：自由（名字相同但位置太远的玩家不行）
        Player far = player(helper, "someone", false, new BlockPos(4, 30, 3));
        check(helper, WirelessActions.handle(far,
            act(WirelessActions.Action.USER_UNLINK, fusor, null, "", ""), data)
            == WirelessResult.TOO_FAR, "unlinking needs to be near");
        check(helper, WirelessActions.handle(player,
            act(WirelessActions.Action.USER_UNLINK, fusor, null, "", ""), data).ok()
            && data.nodeOfUser(fusor) == null, "unlink");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void viewCodecRoundTrip(GameTestHelper helper) {
        // Uses values that differ from one another in every field, including a non-empty current
        // position and one entry, so a field that failed to round-trip would change the decoded
        // value.
        WirelessView view = new WirelessView("net", "owner", true,
            "cur", Optional.of(new BlockPos(1, 2, 3)), 2, 8,
            List.of(new WirelessView.Entry(new BlockPos(4, 5, 6), "node", 1, 5, 7, 2)));
        // Encode and decode share one buffer; decoding reads from where the writes began.
        ByteBuf buf = Unpooled.buffer();
        WirelessView.STREAM_CODEC.encode(buf, view);
        WirelessView back = WirelessView.STREAM_CODEC.decode(buf);
        check(helper, back.equals(view), "round trip: " + back);

        // A payload with a target present and an empty second string must come back equal after
        // the round trip.
        WirelessActionPayload payload = act(WirelessActions.Action.NODE_JOIN,
            new BlockPos(1, 1, 1), new BlockPos(2, 2, 2), "pw", "");
        buf = Unpooled.buffer();
        WirelessActionPayload.STREAM_CODEC.encode(buf, payload);
        check(helper, WirelessActionPayload.STREAM_CODEC.decode(buf).equals(payload), "payload round trip");
        helper.succeed();
    }

    // ---- 配方：检查合成结果正是预期的那一件 ----

    private static void craftsInto(GameTestHelper helper, int w, int h, List<ItemStack> grid, Item expected) {
        // The grid list is read as w columns by h rows, row by row; a 1×3 grid is one vertical
        // column.
        CraftingInput input = CraftingInput.of(w, h, grid);
        // When no recipe matches, the result is ItemStack.EMPTY, which fails the check below like
        // any wrong item.
        ItemStack out = helper.getLevel().getRecipeManager().getRecipeFor(RecipeType.CRAFTING, input, helper.getLevel())
            .map(r -> r.value().assemble(input, helper.getLevel().registryAccess())).orElse(ItemStack.EMPTY);
        // Requires exactly one of the expected item, so a recipe that yields more than one also
        // fails.
        if (!out.is(expected) || out.getCount() != 1) {
            helper.fail(expected + ": expected x1 but got " + out);
        }
    }

    /**
     * Shorthand for a single-item stack.
     */
    private static ItemStack s(Item item) {
        return new ItemStack(item);
    }

    @GameTest(template = EMPTY)
    public static void wirelessRecipesMatchTheSpec(GameTestHelper helper) {
        ItemStack e = ItemStack.EMPTY;
        // One stack of each ingredient; List.of does not accept nulls, so empty cells use
        // ItemStack.EMPTY.
        ItemStack calc = s(ModItems.CALC_CHIP.get()), data = s(ModItems.DATA_CHIP.get()),
            ingot = s(ModItems.CONSTRAINT_INGOT.get()), frame = s(ModItems.MACHINE_FRAME.get()),
            low = s(ModItems.CRYSTAL_LOW.get()), normal = s(ModItems.CRYSTAL_NORMAL.get()),
            pure = s(ModItems.CRYSTAL_PURE.get()), reso = s(ModItems.RESO_CRYSTAL.get()),
            conv = s(ModItems.ENERGY_CONVERT_COMPONENT.get()), resonance = s(ModItems.RESONANCE_COMPONENT.get()),
            red = s(Items.REDSTONE), glow = s(Items.GLOWSTONE_DUST), pearl = s(Items.ENDER_PEARL),
            basic = s(WirelessRegistry.NODE_BASIC_ITEM.get()), standard = s(WirelessRegistry.NODE_STANDARD_ITEM.get()),
            core0 = s(WirelessRegistry.MAT_CORE_0.get()), core1 = s(WirelessRegistry.MAT_CORE_1.get());

        // 节点：basic；standard 的底部放 basic
        craftsInto(helper, 3, 3, List.of(e, calc, e, ingot, frame, ingot, low, reso, low), WirelessRegistry.NODE_BASIC_ITEM.get());
        // The standard node needs a basic node item in the bottom middle of the grid.
        craftsInto(helper, 3, 3, List.of(e, normal, e, calc, conv, calc, e, basic, e), WirelessRegistry.NODE_STANDARD_ITEM.get());
        // advanced = 高纯晶体 + 共振组件 + standard（一竖列）
        craftsInto(helper, 1, 3, List.of(pure, resonance, standard), WirelessRegistry.NODE_ADVANCED_ITEM.get());
        // 矩阵方块
        craftsInto(helper, 3, 3, List.of(e, reso, e, red, frame, red, data, reso, data), WirelessRegistry.MATRIX_ITEM.get());
        // 核心三档：1 和 2 都用前一档合成
        craftsInto(helper, 3, 3, List.of(e, low, e, calc, reso, data, e, conv, e), WirelessRegistry.MAT_CORE_0.get());
        // Core tier 1 is a single column with the tier 0 core at the bottom, and tier 2 takes the
        // tier 1 core in the bottom middle.
        craftsInto(helper, 1, 3, List.of(reso, normal, core0), WirelessRegistry.MAT_CORE_1.get());
        craftsInto(helper, 3, 3, List.of(glow, glow, glow, reso, pearl, reso, e, core1, e), WirelessRegistry.MAT_CORE_2.get());
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void developerRecipesUseTheRealParts(GameTestHelper helper) {
        ItemStack e = ItemStack.EMPTY;
        // Ingredients shared by the rejected grid and the accepted grid for the normal developer.
        ItemStack bed = s(Items.RED_BED), piston = s(Items.PISTON),
            normal = s(ModItems.CRYSTAL_NORMAL.get()), frame = s(ModItems.MACHINE_FRAME.get()),
            red = s(Items.REDSTONE), dev = s(ModItems.DEVELOPER_PORTABLE.get());
        // 用共振组件替代的旧配方不再能合成 developer_normal
        CraftingInput old = CraftingInput.of(3, 3, List.of(e, dev, e,
            s(ModItems.RESONANCE_COMPONENT.get()), bed, piston, normal, frame, red));
        // The grid with the resonance component in the middle-left cell must match no crafting
        // recipe at all, not merely give a different item.
        check(helper, helper.getLevel().getRecipeManager()
            .getRecipeFor(RecipeType.CRAFTING, old, helper.getLevel()).isEmpty(),
            "developer_normal must not accept the old substitute");
        // 旧的复合板+材料替代同样不再能合成高级开发器
        ItemStack plate = s(ModItems.CONSTRAINT_PLATE.get()), glow = s(Items.GLOWSTONE_DUST);
        // Plates across the top row, the normal developer in the centre and the other parts around
        // it must likewise match nothing.
        CraftingInput oldAdvanced = CraftingInput.of(3, 3, List.of(plate, plate, plate, glow,
            s(ModItems.DEVELOPER_NORMAL.get()), glow,
            s(ModItems.ENERGY_CONVERT_COMPONENT.get()), s(ModItems.CRYSTAL_PURE.get()), s(ModItems.RESO_CRYSTAL.get())));
        // Expects no match at all for this grid.
        check(helper, helper.getLevel().getRecipeManager()
            .getRecipeFor(RecipeType.CRAFTING, oldAdvanced, helper.getLevel()).isEmpty(),
            "developer_advanced must not accept the old substitute");
        // 真正的部件合得出来
        craftsInto(helper, 3, 3, List.of(e, dev, e, s(WirelessRegistry.MAT_CORE_0.get()), bed, piston, normal, frame, red),
            ModItems.DEVELOPER_NORMAL.get());
        // The accepted grid differs from the rejected one only in the middle-left cell, where the
        // tier 0 core replaces the resonance component.
        helper.succeed();
    }
}
