package com.bribevan.gametest;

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
import com.bribevan.ability.teleporter.Teleporter;
import com.bribevan.registry.ModBlocks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Checks that every registered teleporter skill can be learned by a new player
 * through a developer, and the rules that govern starting skills and filling
 * presets.
 */
@GameTestHolder("bribevan")
@PrefixGameTestTemplate(false)
@SuppressWarnings({"deprecation", "unchecked"})
public class TeleporterIntegrationGameTests {
    private static final String EMPTY = "empty";

    // Builds a server player with no real client. The random UUID keeps players from separate
    // tests distinct.
    private static ServerPlayer player(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();
        var cookie = CommonListenerCookie.createInitial(
                new com.mojang.authlib.GameProfile(
                        java.util.UUID.randomUUID(), "test-tp-integration"), false);
        ServerPlayer player = new ServerPlayer(server, level, cookie.gameProfile(), cookie.clientInformation());
        var connection = new net.minecraft.network.Connection(
                net.minecraft.network.protocol.PacketFlow.SERVERBOUND);
        // Registers the connection as a handler on an in-memory Netty channel, so it has a live
        // channel without a socket.
        new io.netty.channel.embedded.EmbeddedChannel(connection);
        // Set before the player is added to the level, so anything sent to it from then on goes to
        // the dropping listener.
        player.connection = new QuietListener(server, connection, player, cookie);
        level.addNewPlayer(player);
        // The centre of block (4, 1) just above the stone floor, two blocks short of the developer
        // at z = 3. Yaw 0 faces +z, towards it.
        Vec3 base = helper.absoluteVec(new Vec3(4.5, 1.0, 1.5));
        player.moveTo(base.x, base.y, base.z, 0f, 0f);
        face(player, 0f);
        return player;
    }

    // Takes a player made by player() out of its level again, leaving its channel and listener
    // unreferenced.
    private static void remove(ServerPlayer player) {
        player.serverLevel().removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
    }

    private static void face(ServerPlayer player, float yaw) {
        player.setYRot(yaw);
        player.setYHeadRot(yaw);
    }

    /**
     * Listener for a test player that is never really logged in: it drops
     * every packet.
     */
    private static final class QuietListener extends net.minecraft.server.network.ServerGamePacketListenerImpl {
        QuietListener(MinecraftServer server, net.minecraft.network.Connection connection,
                      ServerPlayer player, net.minecraft.server.network.CommonListenerCookie cookie) {
            super(server, connection, player, cookie);
        }

        /**
         * Both send overloads are overridden, so no packet reaches the embedded channel.
         */
        @Override public void send(net.minecraft.network.protocol.Packet<?> packet) {}
        @Override public void send(net.minecraft.network.protocol.Packet<?> packet,
                                   net.minecraft.network.PacketSendListener listener) {}
    }

    /**
     * A 9x9 stone floor under the test area.
     */
    private static void floor(GameTestHelper helper) {
        // Relative layer y = 0 across x and z 0..8.
        for (int dx = 0; dx < 9; dx++) {
            for (int dz = 0; dz < 9; dz++) {
                helper.setBlock(new BlockPos(dx, 0, dz), Blocks.STONE);
            }
        }
    }

    private static void check(GameTestHelper helper, boolean condition, String message) {
        if (!condition) helper.fail(message);
    }

    /** Every teleporter skill that takes an activation key. */
    private static List<Skill> controllable() {
        // Order matters for the preset test: the seven skills map to group 0, slots 0-3, then
        // group 1, slots 0-2.
        return List.of(
                Teleporter.THREATENING_TELEPORT.get(),
                Teleporter.PENETRATE_TELEPORT.get(),
                Teleporter.MARK_TELEPORT.get(),
                Teleporter.FLESH_RIPPING.get(),
                Teleporter.LOCATION_TELEPORT.get(),
                Teleporter.SHIFT_TP.get(),
                Teleporter.FLASHING.get());
    }

    /**
     * Drive one learn through the real developer menu: start it, give it the
     * ticks DevelopRules asks for, check it went through.
     */
    private static void learn(GameTestHelper helper, ServerPlayer player,
                              DeveloperMenu menu, Skill skill, DeveloperType type) {
        DevelopResult started = menu.start(player, DevelopAction.learn(skill));
        check(helper, started == DevelopResult.OK, skill + " should start learning, was " + started);
        // Ticks the menu exactly as many times as DevelopRules says this skill takes on this
        // developer type, and then expects a finished OK result.
        int ticks = DevelopRules.totalTicks(skill.getLearningStims(), type);
        for (int i = 0; i < ticks; i++) menu.serverTick(player);
        check(helper, menu.getResult() == DevelopResult.OK,
                skill + " should finish OK, was " + menu.getResult());
        check(helper, AbilityData.get(player).isLearned(skill.getId()),
                skill + " should be learned");
    }

