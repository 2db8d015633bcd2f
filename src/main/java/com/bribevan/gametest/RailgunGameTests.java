/*
 * Runs the mod's ability systems inside a live server level as NeoForge GameTests. Each test makes
 * a mock ServerPlayer with player, may lay stone with floor, and sets ability state directly on
 * AbilityData, CPData, CooldownData and PresetData. It then calls the code under test and asserts
 * with check; the first false condition ends the test, because GameTestHelper.fail throws. Skills
 * are started through SkillContexts. Developments run through a DeveloperMenu whose serverTick is
 * called by hand in tickMenu, so durations come from DevelopRules.totalTicks and not from real
 * game time. The mobGriefing test puts the shared game rule back in a finally block.
 */
package com.bribevan.gametest;

import com.mojang.authlib.GameProfile;
import com.bribevan.ability.Skill;
import com.bribevan.ability.context.SkillContexts;
import com.bribevan.ability.context.StartResult;
import com.bribevan.ability.data.AbilityData;
import com.bribevan.ability.data.CPData;
import com.bribevan.ability.data.CooldownData;
import com.bribevan.ability.data.PresetData;
import com.bribevan.ability.data.PresetRules;
import com.bribevan.ability.develop.DevelopAction;
import com.bribevan.ability.develop.DevelopResult;
import com.bribevan.ability.develop.DevelopRules;
import com.bribevan.ability.develop.DevelopSession;
import com.bribevan.ability.develop.DeveloperMenu;
import com.bribevan.ability.develop.DeveloperType;
import com.bribevan.ability.electromaster.ArcGenSkill;
import com.bribevan.ability.electromaster.Electromaster;
import com.bribevan.block.DeveloperBlock;
import com.bribevan.item.DeveloperPortableItem;

import io.netty.channel.embedded.EmbeddedChannel;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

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
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * NeoForge GameTests for the CP resource, skill start validation, Arc Gen,
 * targeting, block safety, presets, developers and induction factor loot.
 * Every test builds its own player and sets up everything it touches.
 */
@GameTestHolder("bribevan")
@PrefixGameTestTemplate(false)
public class RailgunGameTests
{
    /**
     * Structure template name used by every test except the air-shot test, which asks for the
     * "tall" template so a shot straight up has open space above it.
     */
    private static final String EMPTY = "empty";

    /**
     * Listener whose packet sends go nowhere, so the mock player can be ticked
     * without a real client on the other end.
     */
    private static final class QuietListener extends ServerGamePacketListenerImpl
    {
        /**
         * Passes everything through to the vanilla listener; the connection it is given has no
         * socket behind it, only the embedded channel built in player.
         */
        QuietListener(MinecraftServer server, Connection connection, ServerPlayer player, CommonListenerCookie cookie)
        {
            super(server, connection, player, cookie);
        }

        /**
         * The empty body discards every packet the server sends to the mock player, so ticking the
         * player writes nothing to the channel.
         */
        @Override
        public void send(Packet<?> packet)
        {
        }

        /**
         * The overload that takes a send listener is emptied as well, so the listener passed in is
         * never called back.
         */
        public void send(Packet<?> packet, PacketSendListener listener)
        {
        }
    }

    /**
     * Real {@link ServerPlayer} placed in the arena, by the same path vanilla uses
     * on login (new ServerPlayer + CommonListenerCookie + addNewPlayer). Nothing
     * here is railgun_reborn-specific.
     *
     * The player stands on the deck near the north edge, so the zombies the
     * tests spawn further south are in front of it.
     */
    static ServerPlayer player(GameTestHelper helper)
    {
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();

        // A fresh random UUID per call gives each test's player its own profile. The cookie
        // supplies the default client information the ServerPlayer constructor needs.
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(
            new GameProfile(UUID.randomUUID(), "test-mock-player"),
            false
        );
        // Built in the test's own level with the cookie's profile and client information, the same
        // arguments a login passes.
        ServerPlayer player = new ServerPlayer(server, level, cookie.gameProfile(), cookie.clientInformation());
        // The connection is set up to receive serverbound packets, as the server end of a real
        // client link does.
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // Wrapping the connection in a Netty EmbeddedChannel registers it as a channel handler,
        // which gives it a channel without any network socket. The channel object does not need to
        // be kept.
        new EmbeddedChannel(connection);
        // Attached before the player joins the level, so anything sent through player.connection
        // from then on reaches QuietListener and is dropped.
        player.connection = new QuietListener(server, connection, player, cookie);
        // Adds the player to the level the way a logged-in player is added, so level code that
        // looks up entities and players can find it.
        level.addNewPlayer(player);

        // Relative (4.5, 1, 1.5) is the centre of deck cell x 4, z 1, standing on the stone at y
        // 0. A zombie spawned at relative z 4.5 is therefore three blocks straight ahead.
        Vec3 pos = helper.absoluteVec(new Vec3(4.5, 1, 1.5));
        // Yaw 0 and pitch 0 look level toward +Z. Tests that need another heading or pitch call
        // moveTo again after this returns.
        player.moveTo(pos.x, pos.y, pos.z, 0, 0);
        // Horizontal, and same as body rotation: yRot 0 faces +Z (south).
        player.setYHeadRot(0);
        return player;
    }

    /**
     * Sets relative x 0..8 and z 0..8 at y 0 to stone, a 9 by 9 deck covering every position where
     * these tests spawn zombies or place developers.
     */
    private static void floor(GameTestHelper helper)
    {
        // A solid deck under where the player stands, so the trace has something
        // to hit and nothing falls through.
        for (int x = 0; x < 9; x++)
        {
            for (int z = 0; z < 9; z++)
            {
                // setBlock takes coordinates relative to the test structure, so the deck moves
                // with wherever the framework places each test.
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
            }
        }
    }

    /** Give the player the Electromaster Arc Gen skill at `mastery`, CP active. */
    private static Skill setUpArcGen(ServerPlayer player, int mastery)
    {
        // The category is set before the level, the same order cpMaxFollowsLevel uses. There
        // setLevel recalculates max CP for the category and fills the pool, so mastery 3 starts at
        // 4000 CP.
        AbilityData ability = AbilityData.get(player);
        ability.setCategory(Electromaster.ID);
        ability.setLevel(mastery);
        Skill arcGen = Electromaster.ARC_GEN.get();
        // Records the skill's registry id as learned. Without it validateStart answers
        // NOT_LEARNED, as validateRejectsNotLearned shows.
        ability.learnSkill(arcGen.getId());
        // Switching CP on is the mode flag validateStart checks. With it off a start returns
        // MODE_OFF, which validateRejectsModeOff relies on by turning it back off.
        CPData.get(player).setActivated(player, true);
        // Returns the registered instance, so tests can pass it to SkillContexts.start or cast it
        // to ArcGenSkill to call mayIgnite.
        return arcGen;
    }

    /**
     * Fails the test with message when condition is false. GameTestHelper.fail throws, so later
     * checks in the same test are skipped and helper.succeed is never reached.
     */
    private static void check(GameTestHelper helper, boolean condition, String message)
    {
        if (!condition)
        {
            helper.fail(message);
        }
    }

    // --- CPData: max and current -------------------------------------------------

    @GameTest(template = EMPTY)
    public static void cpMaxFollowsLevel(GameTestHelper helper)
    {
        // A bare player with CP never activated; only the category and level are set before max CP
        // is read.
        ServerPlayer player = player(helper);
        AbilityData ability = AbilityData.get(player);
        ability.setCategory(Electromaster.ID);

        // Worked numbers: Electromaster level 2 gives a 2800 max. Going to level 3 below raises it
        // by 1200, to 4000, with a 240 overload cap.
        ability.setLevel(2);
        check(helper, CPData.get(player).getMaxCP() == 2800, "level 2 max CP should be 2800, was " + CPData.get(player).getMaxCP());

        // In-game levels the category up one at a time; setLevel can jump further.
        // The contract under test is only that recalculation follows the level.
        ability.setLevel(3);
        // CPData is fetched again after setLevel and read for the recalculated max, the overload
        // cap and the refilled current pool.
        CPData cp = CPData.get(player);
        check(helper, cp.getMaxCP() == 4000, "level 3 max CP should be 4000, was " + cp.getMaxCP());
        check(helper, cp.getMaxOverload() == 240, "level 3 max overload should be 240, was " + cp.getMaxOverload());
        // CP is full after a level change.
        check(helper, cp.getCP() == cp.getMaxCP(), "CP should be full after a level change");
        helper.succeed();
    }

