/*
 * GameTests for the ability interferer block. They cover which players it affects, its cube-shaped
 * reach, per-period energy payment, owner-only settings with validation, saving and loading, and
 * its crafting recipe. Shared helpers build fake server players whose connection records
 * action-bar messages. They also place a charged interferer at one fixed relative spot and drive
 * its server tick by hand, so each test controls exactly how many ticks pass. Every test removes
 * the block in a finally clause, so the interferer is cleared even when a check fails partway.
 * helper.fail throws, so the first failed check ends the test.
 */
package com.bribevan.gametest;

import com.mojang.authlib.GameProfile;
import com.bribevan.ability.Skill;
import com.bribevan.ability.context.SkillContexts;
import com.bribevan.ability.context.StartResult;
import com.bribevan.ability.data.AbilityData;
import com.bribevan.ability.data.CPData;
import com.bribevan.ability.meltdowner.Meltdowner;
import com.bribevan.ability.teleporter.Teleporter;
import com.bribevan.ability.vecmanip.VecDeviationSkill;
import com.bribevan.ability.vecmanip.VecManip;
import com.bribevan.config.RailgunConfig;
import com.bribevan.interferer.AbilityInterference;
import com.bribevan.interferer.AbilityInterfererBlock;
import com.bribevan.interferer.AbilityInterfererBlockEntity;
import com.bribevan.interferer.InterfererActions;
import com.bribevan.interferer.InterfererRegistry;
import com.bribevan.interferer.InterfererRules;
import com.bribevan.network.SkillContextActionPayload;
import com.bribevan.registry.ModItems;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** 能力干扰器的 GameTest。 */
@GameTestHolder("bribevan")
@PrefixGameTestTemplate(false)
public class AbilityInterfererGameTests {

    /**
     * Template name used by every test; with the class-name prefix turned off, it is looked up
     * under exactly this name.
     */
    private static final String EMPTY = "empty";
    /**
     * Relative spot of the interferer. Players spawn at relative (4.5, 1.0, 1.5), which is 3
     * blocks along x from this block's centre at (1.5, 1.5, 1.5), so they are inside the default
     * range of 10.
     */
    private static final BlockPos BLOCK = new BlockPos(1, 1, 1);
    /**
     * Translation key of the refusal message, matched against recorded action-bar components by
     * gotBlockedMessage.
     */
    private static final String BLOCKED_KEY = "message.bribevan.ability_interferer.blocked";

