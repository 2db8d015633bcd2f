package com.bribevan.gametest;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.bribevan.ability.AbilityRegistries;
import com.bribevan.ability.Category;
import com.bribevan.ability.Skill;
import com.bribevan.ability.context.SkillContexts;
import com.bribevan.ability.context.StartResult;
import com.bribevan.ability.data.AbilityData;
import com.bribevan.ability.data.CPData;
import com.bribevan.ability.teleporter.Teleporter;
import com.bribevan.ability.vecmanip.StormWingSkill;
import com.bribevan.ability.vecmanip.VecDeviationSkill;
import com.bribevan.ability.vecmanip.VecManip;
import com.bribevan.network.SkillContextActionPayload;

import io.netty.channel.embedded.EmbeddedChannel;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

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
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/// Integration tests for Vector Manipulation: learning the whole category, its skill
/// tree shape, the translations of every skill, and the category-switch and
/// death/overload contracts that apply to toggle skills.
@GameTestHolder("bribevan")
@PrefixGameTestTemplate(false)
public class VecManipIntegrationGameTests {

    /**
     * With the prefix turned off, "empty" is the template name as it stands, not prefixed with the
     * class name.
     */
    private static final String EMPTY = "empty";
    /**
     * Every test drives this one slot, so keep-alives and key-ups reach the context that press
     * started.
     */
    private static final int ID = 1;

    // region helpers ----------------------------------------------------------