    // Only starts the learn and checks its result; it does not tick the menu.
    private static void refused(GameTestHelper helper, ServerPlayer player,
                                DeveloperMenu menu, Skill skill, DevelopResult expected) {
        DevelopResult result = menu.start(player, DevelopAction.learn(skill));
        check(helper, result == expected,
                skill + " must be refused with " + expected + ", was " + result);
    }

    // ---------------------- whole tree through a developer -------------------

    /**
     * Learns the whole teleporter tree in order through a placed advanced
     * developer, checking that each skill is refused until the experience in
     * its parent and its dependency is high enough.
     */
    @GameTest(template = EMPTY, timeoutTicks = 800)
    public static void wholeTreeLearnedInOrderWithAdvancedDeveloper(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = player(helper);
        try {
        AbilityData data = AbilityData.get(player);
        data.setCategory(Teleporter.ID);
        data.setLevel(5);

        BlockPos devPos = helper.absolutePos(new BlockPos(4, 1, 3));
        ModBlocks.DEVELOPER_ADVANCED.get()
                .place(helper.getLevel(), devPos, Direction.SOUTH);

        // Give the developer energy to draw on.
        DeveloperEnergyTesting.fill(helper.getLevel(), devPos);

        DeveloperType type = DeveloperType.ADVANCED;
        DeveloperMenu menu = DeveloperMenu.open(player, type, devPos);
        // fail throws, so a null menu stops the test here.
        check(helper, menu != null, "advanced developer should open");

        Skill threatening = Teleporter.THREATENING_TELEPORT.get();
        Skill dimFolding = Teleporter.DIM_FOLDING.get();
        Skill penetrate = Teleporter.PENETRATE_TELEPORT.get();
        Skill mark = Teleporter.MARK_TELEPORT.get();
        Skill flesh = Teleporter.FLESH_RIPPING.get();
        Skill location = Teleporter.LOCATION_TELEPORT.get();
        Skill shift = Teleporter.SHIFT_TP.get();
        Skill spaceFluct = Teleporter.SPACE_FLUCT.get();
        Skill flashing = Teleporter.FLASHING.get();

        // Nothing but the root can be learned before its parent.
        for (Skill s : List.of(dimFolding, penetrate, mark, flesh, location, shift, spaceFluct, flashing)) {
            // Checks the rule directly on the data, without going through the menu.
            DevelopResult early = s.checkLearn(data, type);
            check(helper, early == DevelopResult.PARENT_NOT_MET,
                    s + " needs its parent, was " + early);
        }

        // ── root ────────────────────────────────────────────────────────────
        learn(helper, player, menu, threatening, type);

        // ── a passive under a controllable parent ───────────────────────────
        // dim_folding opens at 20% of threatening_teleport; 10% is not enough.
        data.setSkillExp(threatening.getId(), 0.1f);
        // Thresholds are fractions of the parent's experience. Here 0.1 is refused, and 0.2 is
        // enough.
        refused(helper, player, menu, dimFolding, DevelopResult.PARENT_NOT_MET);
        data.setSkillExp(threatening.getId(), 0.2f);
        learn(helper, player, menu, dimFolding, type);

        // At 40% of threatening_teleport, penetrate_teleport is still locked
        // but mark_teleport is not.
        data.setSkillExp(threatening.getId(), 0.4f);
        // Penetrate needs more than 0.4 of threatening; it is learned below at 0.5.
        refused(helper, player, menu, penetrate, DevelopResult.PARENT_NOT_MET);

        learn(helper, player, menu, mark, type);

        // ── parent met, dependency not ──────────────────────────────────────
        data.setSkillExp(threatening.getId(), 0.5f);
        learn(helper, player, menu, penetrate, type);

        // flesh_ripping's parent is mark_teleport, its dependency penetrate_teleport.
        refused(helper, player, menu, flesh, DevelopResult.PARENT_NOT_MET);
        data.setSkillExp(mark.getId(), 0.5f);
        refused(helper, player, menu, flesh, DevelopResult.DEPENDENCY_NOT_MET);
        data.setSkillExp(penetrate.getId(), 0.5f);
        learn(helper, player, menu, flesh, type);

        // location_teleport's parent is penetrate_teleport, its dependency mark_teleport.
        refused(helper, player, menu, location, DevelopResult.PARENT_NOT_MET);
        // Penetrate at 0.5 was enough as flesh_ripping's dependency but not as location_teleport's
        // parent. At 0.8 the parent passes, and mark at 0.5 still fails as the dependency.
        data.setSkillExp(penetrate.getId(), 0.8f);
        refused(helper, player, menu, location, DevelopResult.DEPENDENCY_NOT_MET);
        data.setSkillExp(mark.getId(), 0.8f);
        learn(helper, player, menu, location, type);

        // shift_tp opens with experience in location_teleport.
        refused(helper, player, menu, shift, DevelopResult.PARENT_NOT_MET);
        data.setSkillExp(location.getId(), 0.5f);
        learn(helper, player, menu, shift, type);

        // space_fluct is learnable at this point too.
        learn(helper, player, menu, spaceFluct, type);

        // flashing opens with experience in shift_tp.
        refused(helper, player, menu, flashing, DevelopResult.PARENT_NOT_MET);
        data.setSkillExp(shift.getId(), 0.8f);
        learn(helper, player, menu, flashing, type);

        // Nine means the root plus the eight skills learned after it.
        check(helper, data.getLearnedSkills().size() == 9,
                "nine skills learned, was " + data.getLearnedSkills());
        player.closeContainer();
        helper.succeed();
        } finally {
            remove(player);
        }
    }

