/*
 * Runs each teleporter skill end to end. Rig builds a player with the skill in preset slot 1, and
 * the slot key is tapped or held through Host. The assertions then read the server-side CP,
 * overload, cooldown, exp, health and positions that result. Tests work in separate x bands from
 * 1000 to 1140 so their blocks and mobs stay apart, and static roll overrides are cleared in
 * finally blocks. t6 also drives the client screen directly, then the client context behind it.
 */
package com.bribevan.skills.tp;

import static org.junit.jupiter.api.Assertions.*;

import com.bribevan.Host;
import com.bribevan.ability.AbilityRegistries;
import com.bribevan.ability.data.AbilityData;
import com.bribevan.ability.data.CPData;
import com.bribevan.ability.data.CooldownData;
import com.bribevan.ability.teleporter.FleshRippingSkill;
import com.bribevan.ability.teleporter.LocationData;
import com.bribevan.ability.teleporter.Teleporter;
import com.bribevan.client.ModKeys;
import com.bribevan.client.context.ClientSkillContexts;
import com.bribevan.client.screen.LocationTeleportScreen;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** T1-T8: teleporter skills started with the preset slot key, checked on the server. */
class TeleporterSkillsTest {

    /**
     * Skill ids come from Teleporter.skillId, so tests name skills only by their short path.
     */
    private static ResourceLocation id(String skill) {
        return Teleporter.skillId(skill);
    }

    private static float exp(ServerPlayer p, String skill) {
        return AbilityData.get(p).getSkillExp(id(skill));
    }