    /**
     * Builds a server player that no client backs and adds it to the test level. It gets a random
     * UUID, so tests never share cooldowns or whitelist entries. Its connection is a
     * RecordingListener, so outgoing packets are captured instead of written to a socket.
     */
    private static ServerPlayer player(GameTestHelper helper, GameType mode) {
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.randomUUID(), "ai" + UUID.randomUUID().toString().substring(0, 8)), false);
        ServerPlayer player = new ServerPlayer(server, level, cookie.gameProfile(), cookie.clientInformation());
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // The EmbeddedChannel constructor is kept only for its side effect: it registers the
        // connection as a handler and gives it a live channel without any network. The object
        // itself is not needed.
        new EmbeddedChannel(connection);
        player.connection = new RecordingListener(server, connection, player, cookie);
        // Adding the player to the level makes it visible to the level's player lookups, such as
        // the interferer's area check and the online-name lookup used when whitelisting.
        level.addNewPlayer(player);
        Vec3 pos = helper.absoluteVec(new Vec3(4.5, 1.0, 1.5));
        player.moveTo(pos.x, pos.y, pos.z, 0F, 0F);
        // Game mode is set last. The creative/spectator test relies on the mode to decide who is
        // interfered.
        player.setGameMode(mode);
        return player;
    }

    /** 记录发给该玩家的动作栏消息。 */
    private static final class RecordingListener extends ServerGamePacketListenerImpl {
        /**
         * Kept in arrival order and never cleared, so any message recorded earlier in the same
         * test still counts as received.
         */
        final List<Component> actionBar = new ArrayList<>();

        RecordingListener(MinecraftServer server, Connection connection, ServerPlayer player,
                          CommonListenerCookie cookie) {
            super(server, connection, player, cookie);
        }

        @Override
        public void send(Packet<?> packet) {
            if (packet instanceof ClientboundSystemChatPacket chat && chat.overlay()) {
                this.actionBar.add(chat.content());
            }
        }

        /**
         * Packets sent with a listener go through the same filter. The listener is never invoked.
         */
        public void send(Packet<?> packet, PacketSendListener listener) {
            send(packet);
        }
    }

    /**
     * Scans every recorded action-bar component for the blocked key. Only a top-level translatable
     * component matches; literal text or a key nested in siblings does not. The cast assumes the
     * player came from player().
     */
    private static boolean gotBlockedMessage(ServerPlayer player) {
        for (Component c : ((RecordingListener) player.connection).actionBar) {
            if (c.getContents() instanceof TranslatableContents t && t.getKey().equals(BLOCKED_KEY)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns a false condition into a test failure with the given message. It does nothing when the
     * condition holds.
     */
    private static void check(GameTestHelper helper, boolean condition, String message) {
        if (!condition) {
            helper.fail(message);
        }
    }

    /**
     * Places the interferer, loads 10,000 energy and runs one tick so the first period is paid and
     * interference is on before the caller sees it. Callers rely on isInterfering being true
     * straight away. Range and switch keep their defaults (range 10, enabled).
     */
    private static AbilityInterfererBlockEntity interferer(GameTestHelper helper) {
        helper.setBlock(BLOCK, InterfererRegistry.BLOCK.get());
        AbilityInterfererBlockEntity be = (AbilityInterfererBlockEntity) helper.getBlockEntity(BLOCK);
        // 10,000 also covers the largest payment: the payment test asserts cost(100) <= 10000.
        be.getEnergy().setEnergy(10_000);
        tick(helper, be);
        return be;
    }

    /**
     * Calls the static server tick directly with the absolute position. The block state is read
     * fresh each time because the tick may flip the ON property.
     */
    private static void tick(GameTestHelper helper, AbilityInterfererBlockEntity be) {
        BlockPos abs = helper.absolutePos(BLOCK);
        AbilityInterfererBlockEntity.serverTick(helper.getLevel(), abs,
                helper.getLevel().getBlockState(abs), be);
    }

    /**
     * Replacing the block with air also drops its block entity. The tests expect interference to
     * end at that moment, without any further tick.
     */
    private static void remove(GameTestHelper helper) {
        helper.setBlock(BLOCK, Blocks.AIR);
    }

    /**
     * Gives the player the vector-manipulation category at level 2, teaches Vector Deviation,
     * activates CP and refills it. That way a refused start can only come from interference, not
     * from missing skills or CP.
     */
    private static Skill vecDeviation(ServerPlayer player) {
        AbilityData ability = AbilityData.get(player);
        ability.setCategory(VecManip.ID);
        ability.setLevel(2);
        Skill skill = VecManip.VEC_DEVIATION.get();
        ability.learnSkill(skill.getId());
        CPData cp = CPData.get(player);
        cp.setActivated(player, true);
        cp.recoverAll();
        return skill;
    }

    @GameTest(template = EMPTY)
    public static void interferedSurvivalPlayerCannotStart(GameTestHelper helper) {
        // The survival player is placed before the interferer exists, so the baseline start must
        // return OK.
        ServerPlayer player = player(helper, GameType.SURVIVAL);
        Skill skill = vecDeviation(player);
        check(helper, SkillContexts.validateStart(player, skill) == StartResult.OK,
                "should start without interferer");

        try {
            AbilityInterfererBlockEntity be = interferer(helper);
            check(helper, be.isInterfering(), "a powered interferer should interfere");
            check(helper, AbilityInterference.isInterfered(player),
                    "the survival player should be interfered");

            // Clears this UUID's message cooldown so the refusal below is sure to send the
            // action-bar message that is checked afterwards.
            AbilityInterference.resetMessageCooldownForTests(player.getUUID());
            // Context id 1 is arbitrary. start must both refuse and leave no context behind, which
            // the next two checks assert.
            StartResult result = SkillContexts.start(player, 1, skill);
            check(helper, result == StartResult.INTERFERED,
                    "start must be refused, was " + result);
            check(helper, SkillContexts.active(player).isEmpty(),
                    "no context may be created");
            check(helper, gotBlockedMessage(player), "the player should get the action-bar message");
        } finally {
            remove(helper);
        }
        // Checked after the finally clause with no tick in between: removing the block alone must
        // end the interference.
        check(helper, !AbilityInterference.isInterfered(player),
                "removing the block must end the interference");
        player.discard();
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void whitelistedPlayerCanStart(GameTestHelper helper) {
        ServerPlayer player = player(helper, GameType.SURVIVAL);
        Skill skill = vecDeviation(player);
        try {
            AbilityInterfererBlockEntity be = interferer(helper);
            // An entry with both UUID and name. validateStart must then pass even though the
            // interferer is powered and in range.
            be.addToWhitelist(player.getUUID(), player.getGameProfile().getName());
            check(helper, SkillContexts.validateStart(player, skill) == StartResult.OK,
                    "a whitelisted player should be able to start");

            // 仅按名字的条目同样生效，且查表不区分大小写。
            ServerPlayer byName = player(helper, GameType.SURVIVAL);
            Skill other = vecDeviation(byName);
            // A null UUID makes a name-only entry. Upper-casing the name proves that name matching
            // ignores case.
            be.addToWhitelist(null, byName.getGameProfile().getName().toUpperCase());
            check(helper, SkillContexts.validateStart(byName, other) == StartResult.OK,
                    "a name-only entry should match ignoring case");
            byName.discard();
        } finally {
            remove(helper);
        }
        player.discard();
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void creativeAndSpectatorUnaffected(GameTestHelper helper) {
        // Only the creative player gets a skill. The spectator and adventure players are checked
        // directly with isInterfered, since their mode alone decides the result.
        ServerPlayer creative = player(helper, GameType.CREATIVE);
        Skill skill = vecDeviation(creative);
        ServerPlayer spectator = player(helper, GameType.SPECTATOR);
        ServerPlayer adventure = player(helper, GameType.ADVENTURE);
        try {
            interferer(helper);
            check(helper, SkillContexts.validateStart(creative, skill) == StartResult.OK,
                    "creative players must not be interfered");
            check(helper, !AbilityInterference.isInterfered(spectator),
                    "spectators must not be interfered");
            // Adventure counts as affected, like survival, so only creative and spectator are
            // exempt.
            check(helper, AbilityInterference.isInterfered(adventure),
                    "adventure players must be interfered");
        } finally {
            remove(helper);
        }
        creative.discard();
        spectator.discard();
        adventure.discard();
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void onlyInsideTheCube(GameTestHelper helper) {
        ServerPlayer player = player(helper, GameType.SURVIVAL);
        // Positions below are offsets from the block's centre; y minus 0.5 puts the feet level
        // with the block's bottom face.
        Vec3 center = Vec3.atCenterOf(helper.absolutePos(BLOCK));
        try {
            AbilityInterfererBlockEntity be = interferer(helper);

            // 立方体的边角（+10, +10）仍算在范围内。
            player.moveTo(center.x + 10, center.y - 0.5, center.z + 10);
            check(helper, AbilityInterference.isInterfered(player), "the cube edge (corner) is inside");

            // 10.5 on x alone is past the cube's face, so the player is outside.
            player.moveTo(center.x + 10.5, center.y - 0.5, center.z);
            check(helper, !AbilityInterference.isInterfered(player), "outside the cube is not affected");

            // No tick follows, yet the next check passes: a new range applies at once.
            be.setRange(20);
            check(helper, AbilityInterference.isInterfered(player), "a bigger range reaches the player");

            // Switching off takes a tick to reach the interfering flag. After that, both the block
            // and the player query must report no interference.
            be.setEnabled(false);
            tick(helper, be);
            check(helper, !be.isInterfering() && !AbilityInterference.isInterfered(player),
                    "a switched-off interferer does nothing");
        } finally {
            remove(helper);
        }
        player.discard();
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void activeToggleIsTerminated(GameTestHelper helper) {
        ServerPlayer player = player(helper, GameType.SURVIVAL);
        Skill skill = vecDeviation(player);
        // KEY_UP on context 1 is what turns the deviation field on here, as shown by the field
        // check right after.
        check(helper, SkillContexts.start(player, 1, skill) == StartResult.OK, "start should be accepted");
        SkillContexts.handleAction(player, 1, SkillContextActionPayload.Action.KEY_UP);
        check(helper, VecDeviationSkill.activeField(player) != null, "the field should be on");

        try {
            interferer(helper);
            // 干扰生效后，下一次 tick 必须关停已开启的矢量偏向场。
            SkillContexts.handleAction(player, 1, SkillContextActionPayload.Action.KEEP_ALIVE);
            // This single context tick must both switch the field off and end every context of the
            // player.
            SkillContexts.tick(player);
            check(helper, VecDeviationSkill.activeField(player) == null,
                    "the field must be switched off");
            check(helper, SkillContexts.active(player).isEmpty(), "no context may survive");
        } finally {
            remove(helper);
        }
        player.discard();
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void passivesDoNotApply(GameTestHelper helper) {
        // Two passive-skill holders. Neither gets CP activation, since only the passive hooks
        // critExp and tryMark are exercised.
        ServerPlayer tp = player(helper, GameType.SURVIVAL);
        AbilityData tpData = AbilityData.get(tp);
        tpData.setCategory(Teleporter.ID);
        tpData.learnSkill(Teleporter.DIM_FOLDING.get().getId());

        ServerPlayer md = player(helper, GameType.SURVIVAL);
        AbilityData mdData = AbilityData.get(md);
        mdData.setCategory(Meltdowner.ID);
        mdData.learnSkill(Meltdowner.RAD_INTENSIFY.get().getId());
        // Relative (6.5, 1.0, 4.5) is 5 and 3 blocks from the block centre on x and z, inside
        // range 10.
        Pig pig = helper.spawn(EntityType.PIG, new Vec3(6.5, 1.0, 4.5));

        // Outside interference critExp yields a non-negative value; while interfered it must
        // return exactly -1.
        check(helper, Teleporter.DIM_FOLDING.get().critExp(tp) >= 0, "Dim Folding should work outside");
        try {
            interferer(helper);
            check(helper, Teleporter.DIM_FOLDING.get().critExp(tp) == -1,
                    "Dim Folding must not add criticals while interfered");
            check(helper, !Meltdowner.RAD_INTENSIFY.get().tryMark(md, pig),
                    "Rad Intensify must not mark while interfered");
        } finally {
            remove(helper);
        }
        // The mark attempt made while interfered must have failed, so this is the first mark on
        // the pig and must succeed.
        check(helper, Meltdowner.RAD_INTENSIFY.get().tryMark(md, pig),
                "Rad Intensify works again outside");

        pig.discard();
        tp.discard();
        md.discard();
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void paysEveryPeriodAndStopsWhenEmpty(GameTestHelper helper) {
        // Forces energy to be required regardless of config. It is cleared with null in the
        // finally clause so later tests see the configured value again.
        RailgunConfig.setEnergyRequiredOverrideForTests(true);
        try {
            helper.setBlock(BLOCK, InterfererRegistry.BLOCK.get());
            AbilityInterfererBlockEntity be =
                    (AbilityInterfererBlockEntity) helper.getBlockEntity(BLOCK);
            // One period's payment at range 10. The interferer defaults to range 10, so this is
            // what each tick charges.
            int cost = InterfererRules.cost(10);
            // 够付两个周期再多半个：第三次要付时钱不够。
            be.getEnergy().setEnergy(cost * 2 + cost / 2);

            // Tick 1 pays the first period upfront.
            tick(helper, be);
            check(helper, be.isInterfering()
                            && be.getEnergy().getEnergyStored() == cost + cost / 2,
                    "the first period is paid upfront, energy " + be.getEnergy().getEnergyStored());

            // 周期内不再扣款。
            for (int i = 1; i < 10; i++) {
                tick(helper, be);
            }
            check(helper, be.getEnergy().getEnergyStored() == cost + cost / 2,
                    "no second payment inside the period");
            // Tick 11 starts the second period and pays it, so a period is 10 ticks.
            tick(helper, be);
            check(helper, be.isInterfering() && be.getEnergy().getEnergyStored() == cost / 2,
                    "second payment after 10 ticks");

            // 一个周期后付不起：关停，且不能把剩下的这点电也吞掉。
            for (int i = 0; i < 10; i++) {
                tick(helper, be);
            }
            check(helper, !be.isInterfering()
                            && be.getStatus() == AbilityInterfererBlockEntity.Status.NO_ENERGY,
                    "without a full payment it stops interfering");
            // A failed payment is all-or-nothing: the leftover half is not drained.
            check(helper, be.getEnergy().getEnergyStored() == cost / 2,
                    "a failed payment takes nothing");

            // 方块状态跟着走：没电时显示“关闭”的贴图。
            BlockState state = helper.getBlockState(BLOCK);
            check(helper, !state.getValue(AbilityInterfererBlock.ON),
                    "the block shows the off texture");

            // 一充上电马上继续，也可以变更范围。
            be.getEnergy().setEnergy(cost);
            tick(helper, be);
            check(helper, be.isInterfering()
                            && helper.getBlockState(BLOCK).getValue(AbilityInterfererBlock.ON),
                    "with energy again it resumes at once");
            be.setRange(100);
            // Range 100 is the clamp maximum (see the settings test), so this bounds the largest
            // payment by the 10,000 used in interferer().
            check(helper, InterfererRules.cost(100) <= 10000,
                    "the buffer must hold the biggest payment");
        } finally {
            RailgunConfig.setEnergyRequiredOverrideForTests(null);
            remove(helper);
        }
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void freeWhenEnergyNotRequired(GameTestHelper helper) {
        // With energy not required, the battery is never filled or checked.
        RailgunConfig.setEnergyRequiredOverrideForTests(false);
        try {
            helper.setBlock(BLOCK, InterfererRegistry.BLOCK.get());
            AbilityInterfererBlockEntity be =
                    (AbilityInterfererBlockEntity) helper.getBlockEntity(BLOCK);
            // 电池是空的，照样干扰。
            for (int i = 0; i < 30; i++) {
                tick(helper, be);
                check(helper, be.isInterfering(), "it should interfere for free (tick " + i + ")");
            }
            check(helper, be.getEnergy().getEnergyStored() == 0, "nothing to pay");
        } finally {
            RailgunConfig.setEnergyRequiredOverrideForTests(null);
            remove(helper);
        }
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void settingsNeedOwnerAndAreValidated(GameTestHelper helper) {
        ServerPlayer owner = player(helper, GameType.SURVIVAL);
        ServerPlayer stranger = player(helper, GameType.SURVIVAL);
        // InterfererActions takes the absolute position, as a network action would.
        BlockPos abs = helper.absolutePos(BLOCK);

        try {
            helper.setBlock(BLOCK, InterfererRegistry.BLOCK.get());
            AbilityInterfererBlockEntity be =
                    (AbilityInterfererBlockEntity) helper.getBlockEntity(BLOCK);
            // The placer becomes owner and is put on the whitelist as entry 0. Later indices
            // depend on this.
            be.setPlacer(owner);
            check(helper, be.isWhitelisted(owner), "the placer is whitelisted automatically");

            // 非列表用户的一切写操作一律拒绝，且状态不变。
            check(helper, InterfererActions.apply(stranger, abs,
                            InterfererActions.Action.SET_RANGE, 50, "") == InterfererActions.Result.NO_PERMISSION
                            && be.getRange() == 10,
                    "a stranger must not change the range");
            // For SET_ENABLED the int argument is the switch, with 0 meaning off and 1 on.
            check(helper, InterfererActions.apply(stranger, abs,
                            InterfererActions.Action.SET_ENABLED, 0, "") == InterfererActions.Result.NO_PERMISSION
                            && be.isEnabled(),
                    "a stranger must not switch it off");
            check(helper, InterfererActions.apply(stranger, abs,
                            InterfererActions.Action.ADD, 0,
                            stranger.getGameProfile().getName()) == InterfererActions.Result.NO_PERMISSION
                            && !be.isWhitelisted(stranger),
                    "a stranger must not whitelist himself");
            check(helper, InterfererActions.apply(stranger, abs,
                            InterfererActions.Action.REMOVE, 0,
                            owner.getGameProfile().getName()) == InterfererActions.Result.NO_PERMISSION
                            && be.isWhitelisted(owner),
                    "a stranger must not remove the owner");

            // 越界范围被夹到 [10, 100]。
            check(helper, InterfererActions.apply(owner, abs,
                            InterfererActions.Action.SET_RANGE, 500, "") == InterfererActions.Result.OK
                            && be.getRange() == 100,
                    "the range is clamped to 100");
            check(helper, InterfererActions.apply(owner, abs,
                            InterfererActions.Action.SET_RANGE, 1, "") == InterfererActions.Result.OK
                            && be.getRange() == 10,
                    "the range is clamped to 10");
            check(helper, InterfererActions.apply(owner, abs,
                            InterfererActions.Action.SET_ENABLED, 0, "") == InterfererActions.Result.OK
                            && !be.isEnabled(),
                    "the owner can switch it off");

            // 名字校验。
            check(helper, InterfererActions.apply(owner, abs, InterfererActions.Action.ADD,
                            0, "bad name!") == InterfererActions.Result.INVALID_NAME,
                    "invalid characters are refused");
            check(helper, InterfererActions.apply(owner, abs, InterfererActions.Action.ADD,
                            0, "abcdefghijklmnopq") == InterfererActions.Result.INVALID_NAME,
                    "17 characters are refused");

            // 在线玩家按 UUID 存。
            check(helper, InterfererActions.apply(owner, abs, InterfererActions.Action.ADD,
                            0, stranger.getGameProfile().getName()) == InterfererActions.Result.OK
                            && be.isWhitelisted(stranger),
                    "the owner can whitelist an online player");
            // Index 1 because the owner occupies index 0.
            check(helper, be.getWhitelist().get(1).uuid() != null,
                    "an online player is stored with his UUID");
            // 重复添加会被拒绝，名字比较不区分大小写。
            check(helper, InterfererActions.apply(owner, abs, InterfererActions.Action.ADD,
                            0, stranger.getGameProfile().getName().toUpperCase())
                            == InterfererActions.Result.ALREADY_LISTED,
                    "no duplicates");
            check(helper, InterfererActions.apply(owner, abs, InterfererActions.Action.REMOVE,
                            0, stranger.getGameProfile().getName()) == InterfererActions.Result.OK
                            && !be.isWhitelisted(stranger),
                    "the owner can remove names");
            // A name with no entry yields NOT_LISTED rather than OK.
            check(helper, InterfererActions.apply(owner, abs, InterfererActions.Action.REMOVE,
                            0, "Nobody") == InterfererActions.Result.NOT_LISTED,
                    "removing a missing name reports it");

            // 用离线名撑满上限；超出一个即拒绝。
            int i = 0;
            while (be.getWhitelist().size() < 32) {
                check(helper, InterfererActions.apply(owner, abs, InterfererActions.Action.ADD,
                                0, "Offline" + i++) == InterfererActions.Result.OK,
                        "adding offline names should work");
            }
            check(helper, InterfererActions.apply(owner, abs, InterfererActions.Action.ADD,
                            0, "OneMore") == InterfererActions.Result.LIST_FULL,
                    "the list is capped at 32");

            // 操作者离方块太远时操作被拒绝。
            Vec3 far = Vec3.atCenterOf(abs).add(9, 0, 0);
            owner.moveTo(far.x, far.y, far.z);
            check(helper, InterfererActions.apply(owner, abs,
                            InterfererActions.Action.SET_ENABLED, 1, "") == InterfererActions.Result.TOO_FAR,
                    "too far away");
        } finally {
            remove(helper);
        }
        owner.discard();
        stranger.discard();
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void settingsSurviveSaving(GameTestHelper helper) {
        ServerPlayer owner = player(helper, GameType.SURVIVAL);
        try {
            helper.setBlock(BLOCK, InterfererRegistry.BLOCK.get());
            AbilityInterfererBlockEntity be =
                    (AbilityInterfererBlockEntity) helper.getBlockEntity(BLOCK);
            // Every saved field gets a non-default value so a field that fails to load shows up.
            be.setPlacer(owner);
            be.setRange(42);
            be.setEnabled(false);
            // With the owner added by setPlacer, the list holds 2 entries: one with UUID and name,
            // one with name only.
            be.addToWhitelist(null, "Someone");
            be.getEnergy().setEnergy(1234);
            be.getItems().setStackInSlot(0, new ItemStack(ModItems.ENERGY_UNIT.get()));

            // Round-trips through NBT into a fresh block entity at the same position and state.
            // This tests save and load without placing a second block.
            CompoundTag tag = be.saveWithoutMetadata(helper.getLevel().registryAccess());
            AbilityInterfererBlockEntity copy =
                    new AbilityInterfererBlockEntity(be.getBlockPos(), be.getBlockState());
            copy.loadWithComponents(tag, helper.getLevel().registryAccess());

            check(helper, copy.getRange() == 42 && !copy.isEnabled(), "range and switch are saved");
            check(helper, owner.getUUID().equals(copy.getOwner())
                            && owner.getGameProfile().getName().equals(copy.getOwnerName()),
                    "the owner is saved");
            // List equality compares entries in order, so both order and each entry's UUID and
            // name must survive.
            check(helper, copy.getWhitelist().equals(be.getWhitelist())
                            && copy.getWhitelist().size() == 2,
                    "the whitelist (UUID + name) is saved: " + copy.getWhitelist());
            check(helper, copy.getEnergy().getEnergyStored() == 1234, "the energy is saved");
            check(helper, copy.getItems().getStackInSlot(0).is(ModItems.ENERGY_UNIT.get()),
                    "the battery slot is saved");
        } finally {
            remove(helper);
        }
        owner.discard();
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void recipeCraftsTheInterferer(GameTestHelper helper) {
        // First checks the recipe loaded under its id, so a missing file fails here rather than as
        // a mismatch below.
        check(helper, helper.getLevel().getRecipeManager()
                        .byKey(ResourceLocation.fromNamespaceAndPath(
                                "bribevan", "ability_interferer")).isPresent(),
                "the recipe should load");
        // 摆放：上中能量转换元件；中行脑模块、机械外壳、音符盒；下中计算芯片。
        ItemStack e = new ItemStack(ModItems.ENERGY_CONVERT_COMPONENT.get());
        ItemStack b = new ItemStack(ModItems.BRAIN_COMPONENT.get());
        ItemStack f = new ItemStack(ModItems.MACHINE_FRAME.get());
        ItemStack n = new ItemStack(Items.NOTE_BLOCK);
        ItemStack c = new ItemStack(ModItems.CALC_CHIP.get());
        CraftingInput input = CraftingInput.of(3, 3,
                List.of(ItemStack.EMPTY, e, ItemStack.EMPTY,
                        b, f, n,
                        ItemStack.EMPTY, c, ItemStack.EMPTY));
        // Finds whichever crafting recipe matches the grid and assembles it. No match gives an
        // empty stack, which the failure message prints.
        ItemStack out = helper.getLevel().getRecipeManager()
                .getRecipeFor(RecipeType.CRAFTING, input, helper.getLevel())
                .map(h -> h.value().assemble(input, helper.getLevel().registryAccess()))
                .orElse(ItemStack.EMPTY);
        check(helper, out.is(InterfererRegistry.ITEM.get()),
                "the recipe should craft the interferer, got " + out);
        helper.succeed();
    }
}