    // ---------------------- ability mode -------------------------------------

    /**
     * With ability mode off no controllable skill starts; with it on, every
     * learned one does.
     */
    @GameTest(template = EMPTY)
    public static void noSkillStartsWithAbilityModeOff(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        try {
        AbilityData data = AbilityData.get(player);
        data.setCategory(Teleporter.ID);
        data.setLevel(5);
        // Skills are learned directly on the data, bypassing the developer.
        for (Skill s : controllable()) data.learnSkill(s.getId());

        CPData cp = CPData.get(player);
        // A full CP pool leaves ability mode as the only gate that changes between the two loops.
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
        } finally {
            remove(player);
        }
    }

    /**
     * An unlearned skill is refused even with a full pool and ability mode on.
     */
    @GameTest(template = EMPTY)
    public static void unlearnedSkillsAreRefusedEvenWithModeOn(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        try {
        AbilityData data = AbilityData.get(player);
        data.setCategory(Teleporter.ID);
        data.setLevel(5);

        CPData cp = CPData.get(player);
        cp.recoverAll();
        cp.setActivated(player, true);

        // NOT_LEARNED is returned even though the pool is full and ability mode is on.
        for (Skill s : controllable()) {
            StartResult result = SkillContexts.validateStart(player, s);
            check(helper, result == StartResult.NOT_LEARNED,
                    s + " must be refused if not learned, was " + result);
        }
        helper.succeed();
        } finally {
            remove(player);
        }
    }

    // ---------------------- passives and generics stay out -------------------

    /**
     * The passive and generic teleporter skills have no activation key, so
     * they must neither start nor be put in a preset.
     */
    @GameTest(template = EMPTY)
    public static void passivesAndGenericsHaveNoKeyAndCannotBeInPresets(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        try {
        AbilityData data = AbilityData.get(player);
        data.setCategory(Teleporter.ID);
        data.setLevel(5);
        CPData cp = CPData.get(player);
        cp.recoverAll();
        cp.setActivated(player, true);

        List<Skill> noKey = new ArrayList<>();
        noKey.add(Teleporter.DIM_FOLDING.get());
        noKey.add(Teleporter.SPACE_FLUCT.get());
        // Every generic skill is included, whatever the map holds.
        Teleporter.GENERICS.values().forEach(h -> noKey.add(h.get()));

        for (Skill s : noKey) {
            // Learned first, so each refusal below comes from having no key rather than from not
            // being learned.
            data.learnSkill(s.getId());

            StartResult start = SkillContexts.validateStart(player, s);
            check(helper, start == StartResult.NOT_CONTROLLABLE,
                    s + " has no key, was " + start);

            // The other gate: it cannot be put in a preset either.
            PresetRules.Result edit = PresetRules.applyEdit(player, 0, 0, s.getId());
            check(helper, edit == PresetRules.Result.NOT_CONTROLLABLE,
                    s + " not allowed in presets, was " + edit);
        }
        helper.succeed();
        } finally {
            remove(player);
        }
    }

    // ---------------------- presets hold every active skill ------------------

    /**
     * Every teleporter skill that takes an activation key fits in the presets,
     * four per group, and no skill goes into one group twice.
     */
    @GameTest(template = EMPTY)
    public static void everyTeleporterActiveSkillFitsInPresetsWithoutDuplicates(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        try {
        AbilityData data = AbilityData.get(player);
        data.setCategory(Teleporter.ID);
        data.setLevel(5);

        List<Skill> skills = controllable();
        for (Skill s : skills) data.learnSkill(s.getId());
        // Learn the two passives as well.
        data.learnSkill(Teleporter.DIM_FOLDING.get().getId());
        data.learnSkill(Teleporter.SPACE_FLUCT.get().getId());

        for (int i = 0; i < skills.size(); i++) {
            ResourceLocation id = skills.get(i).getId();
            // Four slots per group: for example, i = 5 goes to group 1, slot 1.
            PresetRules.Result result = PresetRules.applyEdit(player, i / 4, i % 4, id);
            check(helper, result == PresetRules.Result.OK,
                    id + " should fit in a preset, was " + result);
        }

        // And nowhere twice in one group.
        PresetRules.Result dup = PresetRules.applyEdit(player, 0, 3, skills.get(0).getId());
        check(helper, dup == PresetRules.Result.DUPLICATE,
                "duplicate in a preset must be refused, was " + dup);
        helper.succeed();
        } finally {
            remove(player);
        }
    }
}