    @Test
    void t1ThreateningTeleportThrowsTheHeldItemIntoTheTarget() {
        Rig.floor(1000, 64, 2, 6);
        ServerPlayer p = Rig.player("teleporter", 1000.5, 64, 0.5, 0, 0, 0f, "threatening_teleport");
        Zombie zombie = Rig.mob(EntityType.ZOMBIE, 1000.5, 64, 4.5);
        float hp = zombie.getHealth();
        // Empty hand: the use ends at once, nothing is spent.
        Rig.tap(0, 2);
        assertEquals(hp, zombie.getHealth());
        assertEquals(CPData.get(p).getMaxCP(), CPData.get(p).getCP(), 1e-3);

        // With three iron ingots one is thrown: the stack drops to 2 and the zombie loses 3
        // health. The thrown ingot lies as an item at z 4.3, 0.2 short of the zombie at z 4.5. The
        // use costs 35 CP and 18 overload, earns 0.003 exp and starts a cooldown near 30.
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_INGOT, 3));
        float cp = CPData.get(p).getCP();
        Rig.tap(0, 2);
        assertEquals(hp - 3f, zombie.getHealth(), 1e-3);
        assertEquals(2, p.getMainHandItem().getCount());
        assertEquals(cp - 35f, CPData.get(p).getCP(), 1e-2);
        assertEquals(18f, CPData.get(p).getOverload(), 1e-2);
        assertEquals(0.003f, exp(p, "threatening_teleport"), 1e-6);
        assertEquals(30, CooldownData.get(p).getRemaining(id("threatening_teleport"), 0), 2);
        List<ItemEntity> drops = Host.get().level.getEntitiesOfClass(ItemEntity.class,
                new AABB(999, 63, 3, 1002, 66, 5), e -> e.getItem().is(Items.IRON_INGOT));
        assertEquals(1, drops.size());
        assertEquals(4.3, drops.get(0).getZ(), 1e-6);
    }

    @Test
    void t2CriticalPassivesMultiplyDamageAndEarnExp() {
        Rig.floor(1020, 64, 2, 6);
        boolean crit = false;
        // Tries seeds 0 to 11 and stops at the first critical. Each round uses a new player with
        // the skill and both passives at exp 1, plus a new zombie.
        for (int seed = 0; seed < 12 && !crit; seed++) {
            ServerPlayer p = Rig.player("teleporter", 1020.5, 64, 0.5, 0, 0, 1f, "threatening_teleport");
            Rig.learn("teleporter/dim_folding_theorem", 1f);
            Rig.learn("teleporter/space_fluct", 1f);
            Zombie zombie = Rig.mob(EntityType.ZOMBIE, 1020.5, 64, 4.5);
            float hp = zombie.getHealth();
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_INGOT, 3));
            Host.press(ModKeys.SLOTS[0]);
            // The seed is set between press and release, so the roll made when the key comes up
            // reads a known random sequence.
            Host.get().level.random.setSeed(seed);
            Host.release(ModKeys.SLOTS[0]);
            // A plain hit at exp 1 deals 6, so any other amount is a critical, and its rate is the
            // damage divided by 6; for example 9.6 / 6 = 1.6.
            float dealt = hp - zombie.getHealth();
            // newChat drains the messages since its last call, so each round sees only its own
            // lines.
            List<String> chat = Host.get().newChat();
            zombie.discard();
            if (Math.abs(dealt - 6f) < 1e-3) {
                // Without a critical, no chat line may contain rate text such as "1.".
                assertTrue(chat.stream().noneMatch(s -> s.contains("1.")), chat.toString());
                continue;
            }
            crit = true;
            float rate = dealt / 6f;
            assertTrue(List.of(1.3f, 1.6f, 2.6f).stream().anyMatch(r -> Math.abs(r - rate) < 1e-3), "rate " + rate);
            // Locale.ROOT keeps the decimal separator a dot, so the text matches a line such as
            // "1.6".
            assertTrue(chat.stream().anyMatch(s -> s.contains(String.format(java.util.Locale.ROOT, "%.1f", rate))),
                    chat.toString());
            // The passive exp, set to 1, must not fall below 1 after the critical.
            assertTrue(AbilityData.get(p).getSkillExp(id("space_fluct")) > 1f - 1e-6);
        }
        assertTrue(crit, "a critical lands within twelve hits at full passive exp");
    }

    @Test
    void t3PenetrateTeleportGoesThroughAWall() {
        // A floor at y 63 from z -2 to 14 and a wall two blocks thick at z 3 and 4, three blocks
        // high.
        Rig.fill(1040, 63, -2, 1046, 63, 14, Blocks.STONE);
        Rig.fill(1040, 64, 3, 1046, 66, 4, Blocks.STONE);
        ServerPlayer p = Rig.player("teleporter", 1043.5, 64, 1.5, 0, 0, 0f, "penetrate_teleport");
        float cp = CPData.get(p).getCP();
        Rig.tap(0, 2);
        // Past the wall the walk stops a few free slots after the exit: 8 of the 10 blocks.
        assertEquals(9.5, p.getZ(), 1e-3);
        assertEquals(64, p.getY(), 1e-3);
        // Eight blocks at 14 CP each is 112 CP, with 80 overload and a cooldown near 50.
        assertEquals(cp - 8 * 14f, CPData.get(p).getCP(), 0.5);
        assertEquals(80f, CPData.get(p).getOverload(), 0.01);
        assertEquals(50, CooldownData.get(p).getRemaining(id("penetrate_teleport"), 0), 2);

        // CP for three blocks only: the move is cut to three.
        p = Rig.player("teleporter", 1043.5, 64, 1.5, 0, 0, 0f, "penetrate_teleport");
        // Leaves 42 CP, enough for three blocks at 14 each. From z 1.5 the move would end at z 4.5
        // inside the wall, so the first tap leaves the player in place.
        CPData.get(p).consume(p, 0, CPData.get(p).getCP() - 42f);
        Host.tick(1);
        Rig.tap(0, 2);
        assertEquals(1.5, p.getZ(), 1e-6);
        // With the wall gone the same three blocks are free: the player reaches z 4.5 and spends
        // almost all CP.
        Rig.fill(1040, 64, 3, 1046, 66, 4, Blocks.AIR);
        Rig.tap(0, 2);
        assertEquals(4.5, p.getZ(), 0.05);
        assertTrue(CPData.get(p).getCP() < 0.5f);
    }

    @Test
    void t4MarkTeleportLandsWhereTheGrownReachPoints() {
        Rig.floor(1060, 64, 4, 8);
        ServerPlayer p = Rig.player("teleporter", 1060.5, 64, 0.5, 0, 0, 0f, "mark_teleport");
        // A fall distance of 4 must be cleared by the teleport, so landing does not bring fall
        // damage.
        p.fallDistance = 4f;
        float cp = CPData.get(p).getCP();
        Rig.tap(0, 2);
        // Six blocks ahead, from z 0.5 to 6.5, costs 72 CP, that is six blocks at 12 each.
        assertEquals(new Vec3(1060.5, 64, 6.5), p.position());
        assertEquals(cp - 72f, CPData.get(p).getCP(), 0.01);
        assertEquals(40f, CPData.get(p).getOverload(), 0.01);
        assertEquals(0.00108f, exp(p, "mark_teleport"), 1e-6);
        assertEquals(0f, p.fallDistance);
        assertTrue(CooldownData.get(p).isInCooldown(id("mark_teleport")));

        // A wall 2.5 blocks ahead leaves no spot far enough: nothing moves or is spent.
        p = Rig.player("teleporter", 1060.5, 64, 0.5, 0, 0, 0f, "mark_teleport");
        // Stone at z 3 from y 64 to 67 across the floor; even a 5-tick hold finds no landing spot.
        Rig.fill(1056, 64, 3, 1064, 67, 3, Blocks.STONE);
        Rig.tap(0, 5);
        assertEquals(new Vec3(1060.5, 64, 0.5), p.position());
        assertEquals(0f, CPData.get(p).getOverload());
        assertFalse(CooldownData.get(p).isInCooldown(id("mark_teleport")));
        Rig.fill(1056, 64, 3, 1064, 67, 3, Blocks.AIR);
    }

    @Test
    void t5FleshRippingHurtsTheAimedTarget() {
        Rig.floor(1080, 64, 4, 8);
        ServerPlayer p = Rig.player("teleporter", 1080.5, 64, 0.5, 0, 0, 0f, "flesh_ripping");
        // The zombie stands 8 blocks ahead at z 8.5.
        Zombie far = Rig.mob(EntityType.ZOMBIE, 1080.5, 64, 8.5);
        float hp = far.getHealth();
        // Out of reach (6 blocks at exp 0): a miss costs nothing.
        Rig.tap(0, 2);
        assertEquals(hp, far.getHealth());
        assertEquals(0f, CPData.get(p).getOverload());
        far.discard();

        Zombie near = Rig.mob(EntityType.ZOMBIE, 1080.5, 64, 4.5);
        float cp = CPData.get(p).getCP();
        // Forcing the disgust roll to 0.0 makes the CONFUSION effect checked below certain. The
        // finally block clears the override so other tests roll normally.
        FleshRippingSkill.disgustRollOverride = () -> 0.0;
        try {
            Rig.tap(0, 2);
        } finally {
            FleshRippingSkill.disgustRollOverride = null;
        }
        // A hit does 5 damage and costs 130 CP and 60 overload, with a cooldown near 90.
        assertEquals(hp - 5f, near.getHealth(), 1e-3);
        assertEquals(cp - 130f, CPData.get(p).getCP(), 0.01);
        assertEquals(60f, CPData.get(p).getOverload(), 0.01);
        assertEquals(90, CooldownData.get(p).getRemaining(id("flesh_ripping"), 0), 2);
        assertTrue(p.hasEffect(MobEffects.CONFUSION));
    }

    private static void click(LocationTeleportScreen s, int row, float iconX) {
        // Works out click coordinates from the screen centre: rows are 19.2 × 1.025 pixels apart,
        // so row 1 sits about 19.68 below row 0. iconX picks the spot inside the row, and the
        // final + 4 on each axis aims inside the icon.
        double x = s.width / 2.0 + 4.8 + iconX + 4;
        double y = s.height / 2.0 - 43 + 4.3 + row * 19.2 * 1.025 + 7.2 + 4;
        s.mouseClicked(x, y, 0);
    }

    @Test
    void t6LocationTeleportScreenAddsRemovesAndTeleports() throws InterruptedException {
        Rig.floor(1100, 64, 10, 12);
        ServerPlayer p = Rig.player("teleporter", 1100.5, 64, 0.5, 0, 0, 0f, "location_teleport");
        // A one-tick tap opens the location screen on the client.
        Rig.tap(0, 1);
        LocationTeleportScreen screen = assertInstanceOf(LocationTeleportScreen.class, Host.get().mc.screen);
        // Waits 450 ms of wall-clock time, not ticks, before the first click.
        Thread.sleep(450);
        // Row 0 at offset 20 starts naming a new location. The typed name is saved with key code
        // 257, GLFW's Enter.
        click(screen, 0, 20);
        for (char c : "Home".toCharArray()) screen.charTyped(c, 0);
        screen.keyPressed(257, 0, 0);
        Host.tick(1);
        LocationData data = LocationData.get(p);
        assertEquals(1, data.size());
        assertEquals("Home", data.list().get(0).name());
        assertEquals(new Vec3(1100.5, 64, 0.5), data.list().get(0).pos());
        // After the tick, the client player's LocationData holds the same single entry.
        assertEquals(1, LocationData.get(Host.get().mc.player).size());

        // A second spot, then remove it again.
        p.moveTo(1100.5, 64, 15.5);
        click(screen, 1, 20);
        for (char c : "Far".toCharArray()) screen.charTyped(c, 0);
        screen.keyPressed(257, 0, 0);
        Host.tick(1);
        assertEquals(2, data.size());
        // Offset 90 on row 1 removes that entry again.
        click(screen, 1, 90);
        Host.tick(1);
        assertEquals(List.of("Home"), data.list().stream().map(LocationData.SavedLocation::name).toList());

        // Not enough CP: refused with its message, the player stays.
        Host.get().newChat();
        float keep = CPData.get(p).getCP();
        // Leaves 10 CP.
        CPData.get(p).consume(p, 0, keep - 10f);
        Host.tick(1);
        // Clicking the teleport icon at offset 80.4 with too little CP sends nothing: the player
        // stays at z 15.5 and no message arrives.
        click(screen, 0, 80.4f);
        Host.tick(1);
        assertEquals(15.5, p.getZ(), 1e-6);
        assertTrue(Host.get().newChat().isEmpty(), "the screen offers no teleport it cannot pay for");
        screen.mouseClicked(0, 0, 0);
        // The first active client context is the screen's. Calling its requestTeleport(0) directly
        // gets past the screen's CP check, so the server's "Not enough CP." refusal is what shows.
        com.bribevan.client.teleporter.LocationTeleportClient.ScreenContext ctx =
                (com.bribevan.client.teleporter.LocationTeleportClient.ScreenContext) ClientSkillContexts.getActive().get(0);
        ctx.requestTeleport(0);
        Host.tick(1);
        assertEquals(15.5, p.getZ(), 1e-6);
        assertTrue(Host.get().newChat().contains("Not enough CP."));
        CPData.get(p).recoverAll();
        Host.tick(1);

        // After recovery the same click moves the player back to Home for 200 × 8 CP, starts the
        // cooldown, and the screen is gone one tick later.
        float cp = CPData.get(p).getCP();
        click(screen, 0, 80.4f);
        Host.tick(1);
        assertEquals(new Vec3(1100.5, 64, 0.5), p.position());
        assertEquals(cp - 200f * 8, CPData.get(p).getCP(), 0.5);
        assertTrue(CooldownData.get(p).isInCooldown(id("location_teleport")));
        Host.tick(1);
        assertNull(Host.get().mc.screen);
    }

    @Test
    void t7ShiftTeleportSendsTheHeldBlockAlongTheLook() {
        Rig.floor(1120, 64, 4, 6);
        // A stone wall at z 8 stops the sent block at (1120, 65, 7).
        Rig.fill(1118, 64, 8, 1123, 67, 8, Blocks.STONE);
        ServerPlayer p = Rig.player("teleporter", 1120.5, 64, 1.5, 0, 0, 0f, "shift_tp");
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK, 3));
        float cp = CPData.get(p).getCP();
        // Not a block: nothing happens.
        Rig.tap(0, 2);
        assertEquals(3, p.getMainHandItem().getCount());
        assertEquals(cp, CPData.get(p).getCP(), 1e-3);
        assertFalse(CooldownData.get(p).isInCooldown(id("shift_tp")));

        Zombie zombie = Rig.mob(EntityType.ZOMBIE, 1120.5, 64, 4.5);
        float hp = zombie.getHealth();
        // The player's own wolf on the line is spared.
        net.minecraft.world.entity.animal.Wolf wolf = Rig.mob(EntityType.WOLF, 1120.5, 65, 6.5);
        // tame(p) makes p the wolf's owner, which is what spares it on the block's line.
        wolf.tame(p);
        float wolfHp = wolf.getHealth();
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIRT, 3));
        Rig.tap(0, 2);
        // The dirt lands in front of the wall, and one item is used. The zombie loses 15 and the
        // wolf nothing. The use costs 260 CP, with a cooldown near 100 and 0.004 exp.
        assertTrue(Host.get().level.getBlockState(new BlockPos(1120, 65, 7)).is(Blocks.DIRT));
        assertEquals(2, p.getMainHandItem().getCount());
        assertEquals(hp - 15f, zombie.getHealth(), 1e-3);
        assertEquals(wolfHp, wolf.getHealth());
        wolf.discard();
        assertEquals(cp - 260f, CPData.get(p).getCP(), 0.5);
        assertEquals(100, CooldownData.get(p).getRemaining(id("shift_tp"), 0), 2);
        assertEquals(0.004f, exp(p, "shift_tp"), 1e-6);
        // Removes the placed dirt.
        Host.get().level.setBlockAndUpdate(new BlockPos(1120, 65, 7), Blocks.AIR.defaultBlockState());
    }

    @Test
    void t8FlashingJumpsWithTheMovementKeysUntilToggledOff() {
        Rig.floor(1140, 64, 8, 16);
        ServerPlayer p = Rig.player("teleporter", 1140.5, 64, 0.5, 0, 0, 0f, "flashing");
        float cp = CPData.get(p).getCP();
        // Switching Flashing on costs 80 CP at once.
        Rig.tap(0, 1);
        assertEquals(cp - 80f, CPData.get(p).getCP(), 0.5);
        Host.tick(1);
        // One press and release of the forward key makes one 12-block jump, from z 0.5 to 12.5.
        // The jump costs 13 CP and earns 0.002 exp, and no cooldown starts while the toggle stays
        // on.
        Host.press(Host.get().mc.options.keyUp);
        Host.release(Host.get().mc.options.keyUp);
        Host.tick(1);
        assertEquals(12.5, p.getZ(), 1e-3);
        assertEquals(cp - 80f - 13f, CPData.get(p).getCP(), 0.5);
        assertEquals(0.002f, exp(p, "flashing"), 1e-6);
        assertFalse(CooldownData.get(p).isInCooldown(id("flashing")));
        // Tapping the slot again ends the toggle: the long cooldown starts.
        Rig.tap(0, 1);
        Host.tick(1);
        // Once the toggle ends no client context stays active, and the long cooldown is about 900
        // ticks.
        assertTrue(ClientSkillContexts.getActive().isEmpty());
        assertEquals(900, CooldownData.get(p).getRemaining(id("flashing"), 0), 3);
        // The skill must also be found in the registry by its id.
        assertNotNull(AbilityRegistries.skill(id("flashing")).orElseThrow());
    }
}
