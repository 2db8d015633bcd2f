/*
 * Game tests that exercise the Electromaster category as a whole with a packet-dropping fake
 * player at level 5. One test places a powered advanced developer and learns the nine controllable
 * skills through the real menu. It raises skill experience between steps and checks that each
 * unmet parent or dependency is refused with the expected DevelopResult. The others call
 * SkillContexts.validateStart and PresetRules.applyEdit directly to cover the ability-mode gate,
 * the not-learned refusal, generic skills that can neither start nor go in a preset, and presets
 * that take each controllable skill once but reject a repeat.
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
import com.bribevan.ability.electromaster.Electromaster;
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
import net.minecraft.resources.ResourceLocation;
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
 * The whole Electromaster tree as a system: level 5, the advanced developer, every
 * prerequisite, the ability-mode gate, the generic-skill rules and the preset limits.
 */
@GameTestHolder("bribevan")
@PrefixGameTestTemplate(false)
public class ElectromasterIntegrationGameTests {

    /**
     * Template shared by all tests; only the developer test lays a floor on it.
     */
    private static final String EMPTY = "empty";

    /**
     * Same fake-player setup as the Directed Shock tests, but with a fixed name (each call still
     * gets a random UUID), standing at (4.5, 1, 1.5) facing +Z, two blocks before the developer at
     * (4, 1, 3).
     */
    private static ServerPlayer player(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.randomUUID(), "test-integration-player"), false);
        ServerPlayer player = new ServerPlayer(server, level, cookie.gameProfile(),
                cookie.clientInformation());
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // The in-memory Netty channel gives the connection a live channel without a socket.
        new EmbeddedChannel(connection);
        // Installed before the player joins the level, so every outgoing packet from then on is
        // dropped.
        player.connection = new QuietListener(server, connection, player, cookie);
        level.addNewPlayer(player);
        Vec3 pos = helper.absoluteVec(new Vec3(4.5, 1.0, 1.5));
        player.moveTo(pos.x, pos.y, pos.z, 0.0F, 0.0F);
        player.setYHeadRot(0.0F);
        return player;
    }

    private static final class QuietListener extends ServerGamePacketListenerImpl {
        QuietListener(MinecraftServer server, Connection connection, ServerPlayer player,
                      CommonListenerCookie cookie) {
            super(server, connection, player, cookie);
        }

        /**
         * Both send overloads discard their packet.
         */
        @Override
        public void send(Packet<?> packet) {
        }

        public void send(Packet<?> packet, PacketSendListener listener) {
        }
    }

    /**
     * A 9 by 9 stone floor at relative y 0, so the developer block placed at y 1 rests on stone.
     */
    private static void floor(GameTestHelper helper) {
        for (int x = 0; x < 9; x++) {
            for (int z = 0; z < 9; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
            }
        }
    }

    /**
     * fail throws, so the test stops at the first failed check.
     */
    private static void check(GameTestHelper helper, boolean condition, String message) {
        if (!condition) {
            helper.fail(message);
        }
    }

    /** Every controllable Electromaster skill. */
    private static List<Skill> controllable() {
        // The order matters to the preset test: index i goes to preset i / 4, slot i % 4.
        return List.of(
                Electromaster.ARC_GEN.get(),
                Electromaster.CHARGING.get(),
                Electromaster.BODY_INTENSIFY.get(),
                Electromaster.MAG_MOVEMENT.get(),
                Electromaster.THUNDER_BOLT.get(),
                Electromaster.MAG_MANIP.get(),
                Electromaster.RAILGUN.get(),
                Electromaster.MINE_DETECT.get(),
                Electromaster.THUNDER_CLAP.get());
    }

    /**
     * Run one skill's learning from start to finish through the real menu: ticks until done,
     * result and learned flag checked. The caller sets the experience beforehand to allow
     * or forbid the skill.
     */
    private static void learn(GameTestHelper helper, ServerPlayer player, DeveloperMenu menu,
                              Skill skill, DeveloperType type) {
        // The learn action starts through the menu itself, so the refusals the tree test expects
        // come from the same path; anything but OK fails with the returned result.
        DevelopResult started = menu.start(player, DevelopAction.learn(skill));
        check(helper, started == DevelopResult.OK, skill + " should start learning, was " + started);
        // The tick count comes from the skill's learning stims and the developer type. The loop
        // runs exactly that many menu ticks inside the test method, so no game time passes while
        // learning.
        int n = DevelopRules.totalTicks(skill.getLearningStims(), type);
        for (int i = 0; i < n; i++) {
            menu.serverTick(player);
        }
        // After exactly the computed ticks the menu must report OK and the skill must be in the
        // learned set.
        check(helper, menu.getResult() == DevelopResult.OK,
                skill + " should finish OK, was " + menu.getResult());
        check(helper, AbilityData.get(player).isLearned(skill.getId()), skill + " should be learned");
    }

    /**
     * The whole level-5 Electromaster tree under one player: the advanced developer learns
     * all nine skills in an order every prerequisite allows, with experience set between the
     * steps, and each missing prerequisite is refused on the way.
     */
    @GameTest(template = EMPTY, timeoutTicks = 400)
    public static void wholeTreeLearnedInOrderWithAdvancedDeveloper(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = player(helper);
        AbilityData data = AbilityData.get(player);
        data.setCategory(Electromaster.ID);
        // Category and level are set directly; only the skills themselves are learned through the
        // developer.
        data.setLevel(5);
        // Advanced developer, placed and filled with energy
        BlockPos block = helper.absolutePos(new BlockPos(4, 1, 3));
        // Placed facing south at the absolute position, then filled with energy before the menu is
        // opened against that same position.
        ModBlocks.DEVELOPER_ADVANCED.get().place(helper.getLevel(), block, Direction.SOUTH);
        DeveloperEnergyTesting.fill(helper.getLevel(), block);
        DeveloperType type = DeveloperType.ADVANCED;
        DeveloperMenu menu = DeveloperMenu.open(player, type, block);
        // Every later step goes through this menu, so a null here ends the test before any of
        // them.
        check(helper, menu != null, "advanced developer should open");

        Skill arcGen = Electromaster.ARC_GEN.get();
        Skill charging = Electromaster.CHARGING.get();
        Skill magMovement = Electromaster.MAG_MOVEMENT.get();
        Skill magManip = Electromaster.MAG_MANIP.get();
        Skill thunderBolt = Electromaster.THUNDER_BOLT.get();
        Skill railgun = Electromaster.RAILGUN.get();
        Skill mineDetect = Electromaster.MINE_DETECT.get();
        Skill bodyIntensify = Electromaster.BODY_INTENSIFY.get();
        Skill thunderClap = Electromaster.THUNDER_CLAP.get();

        // Nothing learned yet: skills with a parent are refused
        for (Skill s : List.of(charging, magMovement, thunderBolt, railgun)) {
            // checkLearn applies the rule without the menu. Each of these four skills has a
            // parent, so with nothing learned all four must give PARENT_NOT_MET.
            DevelopResult early = s.checkLearn(data, type);
            check(helper, early == DevelopResult.PARENT_NOT_MET,
                    s + " needs its parent, was " + early);
        }

        // 1. arc_gen: no parent, learn straight away
        learn(helper, player, menu, arcGen, type);
        // The exp set after each learn is what the following steps rely on. The next learns must
        // succeed with these values, while the refusals below come from values left under 1.0,
        // such as arc_gen at 0.3 and charging at 0.7.
        data.setSkillExp(arcGen.getId(), 0.3F);

        // 2. charging
        learn(helper, player, menu, charging, type);
        data.setSkillExp(charging.getId(), 0.7F);

        // 3. mag_movement
        learn(helper, player, menu, magMovement, type);
        data.setSkillExp(magMovement.getId(), 0.5F);

        // 4. mag_manip
        learn(helper, player, menu, magManip, type);

        // 5. thunder_bolt
        learn(helper, player, menu, thunderBolt, type);
        data.setSkillExp(thunderBolt.getId(), 0.3F);

        // 6. railgun: requires mag_manip >= 1.0 - refused while it is below
        DevelopResult refused = menu.start(player, DevelopAction.learn(railgun));
        // mag_manip was learned but left at exp 0, so railgun is refused as DEPENDENCY_NOT_MET
        // rather than PARENT_NOT_MET; raising mag_manip to 1.0 lifts the block.
        check(helper, refused == DevelopResult.DEPENDENCY_NOT_MET,
                "railgun must be refused while mag_manip < 1.0");
        data.setSkillExp(magManip.getId(), 1.0F);
        learn(helper, player, menu, railgun, type);

        // 7. mine_detect
        learn(helper, player, menu, mineDetect, type);

        // 8. body_intensify: needs arc_gen >= 1.0 AND charging >= 1.0
        refused = menu.start(player, DevelopAction.learn(bodyIntensify));
        // Two refusals of different kinds. With arc_gen at 0.3 the result is PARENT_NOT_MET; once
        // arc_gen is at 1.0, charging at 0.7 still blocks as DEPENDENCY_NOT_MET, so both must
        // reach 1.0 before learning succeeds.
        check(helper, refused == DevelopResult.PARENT_NOT_MET,
                "body_intensify must be refused while arc_gen < 1.0");
        data.setSkillExp(arcGen.getId(), 1.0F);
        refused = menu.start(player, DevelopAction.learn(bodyIntensify));
        check(helper, refused == DevelopResult.DEPENDENCY_NOT_MET,
                "body_intensify must be refused while charging < 1.0");
        data.setSkillExp(charging.getId(), 1.0F);
        learn(helper, player, menu, bodyIntensify, type);

        // 9. thunder_clap: requires thunder_bolt >= 1.0
        refused = menu.start(player, DevelopAction.learn(thunderClap));
        // thunder_bolt was left at 0.3 after its learn, so thunder_clap stays refused until it is
        // raised to 1.0.
        check(helper, refused == DevelopResult.PARENT_NOT_MET,
                "thunder_clap must be refused while thunder_bolt < 1.0");
        data.setSkillExp(thunderBolt.getId(), 1.0F);
        learn(helper, player, menu, thunderClap, type);

        // Exactly nine entries: the skills learned above and nothing more.
        check(helper, data.getLearnedSkills().size() == 9,
                "nine skills learned, was " + data.getLearnedSkills());
        // Closes the developer menu opened for this test before it succeeds.
        player.closeContainer();
        helper.succeed();
    }

    // ==================== The ability-mode key as a gate ====================

    /**
     * With ability mode off no controllable skill can start, even when learned; turning it
     * on lets every one of them start.
     */
    @GameTest(template = EMPTY)
    public static void noSkillStartsWithAbilityModeOff(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbilityData data = AbilityData.get(player);
        data.setCategory(Electromaster.ID);
        data.setLevel(5);
        for (Skill s : controllable()) {
            // Every controllable skill is learned directly, so a not-learned refusal cannot mask
            // the mode check.
            data.learnSkill(s.getId());
        }
        CPData cp = CPData.get(player);
        // CP is full and only the activation flag changes between the two passes, so MODE_OFF in
        // the first pass and OK in the second come from that flag alone.
        cp.recoverAll();
        cp.setActivated(player, false);

        for (Skill s : controllable()) {
            StartResult result = SkillContexts.validateStart(player, s);
            check(helper, result == StartResult.MODE_OFF,
                    s + " must need ability mode, was " + result);
        }

        cp.setActivated(player, true);
        for (Skill s : controllable()) {
            StartResult result = SkillContexts.validateStart(player, s);
            check(helper, result == StartResult.OK,
                    s + " should start with mode on, was " + result);
        }
        helper.succeed();
    }

    /**
     * With ability mode on, every skill that is not learned yet is refused as NOT_LEARNED.
     */
    @GameTest(template = EMPTY)
    public static void unlearnedSkillsAreRefusedEvenWithModeOn(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbilityData data = AbilityData.get(player);
        data.setCategory(Electromaster.ID);
        data.setLevel(5);
        // Mode on and CP full but nothing learned, so NOT_LEARNED must be the result for all nine.
        CPData cp = CPData.get(player);
        cp.recoverAll();
        cp.setActivated(player, true);

        for (Skill s : controllable()) {
            StartResult result = SkillContexts.validateStart(player, s);
            check(helper, result == StartResult.NOT_LEARNED,
                    s + " must be refused if not learned, was " + result);
        }
        helper.succeed();
    }

    // ==================== Passives and presets ====================

    /**
     * The Electromaster generic skills have no key: even when learned they cannot be started
     * and cannot be placed in a preset.
     */
    @GameTest(template = EMPTY)
    public static void genericsHaveNoKeyAndCannotBeInPresets(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbilityData data = AbilityData.get(player);
        data.setCategory(Electromaster.ID);
        data.setLevel(5);
        CPData cp = CPData.get(player);
        cp.recoverAll();
        cp.setActivated(player, true);

        Electromaster.GENERICS.values().forEach(holder -> {
            Skill s = holder.get();
            // Each generic is learned first, so its refusals come from having no key rather than
            // from being unlearned.
            data.learnSkill(s.getId());

            // Rule 1: it cannot be started
            StartResult start = SkillContexts.validateStart(player, s);
            check(helper, start == StartResult.NOT_CONTROLLABLE,
                    s + " has no key, was " + start);

            // Rule 2: a preset cannot hold it
            PresetRules.Result edit = PresetRules.applyEdit(player, 0, 0, s.getId());
            // Every generic is tried in preset 0, slot 0, and must be refused for the same
            // NOT_CONTROLLABLE reason as its start.
            check(helper, edit == PresetRules.Result.NOT_CONTROLLABLE,
                    s + " not allowed in presets, was " + edit);
        });
        helper.succeed();
    }

    /**
     * Every controllable skill learned: the nine Electromaster skills are placed into the
     * presets four slots at a time and all placements succeed (OK), while placing a skill a
     * second time in the same preset is refused (DUPLICATE).
     */
    @GameTest(template = EMPTY)
    public static void everyElectromasterSkillFitsInPresetsWithoutDuplicates(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbilityData data = AbilityData.get(player);
        data.setCategory(Electromaster.ID);
        data.setLevel(5);
        List<Skill> skills = controllable();
        for (Skill s : skills) {
            // Learned directly, so the preset edits judge only the skills themselves.
            data.learnSkill(s.getId());
        }
        for (int i = 0; i < skills.size(); i++) {
            ResourceLocation id = skills.get(i).getId();
            // Nine skills spread over presets 0 to 2: indices 0 to 3 fill preset 0, 4 to 7 fill
            // preset 1, and index 8 lands in preset 2, slot 0.
            PresetRules.Result result = PresetRules.applyEdit(player, i / 4, i % 4, id);
            check(helper, result == PresetRules.Result.OK,
                    id + " should fit in a preset, was " + result);
        }
        // Index 0 already sits in preset 0, slot 0, so putting it into slot 3 of the same preset
        // must give DUPLICATE.
        PresetRules.Result dup = PresetRules.applyEdit(player, 0, 3, skills.get(0).getId());
        check(helper, dup == PresetRules.Result.DUPLICATE,
                "duplicate in a preset must be refused, was " + dup);
        helper.succeed();
    }
}
