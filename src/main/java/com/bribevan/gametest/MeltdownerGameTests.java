/*
 * Game tests that put a fake server player into the test level and check how the Meltdowner
 * category behaves in the world. Each test sets up ability data either directly, through the
 * meltdowner helper, or through commands via run. It then reads back registry entries, CP, skill
 * experience, or pig and player health. The player helper supplies a player whose outgoing packets
 * are dropped, and pig supplies a still target on stone. Every check goes through check, whose
 * helper.fail throws, so the first failed check ends the test before helper.succeed is reached.
 */
package com.bribevan.gametest;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.bribevan.ability.AbilityRegistries;
import com.bribevan.ability.Category;
import com.bribevan.ability.Skill;
import com.bribevan.ability.data.AbilityData;
import com.bribevan.ability.data.CPData;
import com.bribevan.ability.develop.DevelopResult;
import com.bribevan.ability.develop.DeveloperType;
import com.bribevan.ability.electromaster.Electromaster;
import com.bribevan.ability.generic.GenericRules;
import com.bribevan.ability.generic.GenericSkill;
import com.bribevan.ability.meltdowner.MdDamage;
import com.bribevan.ability.meltdowner.MdMark;
import com.bribevan.ability.meltdowner.Meltdowner;
import com.bribevan.ability.meltdowner.RadIntensifyRules;
import com.bribevan.ability.meltdowner.RadIntensifySkill;

import io.netty.channel.ChannelHandler;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * In-world checks of the Meltdowner tree: registration, the {@code /category}
 * {@code /level} {@code /learn} chain, and the RadIntensify mark including the
 * PVP protection gate.
 */
@GameTestHolder("bribevan")
@PrefixGameTestTemplate(false)
public class MeltdownerGameTests {
    /**
     * Template used by every test here; with class-name prefixing turned off, the name is looked
     * up exactly as written.
     */
    private static final String EMPTY = "empty";
    /**
     * Tolerance for float comparisons of health, CP and experience, which may carry rounding from
     * multiplications.
     */
    private static final float EPS = 0.001f;