    /// A real {@link ServerPlayer} whose connection swallows every packet; the tests
    /// drive every context lifecycle by hand.
    private static ServerPlayer player(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();
        // A random UUID and name keep players from parallel tests apart; "test-vm-" plus six UUID
        // characters gives a 14-character name, within the 16 allowed.
        var cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.randomUUID(),
                        "test-vm-" + UUID.randomUUID().toString().substring(0, 6)),
                false);
        ServerPlayer player = new ServerPlayer(server, level, cookie.gameProfile(), cookie.clientInformation());
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // Binding the connection to an in-memory Netty channel gives it a live channel without a
        // socket.
        new EmbeddedChannel(connection);
        // Swapped in before the player joins the level, so any packet sent while joining is
        // dropped too.
        player.connection = new QuietListener(server, connection, player, cookie);
        level.addNewPlayer(player);
        // The relative position is inside the test structure; absoluteVec turns it into world
        // coordinates.
        Vec3 pos = helper.absoluteVec(new Vec3(4.5, 1.0, 1.5));
        player.moveTo(pos.x, pos.y, pos.z, 0, 0);
        // Yaw, pitch and head rotation are pinned to 0, so every run faces the same way.
        player.setYHeadRot(0);
        return player;
    }

    /// Avoids serializing a real packet on `player.connection.send(...)`.
    private static final class QuietListener extends ServerGamePacketListenerImpl {
        QuietListener(MinecraftServer server, Connection connection, ServerPlayer player,
                      CommonListenerCookie cookie) {
            super(server, connection, player, cookie);
        }

        @Override
        public void send(Packet<?> packet) {
            // Intentionally a no-op in tests.
        }

        public void send(Packet<?> packet, PacketSendListener listener) {
            // Intentionally a no-op in tests.
        }
    }

    private static void check(GameTestHelper helper, boolean condition, String message) {
        if (!condition) {
            helper.fail(message);
        }
    }

    /// Learns every skill of the category and returns how many were newly added.
    private static int learnAll(ServerPlayer player) {
        AbilityData ability = AbilityData.get(player);
        Category category = AbilityRegistries.category(VecManip.ID).orElseThrow();
        int added = 0;
        for (Skill skill : category.getSkills()) {
            // learnSkill returns true only for a newly added skill, so a repeat call counts
            // nothing.
            if (ability.learnSkill(skill.getId())) {
                added++;
            }
        }
        CPData.get(player);
        return added;
    }

    private static List<Skill> ownSkills() {
        return List.of(VecManip.DIR_SHOCK.get(), VecManip.GROUND_SHOCK.get(),
                VecManip.VEC_ACCEL.get(), VecManip.VEC_DEVIATION.get(), VecManip.DIR_BLAST.get(),
                VecManip.STORM_WING.get(), VecManip.BLOOD_RETRO.get(),
                VecManip.VEC_REFLECTION.get(), VecManip.PLASMA_CANNON.get());
    }

    /// Sets category and level, activates the ability and fills the CP.
    private static CPData prepare(ServerPlayer player, int level) {
        AbilityData ability = AbilityData.get(player);
        ability.setCategory(VecManip.ID);
        ability.setLevel(level);
        CPData cp = CPData.get(player);
        cp.setActivated(player, true);
        cp.recoverAll();
        return cp;
    }

    /// Sends a keep-alive for the first slot and ticks the contexts, the given number
    /// of times.
    private static void ping(ServerPlayer player, int ticks) {
        for (int i = 0; i < ticks; i++) {
            // Each iteration sends a keep-alive before ticking, so every tick follows a fresh
            // keep-alive.
            SkillContexts.handleAction(player, ID, SkillContextActionPayload.Action.KEEP_ALIVE);
            SkillContexts.tick(player);
        }
    }

    /// Presses the key of a skill bound to the first slot.
    private static void press(GameTestHelper helper, ServerPlayer player, Skill skill) {
        check(helper, SkillContexts.start(player, ID, skill) == StartResult.OK,
                skill + " should start");
        // Key-up right after start is a tap; the tests below expect toggle skills to stay on after
        // it.
        SkillContexts.handleAction(player, ID, SkillContextActionPayload.Action.KEY_UP);
    }

    // region tests ------------------------------------------------------------

    /// The "learn all" of the category leaves all the skills of the tree and the
    /// generic skills in the ability data (and does not duplicate them if repeated).
    @GameTest(template = EMPTY)
    public static void learnAllGivesNineSkillsAndGenerics(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        prepare(player, 5);
        int added = learnAll(player);

        AbilityData data = AbilityData.get(player);
        for (Skill s : ownSkills()) {
            check(helper, data.isLearned(s.getId()), s + " should be learned");
        }
        VecManip.GENERICS.values().forEach(h -> check(helper, data.isLearned(h.get().getId()),
                h.get() + " generic should be learned"));
        // The expected total is the nine own skills plus one per generic entry.
        check(helper, added == ownSkills().size() + VecManip.GENERICS.size(),
                "added should be 9 + generics, was " + added);
        // Everything is already learned, so a second pass must add zero.
        check(helper, learnAll(player) == 0, "second learn all adds nothing");
        helper.succeed();
    }

    /// The skill tree has a single root (the direct shock), every parent exists and is
    /// at most at the level of its child -- the data-only structure, no UI involved.
    @GameTest(template = EMPTY)
    public static void skillTreeParentsAndLevelsAreConsistent(GameTestHelper helper) {
        Category category = VecManip.CATEGORY.get();
        List<Skill> skills = category.getSkills();
        check(helper, skills.size() == ownSkills().size() + VecManip.GENERICS.size(),
                "category skill count, was " + skills.size());

        for (Skill s : ownSkills()) {
            check(helper, skills.contains(s), s + " is listed in the category");
            check(helper, s.getLevel() >= 1 && s.getLevel() <= 5, s + " level in 1..5");
            check(helper, s.canControl(), s + " has a key");
            s.getParent().ifPresent(parent -> {
                // Parents refer to a skill by id, so the match is done on getId rather than on the
                // instance.
                Skill p = skills.stream().filter(k -> k.getId().equals(parent.skill())).findFirst().orElse(null);
                check(helper, p != null, s + " parent " + parent.skill() + " must exist in the category");
                if (p != null) {
                    check(helper, p.getLevel() <= s.getLevel(), s + " parent level must be <= its own");
                }
            });
            // Only own skills are checked here; among them only the direct shock may have no
            // parent.
            if (s.getParent().isEmpty()) {
                check(helper, s == VecManip.DIR_SHOCK.get(), s + " is not the root but has no parent");
            }
        }
        helper.succeed();
    }

    private static JsonObject lang(String file) throws Exception {
        try (InputStream in = VecManipIntegrationGameTests.class
                .getResourceAsStream("/assets/bribevan/lang/" + file)) {
            if (in == null) {
                throw new IllegalStateException("missing " + file);
            }
            // Explicit UTF-8 keeps decoding independent of the platform default charset.
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /// Every skill of the category has a name and a description in each language.
    @GameTest(template = EMPTY)
    public static void everySkillHasNameAndDescriptionInBothLanguages(GameTestHelper helper) {
        try {
            // Both files are checked against the same key set, so neither can miss a key the other
            // has.
            for (String file : List.of("en_us.json", "es_es.json")) {
                JsonObject json = lang(file);
                for (Skill s : VecManip.CATEGORY.get().getSkills()) {
                    for (String key : List.of(s.getNameKey(), s.getDescriptionKey())) {
                        // has() runs first so get() never sees an absent key; isBlank also rejects
                        // whitespace-only values.
                        check(helper, json.has(key) && !json.get(key).getAsString().isBlank(),
                                file + " is missing " + key);
                    }
                }
            }
        } catch (Exception e) {
            helper.fail("lang files unreadable: " + e);
        }
        helper.succeed();
    }

    /// Changing the category ends every context: a running deviation field must not
    /// keep going after switching to another category.
    @GameTest(template = EMPTY)
    public static void changingCategoryClearsActiveContexts(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        prepare(player, 5);
        learnAll(player);

        press(helper, player, VecManip.VEC_DEVIATION.get());
        check(helper, VecDeviationSkill.activeField(player) != null, "field on");
        check(helper, !SkillContexts.active(player).isEmpty(), "a context is alive");

        AbilityData.get(player).setCategory(Teleporter.ID);
        // The assertions follow one tick, so contexts must be closed by that tick.
        SkillContexts.tick(player);

        check(helper, SkillContexts.active(player).isEmpty(), "category change must end every context");
        check(helper, VecDeviationSkill.activeField(player) == null, "the field is gone");
        helper.succeed();
    }

    /// The toggle skills turn off when the player dies: once health drops to zero the
    /// next tick of the context closes it and destroys the field.
    @GameTest(template = EMPTY)
    public static void toggleSkillsTurnOffWhenPlayerDies(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        prepare(player, 5);
        learnAll(player);

        press(helper, player, VecManip.VEC_DEVIATION.get());
        // Two ticks with keep-alives let the field run normally before health is changed.
        ping(player, 2);
        check(helper, VecDeviationSkill.activeField(player) != null, "deviation on before dying");

        // Only health is set to zero; one tick must then be enough to close the context.
        player.setHealth(0f);
        SkillContexts.tick(player);

        check(helper, VecDeviationSkill.activeField(player) == null && SkillContexts.active(player).isEmpty(),
                "deviation must turn off when the player dies");
        helper.succeed();
    }

    /// Storm Wing likewise turns off once a forced drain past the maximum overload
    /// leaves the player overloaded.
    @GameTest(template = EMPTY)
    public static void toggleSkillsTurnOffWhenOverloaded(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        CPData cp = prepare(player, 5);
        learnAll(player);

        press(helper, player, VecManip.STORM_WING.get());
        ping(player, 2);
        check(helper, StormWingSkill.activeWing(player) != null, "storm wing on before overload");

        // Draining the maximum plus one, for example 101 against a maximum of 100, passes the
        // limit no matter how much overload there was before.
        cp.consumeWithForce(player, cp.getMaxOverload() + 1f, 0f);
        check(helper, cp.isOverloaded(), "the player is overloaded");

        // As with death, a single tick must end the context and remove the wing.
        SkillContexts.tick(player);
        check(helper, StormWingSkill.activeWing(player) == null && SkillContexts.active(player).isEmpty(),
                "storm wing must turn off on overload");
        helper.succeed();
    }

}
