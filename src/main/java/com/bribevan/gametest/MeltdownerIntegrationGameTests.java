/*
 * Game tests for the meltdowner skill tree that run against a real server level, using a test
 * player whose outgoing packets are dropped. One test stands the player on a stone floor next to
 * an advanced developer block and learns the whole tree through the developer menu. It raises
 * skill experience step by step, so each child is first refused and then accepted. The other tests
 * check start rules for ability mode and learned state, and preset rules for passive skills,
 * generic skills and duplicates. Each test calls player first, because AbilityData and CPData are
 * read from that player.
 */
package com.bribevan.gametest;

import com.mojang.authlib.GameProfile;
import com.bribevan.ability.Skill;
import com.bribevan.ability.context.SkillContexts;
import com.bribevan.ability.context.StartResult;
import com.bribevan.ability.data.AbilityData;
import com.bribevan.ability.data.CPData;
import com.bribevan.ability.data.PresetRules;
import com.bribevan.ability.develop.DevelopAction;
import com.bribevan.ability.develop.DevelopResult;
import com.bribevan.ability.develop.DevelopRules;
import com.bribevan.ability.develop.DeveloperMenu;
import com.bribevan.ability.develop.DeveloperType;
import com.bribevan.ability.meltdowner.Meltdowner;
import com.bribevan.registry.ModBlocks;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.List;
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
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The meltdowner tree end to end. This drives the developer menu the way a
 * player does: it opens next to a developer block and learns every skill
 * through {@code start}/{@code serverTick}, and then checks which skills may
 * start and be placed in presets.
 */
@GameTestHolder("bribevan")
@PrefixGameTestTemplate(false)
public class MeltdownerIntegrationGameTests {

    /**
     * Template name used by every test; with PrefixGameTestTemplate(false) it is not prefixed with
     * the class name.
     */
    private static final String EMPTY = "empty";