    /**
     * Builds a server player that never touches a real network. The random UUID keeps two players
     * in the same test, such as attacker and victim, distinct. The player ends up at the
     * test-relative point (4.5, 1, 1.5), facing yaw 0.
     */
    private static ServerPlayer player(GameTestHelper helper, String name) {
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.randomUUID(), name), false);
        ServerPlayer player = new ServerPlayer(server, level, cookie.gameProfile(), cookie.clientInformation());

        // The embedded channel takes the connection as its handler, which gives the connection an
        // in-memory channel without a socket.
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        new EmbeddedChannel(new ChannelHandler[]{connection});
        // Assigned before addNewPlayer so that any packets sent while joining go to the silent
        // listener.
        player.connection = new QuietListener(server, connection, player, cookie);

        level.addNewPlayer(player);
        // absoluteVec turns the test-relative offset into world coordinates, so placement follows
        // wherever the test structure was spawned.
        Vec3 pos = helper.absoluteVec(new Vec3(4.5, 1.0, 1.5));
        player.moveTo(pos.x, pos.y, pos.z, 0f, 0f);
        player.setYHeadRot(0f);
        return player;
    }

    /**
     * Game packet listener whose two send overloads have empty bodies, so every packet the server
     * addresses to the fake player is discarded instead of written.
     */
    private static final class QuietListener extends ServerGamePacketListenerImpl {
        QuietListener(MinecraftServer server, Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
            super(server, connection, player, cookie);
        }

        @Override
        public void send(Packet<?> packet) {
        }

        @Override
        public void send(Packet<?> packet, PacketSendListener listener) {
        }
    }

    private static void check(GameTestHelper helper, boolean condition, String message) {
        if (!condition) {
            helper.fail(message);
        }
    }

    /** A Meltdowner-categorized player at {@code level}, optionally knowing RadIntensify. */
    private static ServerPlayer meltdowner(GameTestHelper helper, String name, int level, boolean radIntensify) {
        // Sets the category before the level and skill, so the level and the learned skill apply
        // to a player already in Meltdowner.
        ServerPlayer player = player(helper, name);
        AbilityData ability = AbilityData.get(player);
        ability.setCategory(Meltdowner.ID);
        ability.setLevel(level);
        if (radIntensify) {
            ability.learnSkill(Meltdowner.RAD_INTENSIFY.getId());
        }
        // Called for its effect, not its value: as the exp test notes, getting CP data re-syncs
        // max CP to the level set just above.
        CPData.get(player);
        return player;
    }

    /** Spawn a pig without free will standing on a stone block at (x, z). */
    private static Pig pig(GameTestHelper helper, int x, int z) {
        // Stone at y = 0 gives the pig, spawned at y = 1 in the block's centre, a floor, so it
        // does not fall and take damage that would skew health checks.
        helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
        return helper.spawnWithNoFreeWill(EntityType.PIG, new Vec3(x + 0.5, 1.0, z + 0.5));
    }

    /**
     * Runs the command as the player at permission level 4 with output suppressed and returns the
     * dispatcher's result. A syntax error maps to 0, so callers treat any value above 0 as
     * success. Exceptions other than syntax errors are not caught here.
     */
    private static int run(ServerPlayer player, String command) {
        try {
            return player.server.getCommands().getDispatcher().execute(
                    command, player.createCommandSourceStack().withPermission(4).withSuppressedOutput());
        } catch (CommandSyntaxException e) {
            return 0;
        }
    }

    @GameTest(template = EMPTY)
    public static void meltdownerCategoryIsRegistered(GameTestHelper helper) {
        Category category = AbilityRegistries.category(Meltdowner.ID).orElse(null);
        check(helper, category != null, "meltdowner category should be registered");
        check(helper, category == Meltdowner.CATEGORY.get(), "registry entry should be the holder's");
        check(helper, AbilityRegistries.category(Electromaster.ID).isPresent(), "electromaster must stay registered");
        check(helper, AbilityRegistries.CATEGORY_REGISTRY.size() >= 2,
                "the Developer picks among the categories, found " + AbilityRegistries.CATEGORY_REGISTRY.size());
        // Compared against the exact packed int the category reports.
        check(helper, category.getColor() == 0x507EFF84, "category color");
        check(helper, category.getIcon().getPath().equals("textures/category/meltdowner_icon.png"),
                "icon path " + category.getIcon());
        Skill rad = Meltdowner.RAD_INTENSIFY.get();
        check(helper, rad.getCategoryId().equals(Meltdowner.ID), "rad intensify belongs to meltdowner");
        check(helper, rad.getLevel() == 1 && !rad.canControl(), "rad intensify: level 1, passive");
        check(helper, rad.getGuiX() == 35 && rad.getGuiY() == 75, "rad intensify gui position");
        // Each generic kind has its own Meltdowner entry, and each must report Meltdowner as its
        // category.
        for (GenericRules.Kind kind : GenericRules.Kind.values()) {
            check(helper, Meltdowner.GENERICS.get(kind).get().getCategoryId().equals(Meltdowner.ID),
                    "generic " + kind + " registered for meltdowner");
        }
        check(helper, category.getSkills().contains(rad) && category.getSkills().size() == 14,
                "meltdowner skills: electron bomb + rad intensify + scatter bomb + light shield + meltdowner + 3 mining rays + ray barrage + jet engine + electron missile + 3 generics, was "
                        + category.getSkills());
        for (int level = 1; level <= 4; level++) {
            // Levels 1-4 have controllable skills, so their threshold must be finite and real.
            float threshold = category.levelUpThreshold(level);
            check(helper, threshold >= 0 && Float.isFinite(threshold), "threshold at level " + level);
            // At zero experience the progress toward the next level must be exactly 0 for each of
            // levels 1 to 4.
            check(helper, category.levelProgressFraction(level, 0) == 0f, "levels 1-4 have controllable skills");
        }
        // Level 5 is the top, so its threshold is infinite rather than a finite number.
        check(helper, Float.isInfinite(category.levelUpThreshold(5)), "level 5 cannot level up");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void commandSetsMeltdownerAndLevel(GameTestHelper helper) {
        ServerPlayer player = player(helper, "test-md-command");
        // Category is set before level, mirroring the order the helper uses on ability data
        // directly.
        check(helper, run(player, "bribevan category meltdowner") > 0, "category command should succeed");
        check(helper, run(player, "bribevan level 3") > 0, "level command should succeed");
        AbilityData ability = AbilityData.get(player);
        check(helper, ability.getCategory().map(Meltdowner.ID::equals).orElse(false),
                "category should be meltdowner, was " + ability.getCategory());
        check(helper, ability.getLevel() == 3, "level should be 3, was " + ability.getLevel());
        CPData cp = CPData.get(player);
        // Max CP must match initCp(3) right after the level command, which shows the level change
        // reaches CP data.
        check(helper, Math.abs(cp.getMaxCP() - CPData.initCp(3)) < EPS,
                "max CP of level 3, was " + cp.getMaxCP());
        // The skill is named by its category/skill path, and learning is then confirmed through
        // the same AbilityData instance.
        check(helper, run(player, "bribevan learn meltdowner/rad_intensify") > 0, "learn rad intensify");
        check(helper, ability.isLearned(Meltdowner.RAD_INTENSIFY.getId()), "rad intensify learned");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void radIntensifyIsLearnableAtLevelOne(GameTestHelper helper) {
        ServerPlayer player = meltdowner(helper, "test-md-learn", 1, false);
        // Electron bomb is learned and given 0.5 experience first, so the learn check sees that
        // state when judging RadIntensify at level 1.
        AbilityData.get(player).learnSkill(Meltdowner.ELECTRON_BOMB.getId());
        AbilityData.get(player).setSkillExp(Meltdowner.ELECTRON_BOMB.getId(), 0.5f);
        DevelopResult result = Meltdowner.RAD_INTENSIFY.get()
                .checkLearn(AbilityData.get(player), DeveloperType.PORTABLE);
        check(helper, result == DevelopResult.OK, "rad intensify should be learnable at level 1, was " + result);
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void radIntensifyExpFollowsMaxCp(GameTestHelper helper) {
        ServerPlayer player = meltdowner(helper, "test-md-exp", 1, true);
        RadIntensifySkill rad = Meltdowner.RAD_INTENSIFY.get();
        // Experience is expected to be current max CP divided by initCp(5). At level 5, max CP
        // equals initCp(5), so the ratio becomes exactly 1.
        float expected = CPData.get(player).getMaxCP() / CPData.initCp(5);
        check(helper, Math.abs(rad.getExp(player) - expected) < EPS,
                "exp at level 1 should be " + expected + ", was " + rad.getExp(player));
        AbilityData.get(player).setLevel(5);
        CPData.get(player); // re-sync max CP to level 5
        check(helper, Math.abs(rad.getExp(player) - 1f) < EPS, "exp at level 5 should be 1, was " + rad.getExp(player));
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void markedTargetTakesMultipliedDamage(GameTestHelper helper) {
        ServerPlayer player = meltdowner(helper, "test-md-mark", 1, true);
        RadIntensifySkill rad = Meltdowner.RAD_INTENSIFY.get();
        // Two pigs four blocks apart: one gets the marking hit, the other serves as an unmarked
        // control.
        Pig marked = pig(helper, 2, 5);
        Pig plain = pig(helper, 6, 5);

        // Rate is computed from the player's experience before the hit, and the mark must carry
        // this same value.
        float rate = RadIntensifyRules.rate(rad.getExp(player));
        float before = marked.getHealth();
        // The hit that places the mark is not itself multiplied, so exactly 2.0 health is lost.
        check(helper, MdDamage.attack(player, rad, DamageTypes.PLAYER_ATTACK, marked, 2.0f), "the marking hit should land");
        check(helper, Math.abs(before - marked.getHealth() - 2.0f) < EPS,
                "first hit is not multiplied, lost " + (before - marked.getHealth()));

        MdMark mark = RadIntensifySkill.activeMark(marked);
        check(helper, mark != null, "the target should be marked");
        check(helper, mark.ticks() == 60, "mark lasts 60 ticks, was " + mark.ticks());
        check(helper, Math.abs(mark.rate() - rate) < EPS, "mark rate " + mark.rate() + " vs " + rate);

        // Clear the immunity frames the marking hit opened so the follow-up hit lands.
        marked.invulnerableTime = 0;
        before = marked.getHealth();
        // Generic damage is used rather than MdDamage, so any extra loss comes from the mark
        // alone. For example, a rate of 1.5 would make the 2.0 hit take 3.0.
        marked.hurt(helper.getLevel().damageSources().generic(), 2.0f);
        float lossMarked = before - marked.getHealth();
        before = plain.getHealth();
        // Same damage on the unmarked pig must stay at 2.0, which shows the multiplier is tied to
        // the mark and not to generic damage.
        plain.hurt(helper.getLevel().damageSources().generic(), 2.0f);
        float lossPlain = before - plain.getHealth();
        check(helper, Math.abs(lossPlain - 2.0f) < EPS, "unmarked target takes normal damage, lost " + lossPlain);
        check(helper, Math.abs(lossMarked - 2.0f * rate) < EPS,
                "marked target takes x" + rate + ", lost " + lossMarked);
        check(helper, RadIntensifySkill.activeMark(plain) == null, "the other pig must not be marked");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void noMarkWithoutTheSkill(GameTestHelper helper) {
        ServerPlayer player = meltdowner(helper, "test-md-nomark", 1, false);
        Pig target = pig(helper, 4, 5);

        // Without RadIntensify learned, the hit still lands; only the mark is withheld.
        check(helper, MdDamage.attack(player, Meltdowner.RAD_INTENSIFY.get(), DamageTypes.PLAYER_ATTACK, target, 2.0f),
                "the hit should land");
        check(helper, RadIntensifySkill.activeMark(target) == null, "no mark without rad intensify learned");

        // Immunity frames from the hit above are cleared, or the follow-up hit would be ignored
        // and show no loss at all.
        target.invulnerableTime = 0;
        float before = target.getHealth();
        target.hurt(helper.getLevel().damageSources().generic(), 2.0f);
        check(helper, Math.abs(before - target.getHealth() - 2.0f) < EPS, "damage stays normal");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void noMarkWhenMarksIsFalse(GameTestHelper helper) {
        ServerPlayer player = meltdowner(helper, "test-md-nomarks", 1, true);
        Pig target = pig(helper, 4, 5);

        // Uses the overload with both trailing flags false; its return value is ignored, since
        // only the absence of a mark is checked.
        MdDamage.attack(player, Meltdowner.RAD_INTENSIFY.get(), DamageTypes.PLAYER_ATTACK, target, 2.0f, false, false);
        check(helper, RadIntensifySkill.activeMark(target) == null, "marks=false must not mark");
        helper.succeed();
    }

    /**
     * The 120-tick timeout leaves room for the last check at tick 62.
     */
    @GameTest(template = EMPTY, timeoutTicks = 120)
    public static void markExpiresAfterSixtyTicks(GameTestHelper helper) {
        ServerPlayer player = meltdowner(helper, "test-md-expire", 1, true);
        Pig target = pig(helper, 4, 5);
        MdDamage.attack(player, Meltdowner.RAD_INTENSIFY.get(), DamageTypes.PLAYER_ATTACK, target, 1.0f);
        check(helper, RadIntensifySkill.activeMark(target) != null, "marked");

        // Tick 50 is inside the 60-tick mark lifetime, so the mark must still be there.
        helper.runAfterDelay(50, () -> check(helper, RadIntensifySkill.activeMark(target) != null,
                "still marked before 60 ticks"));
        // Tick 62 is two ticks past the lifetime. succeed is called only here, so the test stays
        // open until this final check runs.
        helper.runAfterDelay(62, () -> {
            check(helper, RadIntensifySkill.activeMark(target) == null, "mark should expire after 60 ticks");
            target.invulnerableTime = 0;
            float before = target.getHealth();
            target.hurt(helper.getLevel().damageSources().generic(), 2.0f);
            check(helper, Math.abs(before - target.getHealth() - 2.0f) < EPS, "no multiplier once expired");
            helper.succeed();
        });
    }

    @GameTest(template = EMPTY)
    public static void protectedPlayerIsNeitherHurtNorMarked(GameTestHelper helper) {
        // A player sharing a no-friendly-fire team with the attacker must take
        // neither the hit nor the mark.
        ServerPlayer attacker = meltdowner(helper, "test-md-pvp-a", 1, true);
        ServerPlayer victim = player(helper, "test-md-pvp-b");
        ServerScoreboard scoreboard = helper.getLevel().getScoreboard();
        // The random eight-character suffix keeps the team name from clashing with a team already
        // on the shared scoreboard.
        String teamName = "md_pvp_" + UUID.randomUUID().toString().substring(0, 8);
        PlayerTeam team = scoreboard.addPlayerTeam(teamName);
        // With friendly fire off and both players on the team, the attack must be refused
        // outright.
        team.setAllowFriendlyFire(false);
        scoreboard.addPlayerToTeam(attacker.getScoreboardName(), team);
        scoreboard.addPlayerToTeam(victim.getScoreboardName(), team);
        try {
            float before = victim.getHealth();
            boolean hurt = MdDamage.attack(attacker, Meltdowner.RAD_INTENSIFY.get(),
                    DamageTypes.PLAYER_ATTACK, victim, 4.0f);
            check(helper, !hurt, "a protected player must not be hurt");
            // Exact equality is intended: a refused hit must leave health untouched, not merely
            // close.
            check(helper, victim.getHealth() == before, "health unchanged");
            check(helper, RadIntensifySkill.activeMark(victim) == null, "a protected player must not be marked");
        } finally {
            // Removing the team in finally means it does not stay on the scoreboard when a check
            // throws.
            scoreboard.removePlayerTeam(team);
        }
        helper.succeed();
    }
}