    // --- CPData: consume ---------------------------------------------------------

    @GameTest(template = EMPTY)
    public static void consumeFailsWithoutCpAndChangesNothing(GameTestHelper helper)
    {
        ServerPlayer player = player(helper);
        setUpArcGen(player, 3);
        CPData cp = CPData.get(player);
        // Drain the pool, then try to spend on an empty pool.
        cp.consumeWithForce(player, 0, 1_000_000);
        check(helper, cp.getCP() == 0, "CP should be 0 after forced drain");

        // Snapshots are taken after the drain, so the checks below compare only what the failed
        // consume could have changed.
        float overloadBefore = cp.getOverload();
        float maxBefore = cp.getMaxCP();

        // Asks for 10 overload and 30 CP against an empty pool. The result must be false, with CP,
        // overload and max left exactly as they were.
        boolean ok = cp.consume(player, 10, 30);
        check(helper, !ok, "consume with no CP must fail");
        check(helper, cp.getCP() == 0, "CP must not change on a failed consume");
        check(helper, cp.getOverload() == overloadBefore, "overload must not change on a failed consume");
        check(helper, cp.getMaxCP() == maxBefore, "max CP bonus must not change on a failed consume");
        helper.succeed();
    }

    /**
     * Worked case: setUpArcGen at mastery 3 fills the pool to 4000. consume(player, 10, 30) then
     * returns true and leaves 4000 - 30 = 3970 CP with overload at 10.
     */
    @GameTest(template = EMPTY)
    public static void consumeSucceedsAndSpendsCp(GameTestHelper helper)
    {
        ServerPlayer player = player(helper);
        setUpArcGen(player, 3);
        CPData cp = CPData.get(player);

        boolean ok = cp.consume(player, 10, 30);
        check(helper, ok, "consume with full CP must succeed");
        check(helper, cp.getCP() == 3970, "CP should be 3970, was " + cp.getCP());
        check(helper, cp.getOverload() == 10, "overload should be 10, was " + cp.getOverload());
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void fullOverloadBlocksAbilities(GameTestHelper helper)
    {
        ServerPlayer player = player(helper);
        setUpArcGen(player, 3);
        CPData cp = CPData.get(player);
        // Baseline before the forced overload. The same player must be able to use abilities while
        // overload is still at its starting value.
        check(helper, cp.canUseAbility(), "should be able to use abilities before overload");

        // Force overload to its cap without spending CP.
        cp.consumeWithForce(player, 1_000_000, 0);
        // The forced call asked for 1,000,000 overload, far over the level 3 cap of 240, and spent
        // no CP. isOverloaded must report the bar as full.
        check(helper, cp.isOverloaded(), "overload should be full");
        check(helper, !cp.canUseAbility(), "full overload must block abilities");
        // Even with CP left, the overloaded path must refuse.
        check(helper, !cp.consume(player, 1, 1), "consume must fail while overloaded");
        helper.succeed();
    }

    // --- SkillContexts.validateStart --------------------------------------------

    @GameTest(template = EMPTY)
    public static void validateRejectsWithoutCategory(GameTestHelper helper)
    {
        // The fresh player has nothing set up: no category, no learned skill and CP off. Every
        // other check would also fail, so the one reported shows which check runs first.
        ServerPlayer player = player(helper);
        Skill arcGen = Electromaster.ARC_GEN.get();

        // No category selected and mode off — the category check wins over everything else.
        StartResult result = SkillContexts.validateStart(player, arcGen);
        check(helper, result == StartResult.WRONG_CATEGORY, "expected WRONG_CATEGORY, was " + result);
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void validateRejectsNotLearned(GameTestHelper helper)
    {
        ServerPlayer player = player(helper);
        // Category set and CP on, but the skill is never learned. This isolates the learned check
        // from the category and mode checks.
        AbilityData.get(player).setCategory(Electromaster.ID);
        CPData.get(player).setActivated(player, true);

        StartResult result = SkillContexts.validateStart(player, Electromaster.ARC_GEN.get());
        check(helper, result == StartResult.NOT_LEARNED, "expected NOT_LEARNED, was " + result);
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void validateRejectsModeOff(GameTestHelper helper)
    {
        ServerPlayer player = player(helper);
        // setUpArcGen turns CP on and this turns it back off, so everything except the mode flag
        // is valid.
        Skill arcGen = setUpArcGen(player, 1);
        CPData.get(player).setActivated(player, false);

        StartResult result = SkillContexts.validateStart(player, arcGen);
        check(helper, result == StartResult.MODE_OFF, "expected MODE_OFF, was " + result);
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void validateRejectsOverload(GameTestHelper helper)
    {
        ServerPlayer player = player(helper);
        Skill arcGen = setUpArcGen(player, 1);
        // A forced overload with zero CP cost leaves the pool full, so OVERLOADED cannot be caused
        // by a lack of CP.
        CPData.get(player).consumeWithForce(player, 1_000_000, 0);

        StartResult result = SkillContexts.validateStart(player, arcGen);
        check(helper, result == StartResult.OVERLOADED, "expected OVERLOADED, was " + result);
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void validateRejectsCooldown(GameTestHelper helper)
    {
        ServerPlayer player = player(helper);
        Skill arcGen = setUpArcGen(player, 1);
        // A cooldown entry of 10 under the skill's id is enough for validateStart to report
        // COOLDOWN; no shot is fired to create it.
        CooldownData.get(player).set(arcGen.getId(), 10);

        StartResult result = SkillContexts.validateStart(player, arcGen);
        check(helper, result == StartResult.COOLDOWN, "expected COOLDOWN, was " + result);
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void validateAcceptsCorrectCase(GameTestHelper helper)
    {
        ServerPlayer player = player(helper);
        // setUpArcGen alone passes every check. This is the baseline that each rejection test
        // above breaks in one place.
        Skill arcGen = setUpArcGen(player, 1);

        StartResult result = SkillContexts.validateStart(player, arcGen);
        check(helper, result == StartResult.OK, "expected OK, was " + result);
        helper.succeed();
    }

    // --- Concrete Electromaster skill --------------------------------------------

    @GameTest(template = EMPTY)
    public static void arcGenHurtsZombieAndSpendsResources(GameTestHelper helper)
    {
        floor(helper);
        ServerPlayer player = player(helper);
        Skill arcGen = setUpArcGen(player, 3);

        // spawnWithNoFreeWill takes a relative position. (4.5, 1, 4.5) is three blocks straight
        // ahead of the player on the deck, and the mob has no AI to walk off that line.
        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new Vec3(4.5, 1, 4.5));
        float health = zombie.getHealth();
        float cpBefore = CPData.get(player).getCP();

        // start validates, spends and applies the skill before it returns, so damage, CP, cooldown
        // and exp can all be checked right after the call.
        StartResult result = SkillContexts.start(player, 1, arcGen);
        check(helper, result == StartResult.OK, "start should be accepted, was " + result);
        // Allows any loss of 4.5 or more rather than exactly 5; for example, 20 health must end at
        // 15.5 or below.
        check(helper, zombie.getHealth() <= health - 4.5f, "zombie should lose ~5 health, had " + health + " now " + zombie.getHealth());
        // Exact equality: the shot costs exactly 30 CP, the same amount the consume tests spend,
        // so 4000 becomes 3970.
        check(helper, CPData.get(player).getCP() == cpBefore - 30, "CP should drop by 30");
        check(helper, CooldownData.get(player).isInCooldown(arcGen.getId()), "cooldown should be set");
        // Hitting an entity gives skill exp.
        check(helper, AbilityData.get(player).getSkillExp(arcGen.getId()) > 0, "hitting an entity should give exp");
        // active lists the player's running skill contexts. Empty means this one-shot skill ended
        // its own context inside start.
        check(helper, SkillContexts.active(player).isEmpty(), "context should have terminated itself");
        helper.succeed();
    }

    /**
     * A shot into the air gives no exp, but still spends CP and sets the
     * cooldown. The player looks straight up in the tall template; the trace
     * result is only reported in the failure message.
     */
    @GameTest(template = "tall")
    public static void arcGenAtTheAirGivesNoExp(GameTestHelper helper)
    {
        floor(helper);
        ServerPlayer player = player(helper);
        Skill arcGen = setUpArcGen(player, 3);
        // Pitch -90 looks straight up.
        player.moveTo(player.getX(), player.getY(), player.getZ(), 0, -90);

        // The probe uses range 6 and is traced before start. Its result appears only in the
        // failure message and decides nothing.
        HitResult probe = ArcGenSkill.trace(player, 6);

        // A pitch of -90 in the tall template leaves the ray nothing to hit, so the shot has no
        // block or entity target.
        StartResult result = SkillContexts.start(player, 1, arcGen);
        check(helper, result == StartResult.OK, "start should be accepted, was " + result);
        check(helper,
            AbilityData.get(player).getSkillExp(arcGen.getId()) == 0,
            "air shot must not give exp (trace gave " + probe + ", exp " + AbilityData.get(player).getSkillExp(arcGen.getId()) + ", xRot " + player.getXRot() + ")");
        // The shot still happens: cooldown and CP are spent even gaining no exp.
        check(helper, CooldownData.get(player).isInCooldown(arcGen.getId()), "air shot still sets cooldown");
        // Checks only that some CP went, not the amount, because the air shot's cost is not what
        // this test pins down.
        check(helper, CPData.get(player).getCP() < CPData.get(player).getMaxCP(), "air shot still spends CP");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void arcGenRejectedDuringCooldown(GameTestHelper helper)
    {
        floor(helper);
        ServerPlayer player = player(helper);
        Skill arcGen = setUpArcGen(player, 3);

        // The first shot puts the skill on cooldown. The CP read right after it is the baseline
        // for the rejected request.
        check(helper, SkillContexts.start(player, 1, arcGen) == StartResult.OK, "first shot should work");
        float cp = CPData.get(player).getCP();

        // Second request inside the cooldown window is rejected before spending.
        StartResult second = SkillContexts.start(player, 2, arcGen);
        check(helper, second == StartResult.COOLDOWN, "second shot should hit COOLDOWN, was " + second);
        // CP still equal to the value after the first shot shows the COOLDOWN rejection came
        // before any spending.
        check(helper, CPData.get(player).getCP() == cp, "rejected shot must not spend CP");
        helper.succeed();
    }

    // --- Targeting ---------------------------------------------------------------

    @GameTest(template = EMPTY)
    public static void traceHitsZombieInFront(GameTestHelper helper)
    {
        floor(helper);
        ServerPlayer player = player(helper);
        setUpArcGen(player, 3);
        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new Vec3(4.5, 1, 4.5));

        // Range 10 reaches the zombie three blocks ahead. The hit must be an EntityHitResult for
        // this exact zombie, not just any entity or block.
        HitResult hit = ArcGenSkill.trace(player, 10);
        check(helper, hit instanceof EntityHitResult e && e.getEntity() == zombie, "trace should hit the zombie, got " + hit);
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void waterStopsTheTrace(GameTestHelper helper)
    {
        floor(helper);
        ServerPlayer player = player(helper);
        setUpArcGen(player, 3);

        // A wall of water between the player and the zombie placed behind.
        for (int y = 1; y <= 4; y++)
        {
            for (int x = 3; x <= 6; x++)
            {
                // Water at relative z 3, x 3 to 6, y 1 to 4 stands between the player at z 1.5 and
                // the zombie at z 6.5, covering the player's line of sight.
                helper.setBlock(new BlockPos(x, y, 3), Blocks.WATER);
            }
        }
        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new Vec3(4.5, 1, 6.5));
        float health = zombie.getHealth();

        // Range 15 is long enough to reach the zombie five blocks ahead, so only the water can end
        // the ray before it.
        HitResult hit = ArcGenSkill.trace(player, 15);
        check(helper, hit instanceof BlockHitResult && hit.getType() == HitResult.Type.BLOCK,
            "trace should stop at the water, got " + hit);
        if (hit instanceof BlockHitResult b)
        {
            // A hit passes if the fluid there is a source or if any fluid is present, so a flowing
            // water block at the hit point also counts.
            check(helper, helper.getLevel().getFluidState(b.getBlockPos()).isSource()
                || !helper.getLevel().getFluidState(b.getBlockPos()).isEmpty(),
                "hit position should be a fluid block");
        }

        // And through the skill itself: the zombie behind the water is untouched.
        Skill arcGen = Electromaster.ARC_GEN.get();
        // The skill was already learned through setUpArcGen. The result of start is not checked;
        // only the zombie's unchanged health matters here.
        SkillContexts.start(player, 1, arcGen);
        check(helper, zombie.getHealth() == health, "zombie behind water must not be hurt");
        helper.succeed();
    }

    // --- Block safety ------------------------------------------------------------

    @GameTest(template = EMPTY)
    public static void mayIgniteFalseWithoutMobGriefing(GameTestHelper helper)
    {
        floor(helper);
        ServerPlayer player = player(helper);
        Skill arcGen = setUpArcGen(player, 3);
        ArcGenSkill skill = (ArcGenSkill) arcGen;
        BlockPos pos = helper.absolutePos(new BlockPos(4, 1, 4));
        // Game rules belong to the level, which other tests share. The original value is saved,
        // and the finally block restores it even when check throws.
        GameRules.BooleanValue rule = helper.getLevel().getGameRules().getRule(GameRules.RULE_MOBGRIEFING);
        boolean original = rule.get();
        try
        {
            rule.set(false, helper.getLevel().getServer());
            // mayIgnite is asked directly for an absolute deck position, without firing the skill,
            // so only the rule decides the answer.
            check(helper, !skill.mayIgnite(player, pos), "mayIgnite must be false with mobGriefing=false");
        }
        finally
        {
            rule.set(original, helper.getLevel().getServer());
        }
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void mayIgniteFalseWhenSkillCannotDestroyBlocks(GameTestHelper helper)
    {
        floor(helper);
        ServerPlayer player = player(helper);
        setUpArcGen(player, 3);
        // A separate, unregistered ArcGenSkill built from Properties with destroyBlocks(false),
        // while the player keeps the registered Arc Gen learned. Only this instance's flag is
        // under test.
        ArcGenSkill noDestroy = new ArcGenSkill(new Skill.Properties(Electromaster.ID, 1).destroyBlocks(false));
        BlockPos pos = helper.absolutePos(new BlockPos(4, 1, 4));
        check(helper, !noDestroy.mayIgnite(player, pos), "mayIgnite must be false when destroy_blocks is off");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void mayIgniteFalseInAdventureMode(GameTestHelper helper)
    {
        floor(helper);
        ServerPlayer player = player(helper);
        ArcGenSkill skill = (ArcGenSkill) setUpArcGen(player, 3);
        // The game mode is the one change. mobGriefing keeps whatever value the level has, and the
        // registered skill is used.
        player.setGameMode(GameType.ADVENTURE);
        BlockPos pos = helper.absolutePos(new BlockPos(4, 1, 4));
        check(helper, !skill.mayIgnite(player, pos), "adventure mode players cannot place fire");
        helper.succeed();
    }

    // --- PresetData: set_skill edits ---------------------------------------------

    @GameTest(template = EMPTY)
    public static void presetEditRejectsWithoutCategory(GameTestHelper helper)
    {
        ServerPlayer player = player(helper);
        // Arguments are player, preset index, slot index and skill id. With no category the edit
        // is refused as NO_CATEGORY, and preset 0 slot 0 stays null.
        PresetRules.Result result = PresetRules.applyEdit(player, 0, 0, Electromaster.ARC_GEN.get().getId());
        check(helper, result == PresetRules.Result.NO_CATEGORY, "expected NO_CATEGORY, was " + result);
        check(helper, PresetData.get(player).getSlot(0, 0) == null, "slot must stay empty");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void presetEditRejectsBadIndexWithoutThrowing(GameTestHelper helper)
    {
        ServerPlayer player = player(helper);
        Skill arcGen = setUpArcGen(player, 1);

        // Out-of-range indices must be rejected, not thrown on.
        int[][] bad = {{-1, 0}, {0, -1}, {4, 0}, {0, 4}, {99, 99}};
        // Each pair is a preset index and a slot index. -1 and 4 are out of range on either index,
        // and 99,99 is out on both at once. Each must return BAD_INDEX instead of throwing.
        for (int[] index : bad)
        {
            PresetRules.Result result = PresetRules.applyEdit(player, index[0], index[1], arcGen.getId());
            check(helper, result == PresetRules.Result.BAD_INDEX, "expected BAD_INDEX for " + index[0] + "," + index[1]);
        }
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void presetEditRejectsUnknownAndNotLearned(GameTestHelper helper)
    {
        ServerPlayer player = player(helper);
        AbilityData.get(player).setCategory(Electromaster.ID);

        // A real namespace with no skill registered at that path. The player has learned nothing,
        // yet the answer is UNKNOWN_SKILL, so an unknown id is reported ahead of NOT_LEARNED.
        PresetRules.Result unknown = PresetRules.applyEdit(player, 0, 0, ResourceLocation.fromNamespaceAndPath("bribevan", "electromaster/nope"));
        check(helper, unknown == PresetRules.Result.UNKNOWN_SKILL, "expected UNKNOWN_SKILL, was " + unknown);

        // Arc Gen is registered but was never learned here, because this test sets only the
        // category and not setUpArcGen.
        PresetRules.Result notLearned = PresetRules.applyEdit(player, 0, 0, Electromaster.ARC_GEN.get().getId());
        check(helper, notLearned == PresetRules.Result.NOT_LEARNED, "expected NOT_LEARNED, was " + notLearned);
        check(helper, PresetData.get(player).getSlot(0, 0) == null, "slot must stay empty");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void presetEditAssignsClearsAndRejectsDuplicates(GameTestHelper helper)
    {
        ServerPlayer player = player(helper);
        Skill arcGen = setUpArcGen(player, 1);
        ResourceLocation id = arcGen.getId();
        PresetData presets = PresetData.get(player);

        // The sequence on one player: assign preset 1 slot 0, repeat that same assignment, try
        // preset 1 slot 2 (DUPLICATE), assign preset 2 slot 2, then clear preset 1 slot 0 with a
        // null id. Duplicates are judged within one preset only.
        check(helper, PresetRules.applyEdit(player, 1, 0, id) == PresetRules.Result.OK, "assign must work");
        check(helper, id.equals(presets.getSlot(1, 0)), "slot 0 of preset 1 must hold the skill");

        // Re-assigning the slot it already holds is not a duplicate.
        check(helper, PresetRules.applyEdit(player, 1, 0, id) == PresetRules.Result.OK, "re-assigning the same slot is not a duplicate");

        // Same skill, another slot of the SAME preset: duplicate.
        check(helper, PresetRules.applyEdit(player, 1, 2, id) == PresetRules.Result.DUPLICATE, "same skill in another slot of the same preset must be rejected");
        // The DUPLICATE edit must leave the target slot null; the assignment in slot 0 is
        // untouched by the refusal.
        check(helper, presets.getSlot(1, 2) == null, "rejected edit must not change anything");

        // Same skill in another preset is fine.
        check(helper, PresetRules.applyEdit(player, 2, 2, id) == PresetRules.Result.OK, "the same skill in another preset is fine");

        // Clearing.
        check(helper, PresetRules.applyEdit(player, 1, 0, null) == PresetRules.Result.OK, "clearing must work");
        // The clear was requested by passing null as the id, which applyEdit answers with OK just
        // like an assignment.
        check(helper, presets.getSlot(1, 0) == null, "slot must be empty after clearing");
        helper.succeed();
    }

    // --- Mastery development -------------------------------------------------------

    private static DeveloperMenu openPortable(GameTestHelper helper, ServerPlayer player)
    {
        // Opens the portable developer menu while holding a charged portable.
        player.setItemInHand(InteractionHand.MAIN_HAND, DeveloperEnergyTesting.chargedPortable());
        // The portable type has no block, so null is passed as the position. open also sets the
        // player's containerMenu, which the check compares by identity.
        DeveloperMenu menu = DeveloperMenu.open(player, DeveloperType.PORTABLE, null);
        check(helper, menu != null && player.containerMenu == menu, "portable developer should open");
        return menu;
    }

    /**
     * Calls serverTick ticks times in a row within the current test tick. A development of N ticks
     * therefore finishes at once instead of waiting N game ticks.
     */
    private static void tickMenu(DeveloperMenu menu, ServerPlayer player, int ticks)
    {
        for (int i = 0; i < ticks; i++)
        {
            menu.serverTick(player);
        }
    }

    @GameTest(template = EMPTY)
    public static void developerLearnWithoutCategoryFails(GameTestHelper helper)
    {
        ServerPlayer player = player(helper);
        DeveloperMenu menu = openPortable(helper, player);

        // learn on a player with no category is refused at start. The menu moves to FAILED and
        // stores NO_CATEGORY as its result.
        DevelopResult result = menu.start(player, DevelopAction.learn(Electromaster.ARC_GEN.get()));
        check(helper, result == DevelopResult.NO_CATEGORY, "expected NO_CATEGORY, was " + result);
        check(helper, menu.getState() == DevelopSession.State.FAILED, "state should be FAILED");
        check(helper, menu.getResult() == DevelopResult.NO_CATEGORY, "ContainerData should carry the reason");

        // Running out the clock must still apply nothing.
        tickMenu(menu, player, 200);
        // No learned skills after 200 ticks: the refused start left nothing for later ticks to
        // finish.
        check(helper, AbilityData.get(player).getLearnedSkills().isEmpty(), "nothing must be learned");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void developerObtainCategoryGivesARandomCategoryLevel1(GameTestHelper helper)
    {
        ServerPlayer player = player(helper);
        DeveloperMenu menu = openPortable(helper, player);

        // level() on a player with no category means obtaining one. The session needs 5 stims,
        // which sets its length below.
        DevelopResult result = menu.start(player, DevelopAction.level());
        check(helper, result == DevelopResult.OK, "start should be accepted, was " + result);
        check(helper, menu.getMaxStim() == 5, "obtaining a category costs 5 stims, was " + menu.getMaxStim());

        // totalTicks(stims, type) is the full run length. Ticking total - 1 and then 1 pins the
        // apply to the final tick; for example, if total were 100, tick 99 applies nothing and
        // tick 100 does.
        int total = DevelopRules.totalTicks(5, DeveloperType.PORTABLE);
        // One tick earlier nothing is applied yet...
        tickMenu(menu, player, total - 1);
        check(helper, !AbilityData.get(player).hasCategory(), "category must not be set before the last tick");
        tickMenu(menu, player, 1);

        // ...and the last tick gives a registered category at level 1, with
        // max CP recalculated for it.
        AbilityData data = AbilityData.get(player);
        // flatMap through AbilityRegistries::category turns the stored id into a registered
        // category. An unregistered id gives empty and fails the check.
        check(helper, data.getCategory().flatMap(com.bribevan.ability.AbilityRegistries::category).isPresent(),
            "category should be one of the registered ones, was " + data.getCategory());
        check(helper, data.getLevel() == 1, "level should be 1, was " + data.getLevel());
        check(helper, menu.getState() == DevelopSession.State.DONE, "state should be DONE");
        // Only a positive max is required, because the category drawn is random and so its CP
        // values are not fixed.
        check(helper, CPData.get(player).getMaxCP() > 0, "max CP should be recalculated");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void developerLearnsArcGenAfterTicks(GameTestHelper helper)
    {
        ServerPlayer player = player(helper);
        AbilityData.get(player).setCategory(Electromaster.ID);
        DeveloperMenu menu = openPortable(helper, player);

        Skill arcGen = Electromaster.ARC_GEN.get();
        // The node position of arc_gen in the skill tree.
        check(helper, arcGen.getGuiX() == 24 && arcGen.getGuiY() == 46, "arc_gen tree position should be 24,46");

        DevelopResult result = menu.start(player, DevelopAction.learn(arcGen));
        check(helper, result == DevelopResult.OK, "start should be accepted, was " + result);

        // Nothing else can start while a development runs.
        check(helper, menu.start(player, DevelopAction.level()) == DevelopResult.BUSY, "second start must be BUSY");

        // Learning Arc Gen on a portable runs on 3 stims, against 5 for obtaining a category.
        int total = DevelopRules.totalTicks(3, DeveloperType.PORTABLE);
        tickMenu(menu, player, total - 1);
        check(helper, !AbilityData.get(player).isLearned(arcGen.getId()), "not learned before the last tick");
        // After total - 1 of total ticks, progress must lie strictly between 0.9 and 1. It must
        // not yet report completion while the skill is still unlearned.
        check(helper, menu.getProgress() > 0.9f && menu.getProgress() < 1f, "progress ~0.99, was " + menu.getProgress());
        tickMenu(menu, player, 1);

        check(helper, AbilityData.get(player).isLearned(arcGen.getId()), "arc gen should be learned");
        check(helper, menu.getState() == DevelopSession.State.DONE && menu.getResult() == DevelopResult.OK, "state should be DONE/OK");

        // Learning again is pointless and must fail.
        DevelopResult again = menu.start(player, DevelopAction.learn(arcGen));
        // This start is not refused as BUSY, so a DONE session accepts new requests. The refusal
        // comes from the skill already being learned.
        check(helper, again == DevelopResult.ALREADY_LEARNED, "learning twice must fail, was " + again);
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void developerLevelUpNeedsFullProgress(GameTestHelper helper)
    {
        ServerPlayer player = player(helper);
        AbilityData data = AbilityData.get(player);
        data.setCategory(Electromaster.ID);
        DeveloperMenu menu = openPortable(helper, player);
        // Electromaster's threshold for level 1, used as the progress value that counts as a full
        // bar.
        float full = Electromaster.CATEGORY.get().levelUpThreshold(1);

        // Empty bar: rejected before anything starts.
        DevelopResult early = menu.start(player, DevelopAction.level());
        check(helper, early == DevelopResult.LEVEL_PROGRESS_INCOMPLETE, "expected LEVEL_PROGRESS_INCOMPLETE, was " + early);

        // Full bar at start, gone at the end: the final check catches it.
        data.setLevelProgress(full);
        check(helper, menu.start(player, DevelopAction.level()) == DevelopResult.OK, "full progress should start");
        // Levelling up from 1 on a portable costs 10 stims.
        int total = DevelopRules.totalTicks(10, DeveloperType.PORTABLE);
        // Halfway through the run the bar is emptied while the session is still developing.
        tickMenu(menu, player, total / 2);
        data.setLevelProgress(0f);
        // Another full total of ticks is more than the half that remains, so the session reaches
        // its end and runs the final progress check.
        tickMenu(menu, player, total);
        check(helper, data.getLevel() == 1, "level must stay 1 when the final check fails");
        check(helper, menu.getResult() == DevelopResult.LEVEL_PROGRESS_INCOMPLETE, "final check reason expected");

        // Full and kept: level 2, progress reset (the portable's energy is
        // refilled first).
        data.setLevelProgress(full);
        // withEnergy sets the held portable's stored energy to CAPACITY. The same open menu is
        // then reused for the second run.
        DeveloperPortableItem.withEnergy(player.getMainHandItem(), DeveloperPortableItem.CAPACITY);
        check(helper, menu.start(player, DevelopAction.level()) == DevelopResult.OK, "full progress should start");
        // A full run with the bar kept full moves the level from 1 to 2 and resets progress to 0.
        tickMenu(menu, player, total);
        check(helper, data.getLevel() == 2, "level should be 2, was " + data.getLevel());
        check(helper, data.getLevelProgress() == 0f, "progress resets after leveling up");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void developerTypeTooWeakRejects(GameTestHelper helper)
    {
        floor(helper);
        ServerPlayer player = player(helper);
        AbilityData data = AbilityData.get(player);
        data.setCategory(Electromaster.ID);
        // Level 5, so only the developer type limits what can be learned.
        data.setLevel(5);
        // Unregistered ArcGenSkill copies whose Properties ask for levels 3 and 4. They are used
        // only to check tier limits and are never learned through the registry.
        Skill level3 = new ArcGenSkill(new Skill.Properties(Electromaster.ID, 3));
        Skill level4 = new ArcGenSkill(new Skill.Properties(Electromaster.ID, 4));

        // Portable rejects a level 3 skill.
        DeveloperMenu portable = openPortable(helper, player);
        // Even at player level 5, the portable refuses the level 3 skill, so the tier alone causes
        // DEVELOPER_TOO_WEAK.
        DevelopResult weak = portable.start(player, DevelopAction.learn(level3));
        check(helper, weak == DevelopResult.DEVELOPER_TOO_WEAK, "portable must reject level 3, was " + weak);
        // Closes the portable's menu before the block's menu is opened for the same player.
        player.closeContainer();

        // Normal reaches level 3 but not 4; advanced reaches 4.
        BlockPos block = helper.absolutePos(new BlockPos(4, 1, 3));
        ((com.bribevan.block.DeveloperBlock) com.bribevan.registry.ModBlocks.DEVELOPER_NORMAL.get())
            .place(helper.getLevel(), block, net.minecraft.core.Direction.SOUTH);
        // Fills the block's energy so that energy does not decide the results below.
        DeveloperEnergyTesting.fill(helper.getLevel(), block);
        // NORMAL opens with the block position. The player stands at z 1.5, next to the block
        // placed at z 3.
        DeveloperMenu normal = DeveloperMenu.open(player, DeveloperType.NORMAL, block);
        check(helper, normal != null, "normal developer should open next to the block");
        check(helper, normal.start(player, DevelopAction.learn(level4)) == DevelopResult.DEVELOPER_TOO_WEAK,
            "normal must reject level 4");
        // The accepted start leaves a development running. The closeContainer at the end closes
        // the menu, which developerCancelAppliesNothing shows cancels it.
        check(helper, normal.start(player, DevelopAction.learn(level3)) == DevelopResult.OK, "normal must accept level 3");

        // The advanced tier is checked through the skill's own checkLearn with the player's data,
        // with no advanced block built.
        check(helper, level4.checkLearn(data, DeveloperType.ADVANCED) == DevelopResult.OK, "advanced accepts level 4");
        player.closeContainer();
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void developerCancelAppliesNothing(GameTestHelper helper)
    {
        ServerPlayer player = player(helper);
        AbilityData.get(player).setCategory(Electromaster.ID);
        DeveloperMenu menu = openPortable(helper, player);
        Skill arcGen = Electromaster.ARC_GEN.get();

        check(helper, menu.start(player, DevelopAction.learn(arcGen)) == DevelopResult.OK, "start should work");
        // Fifty ticks leaves the learn run partway, well before its end.
        tickMenu(menu, player, 50);

        // Closing the screen (and with it the session) before the end.
        player.closeContainer();
        check(helper, player.containerMenu == player.inventoryMenu, "menu should be closed");
        // Closing puts the session back to IDLE rather than FAILED, so the ticks that follow have
        // nothing running to finish.
        check(helper, menu.getState() == DevelopSession.State.IDLE, "closing must cancel the session");

        // Further ticks on the closed menu must not complete the development.
        tickMenu(menu, player, 200);
        check(helper, !AbilityData.get(player).isLearned(arcGen.getId()), "cancelled development must apply nothing");

        // And an explicit abort reports its reason, also without applying.
        DeveloperMenu again = openPortable(helper, player);
        check(helper, again.start(player, DevelopAction.learn(arcGen)) == DevelopResult.OK, "start should work");
        tickMenu(again, player, 50);
        // abort is called on a menu that stays open, unlike the close above, and ticks continue
        // afterwards.
        again.abort();
        tickMenu(again, player, 200);
        // Unlike the close, abort leaves ABORTED as the reason the menu reports.
        check(helper, again.getResult() == DevelopResult.ABORTED, "abort reason expected");
        check(helper, !AbilityData.get(player).isLearned(arcGen.getId()), "aborted development must apply nothing");
        helper.succeed();
    }

    /**
     * The attempt counter tells the client that a new request was answered:
     * two rejections inside one state look identical by state alone.
     */
    @GameTest(template = EMPTY)
    public static void developerAttemptCounterAdvances(GameTestHelper helper)
    {
        ServerPlayer player = player(helper);
        DeveloperMenu menu = openPortable(helper, player);
        Skill arcGen = Electromaster.ARC_GEN.get();

        // A newly opened menu starts its attempt count at 0.
        check(helper, menu.getAttempt() == 0, "fresh menu starts at attempt 0");

        // Two identical rejections: the state does not move, the attempt must.
        menu.start(player, DevelopAction.learn(arcGen));
        // Read after one NO_CATEGORY rejection, since this player has no category. The next
        // identical rejection must then give first + 1.
        int first = menu.getAttempt();
        menu.start(player, DevelopAction.learn(arcGen));
        check(helper, menu.getResult() == DevelopResult.NO_CATEGORY && menu.getAttempt() == first + 1,
            "same rejection twice must still advance the attempt");

        // reject records a reason without any start request and still counts as an answered
        // attempt.
        menu.reject(DevelopResult.UNKNOWN_SKILL);
        check(helper, menu.getAttempt() == first + 2, "reject must advance the attempt");

        // Mid-development, BUSY and reject must leave the running session alone.
        check(helper, menu.start(player, DevelopAction.level()) == DevelopResult.OK, "obtain category should start");
        // Read after the accepted obtain start, so the BUSY start and the reject below must leave
        // it exactly at this value.
        int developing = menu.getAttempt();
        check(helper, menu.start(player, DevelopAction.level()) == DevelopResult.BUSY, "second start must be BUSY");
        menu.reject(DevelopResult.UNKNOWN_SKILL);
        check(helper, menu.getAttempt() == developing && menu.getState() == DevelopSession.State.DEVELOPING,
            "BUSY and reject during a development must not touch it");

        // Closing the menu cancels the development this test left running.
        player.closeContainer();
        helper.succeed();
    }

    /**
     * A development fails with INVALID_DEVELOPER when the player walks away
     * from the block, and a portable menu is invalid once the item leaves the
     * main hand.
     */
    @GameTest(template = EMPTY)
    public static void developerInvalidWhenFarOrItemGone(GameTestHelper helper)
    {
        floor(helper);
        ServerPlayer player = player(helper);
        AbilityData.get(player).setCategory(Electromaster.ID);

        // Next to an advanced developer: valid, and the development starts.
        BlockPos block = helper.absolutePos(new BlockPos(4, 1, 3));
        ((com.bribevan.block.DeveloperBlock) com.bribevan.registry.ModBlocks.DEVELOPER_ADVANCED.get())
            .place(helper.getLevel(), block, net.minecraft.core.Direction.SOUTH);
        DeveloperEnergyTesting.fill(helper.getLevel(), block);
        // Opened with the advanced block's position, next to it, after its energy was filled.
        DeveloperMenu menu = DeveloperMenu.open(player, DeveloperType.ADVANCED, block);
        check(helper, menu != null && menu.stillValid(player), "should be valid next to the block");
        check(helper, menu.start(player, DevelopAction.learn(Electromaster.ARC_GEN.get())) == DevelopResult.OK,
            "start should work");

        // Walk far away: the tick rejects it instead of completing.
        player.moveTo(player.getX() + 20.0, player.getY(), player.getZ());
        // Moving 20 blocks east along x puts the player outside the range that stillValid accepts
        // for a block menu.
        check(helper, !menu.stillValid(player), "20 blocks away must be invalid");
        // A full advanced run of 3 stims is ticked so the session reaches its end. The check there
        // reports INVALID_DEVELOPER instead of teaching the skill.
        tickMenu(menu, player, com.bribevan.ability.develop.DevelopRules.totalTicks(3, DeveloperType.ADVANCED));
        check(helper, menu.getResult() == DevelopResult.INVALID_DEVELOPER, "far away must fail at the end");
        check(helper, !AbilityData.get(player).isLearned(Electromaster.ARC_GEN.get().getId()), "nothing learned");
        player.closeContainer();

        // Emptying the main hand invalidates the portable menu.
        DeveloperMenu portable = openPortable(helper, player);
        // Replacing the held portable with ItemStack.EMPTY is enough; stillValid is asked at once,
        // without any ticks.
        player.setItemInHand(InteractionHand.MAIN_HAND, net.minecraft.world.item.ItemStack.EMPTY);
        check(helper, !portable.stillValid(player), "portable without the item in hand must be invalid");
        player.closeContainer();
        helper.succeed();
    }

    // --- Multiblock developer -------------------------------------------------------

    private static int countDevelopers(GameTestHelper helper, BlockPos origin, Direction facing)
    {
        // Walks every part index, maps each to a position with partPos for this origin and facing,
        // and counts positions holding any DeveloperBlock of any tier. Tests expect 8 after a
        // placement and 0 after a break.
        int count = 0;
        for (int part = 0; part < DeveloperBlock.PART_COUNT; part++)
        {
            BlockPos pos = DeveloperBlock.partPos(origin, facing, part);
            if (helper.getLevel().getBlockState(pos).getBlock() instanceof com.bribevan.block.DeveloperBlock)
            {
                count++;
            }
        }
        return count;
    }

    private static InteractionResult placeWithItem(ServerPlayer player, net.minecraft.world.item.ItemStack stack, BlockPos under)
    {
        // Uses the item on the top face of the block below, as a player click would.
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // The hit point is the centre of the block below raised half a block, the middle of its
        // top face. The face is Direction.UP and inside is false, as for a click from above.
        BlockHitResult hit = new BlockHitResult(
            net.minecraft.world.phys.Vec3.atCenterOf(under).add(0, 0.5, 0),
            net.minecraft.core.Direction.UP,
            under,
            false
        );
        // useOn lets the item run its own placement from this context, including reading the
        // player's facing and shrinking the stack.
        return stack.useOn(new net.minecraft.world.item.context.UseOnContext(player, InteractionHand.MAIN_HAND, hit));
    }

    @GameTest(template = EMPTY)
    public static void developerMultiblockPlaceAndBreak(GameTestHelper helper)
    {
        floor(helper);
        ServerPlayer player = player(helper);
        // Item place on the floor block, in front of the player.
        BlockPos under = helper.absolutePos(new BlockPos(4, 0, 3));
        // Using the item on the top face of deck cell (4, 0, 3) puts the controller at (4, 1, 3),
        // 1.5 blocks ahead of the player at z 1.5.
        BlockPos origin = under.above();

        InteractionResult result = placeWithItem(player,
            new net.minecraft.world.item.ItemStack(com.bribevan.registry.ModItems.DEVELOPER_NORMAL.get()), under);
        // consumesAction is true for results that used up the action, such as SUCCESS or CONSUME,
        // and false for PASS or FAIL.
        check(helper, result.consumesAction(), "placing the normal developer should work, was " + result);
        check(helper, countDevelopers(helper, origin, Direction.SOUTH) == 8, "8 parts should be placed");

        // Part 0 at the origin is the controller. Its FACING must match the player's southward
        // facing at placement.
        BlockState controller = helper.getLevel().getBlockState(origin);
        check(helper, controller.getValue(com.bribevan.block.DeveloperBlock.PART) == 0
            && controller.getValue(com.bribevan.block.DeveloperBlock.FACING) == Direction.SOUTH,
            "controller faces the player direction");
        // The top corner above the controller stays empty.
        check(helper, helper.getLevel().getBlockState(origin.above(2)).isAir(), "top corner next to the controller is empty");
        check(helper, helper.getLevel().getBlockState(origin.above(2).south()).getBlock() instanceof com.bribevan.block.DeveloperBlock,
            "part (2,1) exists");

        // Breaking any part tears the whole multiblock down and drops one item.
        BlockPos hitPart = DeveloperBlock.partPos(origin, Direction.SOUTH, 6);
        // The pickaxe is put in hand, and destroyBlock breaks the part through the player's own
        // breaking path rather than removing the block directly.
        player.setItemInHand(InteractionHand.MAIN_HAND, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.IRON_PICKAXE));
        check(helper, player.gameMode.destroyBlock(hitPart), "destroyBlock should succeed");
        check(helper, countDevelopers(helper, origin, Direction.SOUTH) == 0, "breaking one part removes all");

        // Item entities are searched in a box around the controller grown by 6 in every direction.
        // Summing stack counts means a single entity holding two developers would still fail.
        net.minecraft.world.phys.AABB area = new net.minecraft.world.phys.AABB(origin).inflate(6);
        int drops = helper.getLevel().getEntitiesOfClass(ItemEntity.class, area,
                e -> e.getItem().is(com.bribevan.registry.ModItems.DEVELOPER_NORMAL.get()))
            .stream().mapToInt(e -> e.getItem().getCount()).sum();
        check(helper, drops == 1, "exactly one item should drop, was " + drops);
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void developerMultiblockRotatesAndNeedsSpace(GameTestHelper helper)
    {
        floor(helper);
        ServerPlayer player = player(helper);
        // Using the item on deck cell (4, 0, 4) puts the controller at (4, 1, 4), with the
        // footprint reaching east from there.
        BlockPos under = helper.absolutePos(new BlockPos(4, 0, 4));
        BlockPos origin = under.above();

        // Facing east (yaw -90).
        player.moveTo(player.getX(), player.getY(), player.getZ(), -90, 0);
        // The head yaw is set to match the body yaw, so placement sees one consistent facing.
        player.setYHeadRot(-90);

        // A solid block inside the footprint blocks placement wholesale.
        helper.getLevel().setBlockAndUpdate(origin.east(2), net.minecraft.world.level.block.Blocks.STONE.defaultBlockState());
        // One stack is reused for both attempts, which is how the refused attempt's untouched
        // count of 1 is checked.
        net.minecraft.world.item.ItemStack stack = new net.minecraft.world.item.ItemStack(com.bribevan.registry.ModItems.DEVELOPER_ADVANCED.get());
        InteractionResult blocked = placeWithItem(player, stack, under);
        // Stone two blocks east of the controller sits inside the east-facing footprint, so the
        // whole placement must be refused.
        check(helper, !blocked.consumesAction(), "must not place with a solid block in the footprint");
        check(helper, stack.getCount() == 1, "item must not be consumed");
        check(helper, countDevelopers(helper, origin, Direction.EAST) == 0, "nothing placed");

        // Clear it: now placement must succeed.
        helper.getLevel().setBlockAndUpdate(origin.east(2), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
        // Same stack and same hit, after the stone is replaced with air, so only the obstruction
        // changed.
        InteractionResult ok = placeWithItem(player, stack, under);
        check(helper, ok.consumesAction(), "should place now");
        // countDevelopers with Direction.EAST maps the parts toward +X. All 8 must now be there,
        // with the controller facing east.
        check(helper, countDevelopers(helper, origin, Direction.EAST) == 8, "8 parts toward east");
        check(helper, helper.getLevel().getBlockState(origin).getValue(com.bribevan.block.DeveloperBlock.FACING) == Direction.EAST,
            "facing follows the player");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void developerBlockAndItemOpenMenu(GameTestHelper helper)
    {
        floor(helper);
        ServerPlayer player = player(helper);
        // Placed directly through DeveloperBlock.place instead of by item. No energy is filled,
        // since only the opening of the menu is tested.
        BlockPos origin = helper.absolutePos(new BlockPos(4, 1, 3));
        ((com.bribevan.block.DeveloperBlock) com.bribevan.registry.ModBlocks.DEVELOPER_ADVANCED.get())
            .place(helper.getLevel(), origin, Direction.SOUTH);

        // Right-click a NON-controller part: the menu opens at the controller.
        BlockPos part = DeveloperBlock.partPos(origin, Direction.SOUTH, 4);
        BlockState state = helper.getLevel().getBlockState(part);
        // An empty-hand click on the north face of part 4, a part that is not the controller.
        BlockHitResult hit = new BlockHitResult(net.minecraft.world.phys.Vec3.atCenterOf(part), Direction.NORTH, part, false);
        // useWithoutItem is the block state's use path for an empty hand. It opens the menu here.
        InteractionResult used = state.useWithoutItem(helper.getLevel(), player, hit);
        check(helper, used.consumesAction(), "use should be consumed");
        check(helper, player.containerMenu instanceof DeveloperMenu, "menu should be open");
        DeveloperMenu menu = (DeveloperMenu) player.containerMenu;
        check(helper, menu.getDeveloperType() == DeveloperType.ADVANCED, "advanced block -> advanced type");
        // The menu reports the controller's position, not the position of the part that was
        // clicked.
        check(helper, origin.equals(menu.getBlockPos()), "menu points to the controller");
        player.closeContainer();

        // Sneaking passes and opens nothing.
        player.setShiftKeyDown(true);
        // The same hit while sneaking must return PASS and leave the inventory menu as the open
        // container.
        check(helper, state.useWithoutItem(helper.getLevel(), player, hit) == InteractionResult.PASS,
            "sneaking passes");
        check(helper, player.containerMenu == player.inventoryMenu, "no menu when sneaking");
        player.setShiftKeyDown(false);

        // The portable: unstackable, and only opens from the main hand.
        net.minecraft.world.item.ItemStack portable = new net.minecraft.world.item.ItemStack(
            com.bribevan.registry.ModItems.DEVELOPER_PORTABLE.get());
        // A max stack size of 1 keeps each portable in its own stack.
        check(helper, portable.getMaxStackSize() == 1, "portable stacks to 1");
        player.setItemInHand(InteractionHand.MAIN_HAND, portable);
        // Using the item from the main hand opens a PORTABLE menu with a null block position.
        portable.use(helper.getLevel(), player, InteractionHand.MAIN_HAND);
        check(helper, player.containerMenu instanceof DeveloperMenu m
            && m.getDeveloperType() == DeveloperType.PORTABLE && m.getBlockPos() == null, "portable opens its menu");
        player.closeContainer();

        // The same portable stack is moved to the off hand with the main hand emptied, so only the
        // hand differs from the use above.
        player.setItemInHand(InteractionHand.MAIN_HAND, net.minecraft.world.item.ItemStack.EMPTY);
        player.setItemInHand(InteractionHand.OFF_HAND, portable);
        portable.use(helper.getLevel(), player, InteractionHand.OFF_HAND);
        check(helper, player.containerMenu == player.inventoryMenu, "off hand does not open");
        helper.succeed();
    }

    // --- Loot: induction factors ----------------------------------------------------

    private static net.minecraft.world.level.storage.loot.LootContext chestContext(GameTestHelper helper, String tableId)
    {
        // A loot context with an empty parameter set and only the queried table id.
        net.minecraft.world.level.storage.loot.LootParams params =
            new net.minecraft.world.level.storage.loot.LootParams.Builder(helper.getLevel()).create(
                net.minecraft.world.level.storage.loot.parameters.LootContextParamSets.EMPTY);
        // No named random sequence is given to the context; the modifier's chance is what decides
        // the rolls here.
        net.minecraft.world.level.storage.loot.LootContext ctx =
            new net.minecraft.world.level.storage.loot.LootContext.Builder(params).create(java.util.Optional.empty());
        // The queried table id is set by hand because no real table is rolled. It is the only
        // table information this context carries.
        ctx.setQueriedLootTableId(net.minecraft.resources.ResourceLocation.parse(tableId));
        return ctx;
    }

    private static int factorsIn(java.util.List<net.minecraft.world.item.ItemStack> loot)
    {
        // Counts stacks that are induction factors, not the items inside them, so a stack of any
        // size counts as 1.
        return (int) loot.stream().filter(s -> s.is(com.bribevan.registry.ModItems.INDUCTION_FACTOR.get())).count();
    }

    @GameTest(template = EMPTY)
    public static void inductionFactorLootModifierOnlyForChestTables(GameTestHelper helper)
    {
        // No conditions and chance 1.0, so every eligible table gets a factor. The 0.0 instance
        // below gets none.
        com.bribevan.loot.InductionFactorLootModifier always =
            new com.bribevan.loot.InductionFactorLootModifier(new net.minecraft.world.level.storage.loot.predicates.LootItemCondition[0], 1.0f);
        com.bribevan.loot.InductionFactorLootModifier never =
            new com.bribevan.loot.InductionFactorLootModifier(new net.minecraft.world.level.storage.loot.predicates.LootItemCondition[0], 0.0f);

        // Vanilla and pack chests (any namespace) drop the factor.
        for (String table : new String[]{
            "minecraft:chests/village/village_weaponsmith",
            "othermod:chests/castle/treasure"
        })
        {
            // Each apply starts from an empty list, so anything that comes back was added by the
            // modifier.
            ObjectArrayList<net.minecraft.world.item.ItemStack> loot =
                always.apply(new ObjectArrayList<>(), chestContext(helper, table));
            check(helper, factorsIn(loot) == 1, "chance 1 must add one factor to " + table);
            // The first element is read as the factor, because the list started empty and one
            // factor was found. Its category must resolve in the registry.
            net.minecraft.resources.ResourceLocation cat = com.bribevan.item.InductionFactorItem.categoryOf(loot.get(0)).orElse(null);
            check(helper, cat != null && com.bribevan.ability.AbilityRegistries.category(cat).isPresent(),
                "factor must carry a registered category, was " + cat);

            // And a zero chance never adds one.
            check(helper, factorsIn(never.apply(new ObjectArrayList<>(), chestContext(helper, table))) == 0,
                "chance 0 must add nothing to " + table);
        }

        // Anything that is not a `chests/` loot table stays untouched.
        for (String table : new String[]{
            "minecraft:blocks/stone",
            "minecraft:entities/zombie",
            "othermod:blocks/chests_ore"
        })
        {
            // blocks/stone and entities/zombie fail on the folder name. othermod:blocks/chests_ore
            // shows that a path which merely contains chests is not enough.
            ObjectArrayList<net.minecraft.world.item.ItemStack> loot =
                always.apply(new ObjectArrayList<>(), chestContext(helper, table));
            check(helper, factorsIn(loot) == 0, "non-chest table " + table + " must not get a factor");
        }
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void developerObtainCategoryByNameConsumesFactor(GameTestHelper helper)
    {
        ServerPlayer player = player(helper);

        // Name resolution: case- and space-insensitive, by display name or id.
        check(helper, com.bribevan.ability.develop.CategoryLookup.byName("  VECTOR   manipulation ")
            .filter(id -> id.getPath().equals("vecmanip")).isPresent(), "en name lookup");
        // A display name in another language, given in lower case, must also resolve.
        check(helper, com.bribevan.ability.develop.CategoryLookup.byName("manipulación vectorial").isPresent(), "es name lookup");
        // "Teleporter" resolves with a capital letter, matched against the category id.
        check(helper, com.bribevan.ability.develop.CategoryLookup.byName("Teleporter").isPresent(), "id lookup");
        // An unknown name returns an empty Optional rather than throwing.
        check(helper, com.bribevan.ability.develop.CategoryLookup.byName("nothing").isEmpty(), "unknown name");

        // The teleporter id is resolved once here and reused for every request and check below.
        net.minecraft.resources.ResourceLocation tele =
            com.bribevan.ability.develop.CategoryLookup.byName("teleporter").orElseThrow();
        DeveloperMenu menu = openPortable(helper, player);

        // No factor yet: the request is rejected before anything starts.
        DevelopResult denied = menu.start(player, DevelopAction.levelWithFactor(tele));
        // With no factor in the inventory, the request stops at start, and no category is set.
        check(helper, denied == DevelopResult.NO_FACTOR, "expected NO_FACTOR, was " + denied);
        check(helper, !AbilityData.get(player).hasCategory(), "no category without a factor");

        // A factor of ANOTHER category does not work either.
        net.minecraft.resources.ResourceLocation other =
            Electromaster.ID;
        // An Electromaster factor is now in the inventory but a teleporter factor is not, so
        // levelWithFactor(tele) still finds none.
        player.getInventory().add(com.bribevan.item.InductionFactorItem.of(other));
        check(helper, menu.start(player, DevelopAction.levelWithFactor(tele)) == DevelopResult.NO_FACTOR,
            "factor of another category must not work");

        // With the right factor: the development runs like any obtain, and the
        // factor is gone on success.
        player.getInventory().add(com.bribevan.item.InductionFactorItem.of(tele));
        check(helper, menu.start(player, DevelopAction.levelWithFactor(tele)) == DevelopResult.OK, "should start");
        // The run lasts the same 5 stims as a plain category obtain.
        tickMenu(menu, player, DevelopRules.totalTicks(5, DeveloperType.PORTABLE));

        AbilityData data = AbilityData.get(player);
        check(helper, tele.equals(data.getCategory().orElse(null)), "category should be teleporter, was " + data.getCategory());
        check(helper, data.getLevel() == 1, "level 1");
        // Only the matching factor is removed. The Electromaster factor added earlier must still
        // be present.
        check(helper, !com.bribevan.item.InductionFactorItem.has(player, tele), "factor must be consumed");
        check(helper, com.bribevan.item.InductionFactorItem.has(player, other), "other factor must be kept");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void developerLearnKeepsFactors(GameTestHelper helper)
    {
        ServerPlayer player = player(helper);
        DeveloperMenu menu = openPortable(helper, player);

        // One factor per registered category is added, and categories counts how many went in.
        int categories = 0;
        for (com.bribevan.ability.Category category : com.bribevan.ability.AbilityRegistries.CATEGORY_REGISTRY)
        {
            player.getInventory().add(com.bribevan.item.InductionFactorItem.of(category.getId()));
            categories++;
        }

        // A plain level request consumes no factor.
        check(helper, menu.start(player, DevelopAction.level()) == DevelopResult.OK, "learn should start");
        // A full 5-stim obtain run. Whichever category is drawn at random has a factor in the
        // inventory, so a consumed factor would show up in the recount.
        tickMenu(menu, player, DevelopRules.totalTicks(5, DeveloperType.PORTABLE));
        check(helper, AbilityData.get(player).hasCategory(), "learn gives some category");

        // has reports whether any factor of a category is in the inventory, so left counts the
        // categories still covered. With one factor each, any consumed factor drops it below
        // categories.
        int left = 0;
        for (com.bribevan.ability.Category category : com.bribevan.ability.AbilityRegistries.CATEGORY_REGISTRY)
        {
            left += com.bribevan.item.InductionFactorItem.has(player, category.getId()) ? 1 : 0;
        }
        check(helper, left == categories, "learn must not consume factors");
        helper.succeed();
    }
}