    /**
     * Builds a fresh ServerPlayer with a random UUID, so tests never share ability or CP data, and
     * adds it to the test level.
     */
    private static ServerPlayer player(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.randomUUID(), "test-md-integration"), false);
        ServerPlayer player = new ServerPlayer(server, level, cookie.gameProfile(),
                cookie.clientInformation());
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // Wrapping the connection in an EmbeddedChannel gives it a channel without opening a
        // network socket.
        new EmbeddedChannel(connection);
        // Replaces the packet listener so anything the server sends to this player is discarded
        // instead of written to the channel.
        player.connection = new QuietListener(server, connection, player, cookie);
        level.addNewPlayer(player);
        // Relative (4.5, 1, 1.5) is the centre of block column x=4, z=1, standing on top of the
        // y=0 floor.
        Vec3 pos = helper.absoluteVec(new Vec3(4.5, 1, 1.5));
        player.moveTo(pos.x, pos.y, pos.z, 0, 0);
        // Yaw 0 faces south (+Z), toward the developer block the learning test places at relative
        // z=3.
        face(player, 0);
        return player;
    }

    /** Sets the player's body and head yaw. */
    private static void face(ServerPlayer player, float yaw) {
        player.setYRot(yaw);
        player.setYHeadRot(yaw);
    }

    /**
     * Drops every outgoing packet, since the test player has no real client.
     */
    private static final class QuietListener extends ServerGamePacketListenerImpl {
        QuietListener(MinecraftServer server, Connection connection, ServerPlayer player,
                CommonListenerCookie cookie) {
            super(server, connection, player, cookie);
        }

        @Override
        public void send(Packet<?> packet) {}

        @Override
        public void send(Packet<?> packet, PacketSendListener listener) {}
    }

    /**
     * Lays a 9x9 stone floor at relative y=0, covering x and z from 0 to 8. Only the learning test
     * calls it.
     */
    private static void floor(GameTestHelper helper) {
        for (int x = 0; x < 9; x++)
            for (int z = 0; z < 9; z++)
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
    }

    private static void check(GameTestHelper helper, boolean condition, String message) {
        // GameTestHelper.fail throws, so a failed check ends the test and later steps never run on
        // a bad state.
        if (!condition) helper.fail(message);
    }

    /** The ten meltdowner skills that can be bound to a key. */
    private static List<Skill> controllable() {
        // The order matters: the preset test places entry i at preset i / 4, slot i % 4.
        return List.of(
                Meltdowner.ELECTRON_BOMB.get(),
                Meltdowner.SCATTER_BOMB.get(),
                Meltdowner.LIGHT_SHIELD.get(),
                Meltdowner.MELTDOWNER.get(),
                Meltdowner.MINE_RAY_BASIC.get(),
                Meltdowner.RAY_BARRAGE.get(),
                Meltdowner.JET_ENGINE.get(),
                Meltdowner.MINE_RAY_EXPERT.get(),
                Meltdowner.MINE_RAY_LUCK.get(),
                Meltdowner.ELECTRON_MISSILE.get());
    }

    /** Learns {@code skill} through the menu the way a player does it. */
    private static void learn(GameTestHelper helper, ServerPlayer player,
                              DeveloperMenu menu, Skill skill, DeveloperType type) {
        // Learning has to be accepted before any ticks run; any other result fails the test right
        // away.
        DevelopResult started = menu.start(player, DevelopAction.learn(skill));
        check(helper, started == DevelopResult.OK,
                skill + " should start learning, was " + started);
        // Ticks the menu exactly as many times as DevelopRules computes for this skill's stims and
        // developer type, then expects the run to have ended OK with the skill recorded as
        // learned.
        int total = DevelopRules.totalTicks(skill.getLearningStims(), type);
        for (int i = 0; i < total; i++) menu.serverTick(player);
        check(helper, menu.getResult() == DevelopResult.OK,
                skill + " should finish OK, was " + menu.getResult());
        check(helper, AbilityData.get(player).isLearned(skill.getId()),
                skill + " should be learned");
    }

    @GameTest(template = EMPTY, timeoutTicks = 800)
    public static void wholeTreeLearnedInOrderWithAdvancedDeveloper(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = player(helper);
        AbilityData data = AbilityData.get(player);
        // Category and level are set before the menu opens and before any learn check reads them.
        data.setCategory(Meltdowner.ID);
        data.setLevel(5);

        // The developer block goes two blocks south of the player, at relative (4, 1, 3).
        BlockPos block = helper.absolutePos(new BlockPos(4, 1, 3));
        ModBlocks.DEVELOPER_ADVANCED.get()
                .place(helper.getLevel(), block, Direction.SOUTH);
        // Energy is filled before learning starts, and every learn call expects its run to end OK.
        DeveloperEnergyTesting.fill(helper.getLevel(), block);
        DeveloperType type = DeveloperType.ADVANCED;
        DeveloperMenu menu = DeveloperMenu.open(player, type, block);
        // If open returned null, check throws here, so the null menu is never used below.
        check(helper, menu != null, "advanced developer should open");

        Skill eb = Meltdowner.ELECTRON_BOMB.get();
        Skill ri = Meltdowner.RAD_INTENSIFY.get();
        Skill sb = Meltdowner.SCATTER_BOMB.get();
        Skill ls = Meltdowner.LIGHT_SHIELD.get();
        Skill md = Meltdowner.MELTDOWNER.get();
        Skill mrb = Meltdowner.MINE_RAY_BASIC.get();
        Skill rb = Meltdowner.RAY_BARRAGE.get();
        Skill je = Meltdowner.JET_ENGINE.get();
        Skill mre = Meltdowner.MINE_RAY_EXPERT.get();
        Skill mrl = Meltdowner.MINE_RAY_LUCK.get();
        Skill em = Meltdowner.ELECTRON_MISSILE.get();

        // Before the root is learned, every other skill lacks its parent.
        for (Skill s : List.of(ri, sb, ls, md, mrb, rb, je, mre, mrl, em)) {
            // Calls checkLearn on the skill directly, without the menu, and expects the
            // missing-parent result for all ten non-root skills.
            DevelopResult early = s.checkLearn(data, type);
            check(helper, early == DevelopResult.PARENT_NOT_MET,
                    s + " needs its parent, was " + early);
        }

        // Electron bomb is the root; its experience unlocks the next skills.
        learn(helper, player, menu, eb, type);

        // Electron bomb experience brackets the threshold for RAD_INTENSIFY: at 0.4 it is refused
        // and at 0.5 it is accepted, so the limit lies in (0.4, 0.5].
        data.setSkillExp(eb.getId(), 0.4F);
        refused(helper, player, menu, ri, DevelopResult.PARENT_NOT_MET);
        data.setSkillExp(eb.getId(), 0.5F);
        learn(helper, player, menu, ri, type);

        // At 0.5 the scatter bomb is still refused; at 0.8 it is accepted.
        refused(helper, player, menu, sb, DevelopResult.PARENT_NOT_MET);
        data.setSkillExp(eb.getId(), 0.8F);
        learn(helper, player, menu, sb, type);

        // Experience 0.8 is not enough for the light shield; 1.0 is.
        refused(helper, player, menu, ls, DevelopResult.PARENT_NOT_MET);
        data.setSkillExp(eb.getId(), 1.0F);
        learn(helper, player, menu, ls, type);

        // Meltdowner needs the scatter bomb as parent and the light shield as dependency.
        refused(helper, player, menu, md, DevelopResult.PARENT_NOT_MET);
        data.setSkillExp(sb.getId(), 0.8F);
        // With scatter bomb experience at 0.8 the parent check passes, but the light shield has no
        // experience yet, so the dependency check fails. The parent is reported before the
        // dependency.
        refused(helper, player, menu, md, DevelopResult.DEPENDENCY_NOT_MET);
        data.setSkillExp(ls.getId(), 0.8F);
        learn(helper, player, menu, md, type);

        refused(helper, player, menu, mrb, DevelopResult.PARENT_NOT_MET);
        // Meltdowner experience of 0.3 unlocks the basic mine ray.
        data.setSkillExp(md.getId(), 0.3F);
        learn(helper, player, menu, mrb, type);

        refused(helper, player, menu, rb, DevelopResult.PARENT_NOT_MET);
        // Ray barrage is refused at 0.3 and accepted at 0.5.
        data.setSkillExp(md.getId(), 0.5F);
        learn(helper, player, menu, rb, type);

        refused(helper, player, menu, je, DevelopResult.PARENT_NOT_MET);
        // The jet engine is refused at 0.5 and needs 1.0.
        data.setSkillExp(md.getId(), 1.0F);
        learn(helper, player, menu, je, type);

        refused(helper, player, menu, mre, DevelopResult.PARENT_NOT_MET);
        // The expert mine ray hangs off the basic mine ray, at 0.8.
        data.setSkillExp(mrb.getId(), 0.8F);
        learn(helper, player, menu, mre, type);

        refused(helper, player, menu, mrl, DevelopResult.PARENT_NOT_MET);
        // The lucky mine ray hangs off the expert mine ray, at 1.0.
        data.setSkillExp(mre.getId(), 1.0F);
        learn(helper, player, menu, mrl, type);

        refused(helper, player, menu, em, DevelopResult.PARENT_NOT_MET);
        // The electron missile hangs off the jet engine, at 0.3.
        data.setSkillExp(je.getId(), 0.3F);
        learn(helper, player, menu, em, type);

        // Eleven means the root plus the ten skills learned after it.
        check(helper, data.getLearnedSkills().size() == 11,
                "eleven skills learned, was " + data.getLearnedSkills());
        // Closes the developer menu the player has open before the test passes.
        player.closeContainer();
        helper.succeed();
    }

    /** Asserts {@code start} is refused with {@code expected}. */
    private static void refused(GameTestHelper helper, ServerPlayer player, DeveloperMenu menu,
                                Skill skill, DevelopResult expected) {
        // Goes through menu.start rather than checkLearn, so the refusal is checked on the same
        // path a player uses.
        DevelopResult result = menu.start(player, DevelopAction.learn(skill));
        check(helper, result == expected,
                skill + " must be refused with " + expected + ", was " + result);
    }

    // ---------------------------------------------------------------------
    // Using them: no skill starts unless learned, and ability mode is on.
    // ---------------------------------------------------------------------

    @GameTest(template = EMPTY)
    public static void noSkillStartsWithAbilityModeOff(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbilityData data = AbilityData.get(player);
        data.setCategory(Meltdowner.ID);
        data.setLevel(5);
        // Learned, but the ability mode is off.
        for (Skill s : controllable()) data.learnSkill(s.getId());
        CPData cp = CPData.get(player);
        // CP is filled so that only ability mode can cause a refusal.
        cp.recoverAll();
        cp.setActivated(player, false);

        for (Skill s : controllable()) {
            // All ten skills are learned and CP is full, so MODE_OFF can come only from the mode
            // switch.
            StartResult result = SkillContexts.validateStart(player, s);
            check(helper, result == StartResult.MODE_OFF,
                    s + " must need ability mode, was " + result);
        }

        // The same player, with only the mode switched on, must now get OK for every skill.
        cp.setActivated(player, true);
        for (Skill s : controllable()) {
            StartResult result = SkillContexts.validateStart(player, s);
            check(helper, result == StartResult.OK,
                    s + " should start with mode on, was " + result);
        }
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void unlearnedSkillsAreRefusedEvenWithModeOn(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbilityData data = AbilityData.get(player);
        data.setCategory(Meltdowner.ID);
        data.setLevel(5);
        CPData cp = CPData.get(player);
        cp.recoverAll();
        cp.setActivated(player, true);

        // Mode is on and CP is full, but nothing is learned, so each skill must report
        // NOT_LEARNED.
        for (Skill s : controllable()) {
            StartResult result = SkillContexts.validateStart(player, s);
            check(helper, result == StartResult.NOT_LEARNED,
                    s + " must be refused if not learned, was " + result);
        }
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void passiveAndGenericsHaveNoKeyAndCannotBeInPresets(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbilityData data = AbilityData.get(player);
        data.setCategory(Meltdowner.ID);
        data.setLevel(5);
        CPData cp = CPData.get(player);
        cp.recoverAll();
        cp.setActivated(player, true);

        // The passive and the generic skills have no key to start them.
        java.util.List<Skill> noKey = new java.util.ArrayList<>();
        noKey.add(Meltdowner.RAD_INTENSIFY.get());
        // Adds every entry in the GENERICS map to the skills that have no key.
        Meltdowner.GENERICS.values().forEach(holder -> noKey.add(holder.get()));

        for (Skill s : noKey) {
            // Each skill is learned first, so the refusal comes from it being not controllable
            // rather than not learned.
            data.learnSkill(s.getId());
            StartResult start = SkillContexts.validateStart(player, s);
            check(helper, start == StartResult.NOT_CONTROLLABLE,
                    s + " has no key, was " + start);
            // Tries to put the skill into preset 0, slot 0.
            PresetRules.Result edit = PresetRules.applyEdit(player, 0, 0, s.getId());
            check(helper, edit == PresetRules.Result.NOT_CONTROLLABLE,
                    s + " not allowed in presets, was " + edit);
        }
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void everyMeltdownerActiveSkillFitsInPresetsWithoutDuplicates(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbilityData data = AbilityData.get(player);
        data.setCategory(Meltdowner.ID);
        data.setLevel(5);
        java.util.List<Skill> skills = controllable();
        for (Skill s : skills) data.learnSkill(s.getId());
        // RAD_INTENSIFY is learned but never placed; it only adds a learned passive alongside the
        // ten.
        data.learnSkill(Meltdowner.RAD_INTENSIFY.get().getId());

        // Ten controllable skills fit in four slots per preset across three presets.
        for (int i = 0; i < skills.size(); i++) {
            net.minecraft.resources.ResourceLocation id = skills.get(i).getId();
            // i / 4 and i % 4 spread the list over the presets: i = 9 goes to preset 2, slot 1.
            // Presets 0 and 1 are filled, and preset 2 uses slots 0 and 1.
            PresetRules.Result result = PresetRules.applyEdit(player, i / 4, i % 4, id);
            check(helper, result == PresetRules.Result.OK,
                    id + " should fit in a preset, was " + result);
        }

        // A second copy of one is refused.
        PresetRules.Result dup = PresetRules.applyEdit(
                player, 0, 3, skills.get(0).getId());
        // Preset 0 already holds the electron bomb in slot 0. Writing it again into slot 3, which
        // holds the meltdowner, must be refused as a duplicate.
        check(helper, dup == PresetRules.Result.DUPLICATE,
                "duplicate in a preset must be refused, was " + dup);
        helper.succeed();
    }
}
