/*
 * Game tests for the rest pod that use simulated server players whose packets are discarded. Most
 * tests place the two-block pod with a set energy and liquid amount and make a player lie down in
 * it. They then compare CP gain and overload loss, measured by ticking the player's CP data
 * directly, against a baseline taken outside the pod. The static SPAWNED map is shared state:
 * player() registers each simulated player under its test's helper, remove() unregisters it, and
 * check() clears a failing test's players before failing. Timed steps are chained through
 * runAfterDelay callbacks, and tests that spawn players remove them just before succeed. The last
 * test checks the chip recipe's first assembly stage and the crafting recipe for the pod.
 */
package com.bribevan.gametest;

import com.mojang.authlib.GameProfile;
import com.bribevan.ability.data.AbilityData;
import com.bribevan.ability.data.CPData;
import com.bribevan.ability.electromaster.Electromaster;
import com.bribevan.assembler.AssemblyInput;
import com.bribevan.assembler.PrecisionAssemblerBlockEntity;
import com.bribevan.assembler.PrecisionAssemblerRegistry;
import com.bribevan.assembler.PrecisionAssemblyRecipe;
import com.bribevan.registry.ModFluids;
import com.bribevan.registry.ModItems;
import com.bribevan.restpod.RestPodBlock;
import com.bribevan.restpod.RestPodBlockEntity;
import com.bribevan.restpod.RestPodEvents;
import com.bribevan.restpod.RestPodRegistry;
import com.bribevan.restpod.RestPodSeatEntity;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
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
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Tests are registered under the "bribevan" namespace, and with the prefix turned off each
 * template name is used exactly as written.
 */
@GameTestHolder("bribevan")
@PrefixGameTestTemplate(false)
public class RestPodGameTests {

    /**
     * Name of the structure template that every test in this class loads.
     */
    private static final String EMPTY = "empty";

    /**
     * Relative position of the pod's head inside the test structure; place() converts it through
     * the helper.
     */
    private static final BlockPos HEAD = new BlockPos(2, 1, 1);
    /**
     * The foot is one block south of the head, which is the layout of a pod whose FACING is NORTH.
     */
    private static final BlockPos FOOT = HEAD.south(); // facing NORTH

    /**
     * Relative tolerance for near(), not an absolute difference.
     */
    private static final float EPS = 1.0e-3f;

    /** Players spawned by each running test that have not been removed yet. */
    private static final Map<GameTestHelper, List<ServerPlayer>> SPAWNED = new HashMap<>();

    /**
     * helper.fail throws, so code after a failed check never runs, and the test's own remove()
     * call would be skipped; removing the spawned players first stops them from staying in the
     * level after the failure.
     */
    private static void check(GameTestHelper helper, boolean condition, String message) {
        if (!condition) {
            // The list is taken out of the map before remove() runs, so remove()'s cleanup of
            // SPAWNED no longer finds it.
            List<ServerPlayer> spawned = SPAWNED.remove(helper);
            if (spawned != null) remove(spawned.toArray(new ServerPlayer[0]));
            helper.fail(message);
        }
    }

    /**
     * Builds a server player with a random UUID and the given name, adds it to the test level,
     * records it in SPAWNED, and gives it the Electromaster category at level 3 so that it has CP
     * and overload to measure.
     */
    private static ServerPlayer player(GameTestHelper helper, String name) {
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.randomUUID(), name), false);
        ServerPlayer player = new ServerPlayer(server, level, cookie.gameProfile(), cookie.clientInformation());
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // Attaches the connection to an in-memory Netty channel, so it has a channel without any
        // socket; the channel object itself is not kept.
        new EmbeddedChannel(connection);
        player.connection = new QuietListener(server, connection, player, cookie);
        level.addNewPlayer(player);
        SPAWNED.computeIfAbsent(helper, h -> new ArrayList<>()).add(player);
        // The player spawns at relative (5.5, 2.0, 4.5), away from the pod at HEAD and FOOT.
        Vec3 s = helper.absoluteVec(new Vec3(5.5, 2.0, 4.5));
        player.moveTo(s.x, s.y, s.z, 0, 0);
        AbilityData ability = AbilityData.get(player);
        ability.setCategory(Electromaster.ID);
        ability.setLevel(3);
        CPData.get(player);
        return player;
    }

    /**
     * Both send overloads are overridden with empty bodies, so every packet the server addresses
     * to the simulated player is dropped.
     */
    private static final class QuietListener extends ServerGamePacketListenerImpl {
        QuietListener(MinecraftServer server, Connection connection, ServerPlayer player,
                      CommonListenerCookie cookie) {
            super(server, connection, player, cookie);
        }

        @Override
        public void send(Packet<?> packet) {
        }

        @Override
        public void send(Packet<?> packet, PacketSendListener listener) {
        }
    }

    /**
     * Dismounts each player before removing it, then drops it from whichever SPAWNED list holds
     * it; the removeIf deletes a map entry only when that removal leaves its list empty.
     */
    private static void remove(ServerPlayer... players) {
        for (ServerPlayer p : players) {
            p.stopRiding();
            p.serverLevel().removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
            SPAWNED.values().removeIf(l -> l.remove(p) && l.isEmpty());
        }
    }

    /** Places the pod facing north with the given energy and liquid in the tank; returns its block entity. */
    private static RestPodBlockEntity place(GameTestHelper helper, int energy, int liquid) {
        // The same base state is used for both halves, so head and foot always agree on FACING and
        // differ only in PART.
        BlockState base = RestPodRegistry.BLOCK.get().defaultBlockState().setValue(RestPodBlock.FACING, Direction.NORTH);
        helper.setBlock(HEAD, base.setValue(RestPodBlock.PART, BedPart.HEAD));
        helper.setBlock(FOOT, base.setValue(RestPodBlock.PART, BedPart.FOOT));
        // The pattern variable be is bound only when the cast succeeds; check(false) fails the
        // test, and the throw ends the method on the path where be is unbound.
        if (!(helper.getBlockEntity(HEAD) instanceof RestPodBlockEntity be)) {
            check(helper, false, "rest pod block entity missing");
            throw new IllegalStateException();
        }
        be.getEnergy().setEnergy(energy);
        // With liquid 0 no fill happens, so the tank stays as the freshly placed block entity
        // created it.
        if (liquid > 0) {
            be.getTank().fill(new FluidStack(ModFluids.PHASE_LIQUID.get(), liquid), IFluidHandler.FluidAction.EXECUTE);
        }
        return be;
    }

    private static void lieDown(GameTestHelper helper, ServerPlayer player) {
        // lieDown is always aimed at the head half, converted to an absolute position.
        RestPodBlock.LieDownResult result = RestPodBlock.lieDown(helper.getLevel(), helper.absolutePos(HEAD), player);
        check(helper, result == RestPodBlock.LieDownResult.OK, "should lie down, was " + result);
        check(helper, player.getVehicle() instanceof RestPodSeatEntity, "player should ride the seat");
    }

    /** Drains half the maximum CP, ticks 15 times and measures the gain of the next tick. */
    private static float cpGain(ServerPlayer player) {
        CPData cp = CPData.get(player);
        cp.recoverAll();
        cp.consumeWithForce(player, 0f, cp.getMaxCP() * 0.5f);
        for (int i = 0; i < 15; i++) cp.tick(player);
        float before = cp.getCP();
        cp.tick(player);
        // The result is CP after the sixteenth tick minus CP before it.
        return cp.getCP() - before;
    }

    /** Fills half the maximum overload, ticks 32 times and measures the loss of the next tick. */
    private static float overloadLoss(ServerPlayer player) {
        CPData cp = CPData.get(player);
        cp.recoverAll();
        cp.consumeWithForce(player, cp.getMaxOverload() * 0.5f, 0f);
        for (int i = 0; i < 32; i++) cp.tick(player);
        float before = cp.getOverload();
        cp.tick(player);
        return before - cp.getOverload();
    }

    private static boolean near(float actual, float expected) {
        // The allowed error grows with the expected value but never falls below EPS: expected 3.0
        // allows a difference under 0.003, while expected 0.2 allows under 0.001.
        return Math.abs(actual - expected) < EPS * Math.max(1f, Math.abs(expected));
    }

    // --- lying bonus with resources ---

    @GameTest(template = EMPTY, timeoutTicks = 100)
    public static void lyingWithResourcesTriplesRecovery(GameTestHelper helper) {
        ServerPlayer player = player(helper, "rest-pod-a");
        // Both baselines are taken before the pod exists, so they reflect normal recovery.
        float baseGain = cpGain(player);
        float baseLoss = overloadLoss(player);
        check(helper, baseGain > 0f && baseLoss > 0f, "baseline recovery should be positive");

        RestPodBlockEntity be = place(helper, 20000, 1000);
        lieDown(helper, player);

        // The three-tick delay lets the pod's block entity tick with the occupant before its
        // state, the factor and the ACTIVE property are read.
        helper.runAfterDelay(3L, () -> {
            check(helper, be.getState() == RestPodBlockEntity.State.RESTING, "pod should be resting, was " + be.getState());
            check(helper, RestPodBlockEntity.recoverFactor(player) == 3f, "factor x3");
            check(helper, helper.getBlockState(HEAD).getValue(RestPodBlock.ACTIVE), "lamp should be on");

            float gain = cpGain(player);
            float loss = overloadLoss(player);
            check(helper, near(gain, baseGain * 3f),
                    "CP gain should be x3: " + gain + " vs " + baseGain);
            check(helper, near(loss, baseLoss * 3f),
                    "overload loss should be x3: " + loss + " vs " + baseLoss);
            remove(player);
            helper.succeed();
        });
    }

    // --- without resources: no bonus, but lying is allowed ---

    @GameTest(template = EMPTY, timeoutTicks = 100)
    public static void noEnergyOrLiquidMeansNoBonus(GameTestHelper helper) {
        ServerPlayer player = player(helper, "rest-pod-b");
        float baseGain = cpGain(player);

        // Zero energy with a full 1000 of liquid isolates the missing-energy case.
        RestPodBlockEntity be = place(helper, 0, 1000);
        lieDown(helper, player);

        helper.runAfterDelay(3L, () -> {
            check(helper, be.getState() == RestPodBlockEntity.State.NO_ENERGY, "no energy state, was " + be.getState());
            check(helper, RestPodBlockEntity.recoverFactor(player) == 1f, "no bonus without energy");
            check(helper, near(cpGain(player), baseGain), "normal CP gain without energy");
            // An unchanged tank shows that liquid is not drawn while energy is missing.
            check(helper, be.getTank().getFluidAmount() == 1000, "no liquid spent without energy");
            check(helper, player.getVehicle() instanceof RestPodSeatEntity, "can keep lying without resources");

            // Energy without liquid: also no bonus and no energy spending.
            be.getEnergy().setEnergy(20000);
            // The second phase reverses the case, with full energy and an empty tank, and runs
            // while the player is still lying.
            be.getTank().setFluid(FluidStack.EMPTY);
            helper.runAfterDelay(3L, () -> {
                check(helper, be.getState() == RestPodBlockEntity.State.NO_LIQUID, "no liquid state, was " + be.getState());
                check(helper, RestPodBlockEntity.recoverFactor(player) == 1f, "no bonus without liquid");
                check(helper, be.getEnergy().getEnergyStored() == 20000, "no energy spent without liquid");
                remove(player);
                helper.succeed();
            });
        });
    }

    // --- spending only while someone lies ---

    @GameTest(template = EMPTY, timeoutTicks = 200)
    public static void spendsOnlyWhileSomeoneLies(GameTestHelper helper) {
        int energy = 20000;
        RestPodBlockEntity be = place(helper, energy, 1000);
        ServerPlayer player = player(helper, "rest-pod-c");

        // Empty pod: spends nothing, regardless of time.
        helper.runAfterDelay(30L, () -> {
            // The pod is placed before anyone lies down, and thirty idle ticks must leave both
            // energy and liquid untouched.
            check(helper, be.getEnergy().getEnergyStored() == energy && be.getTank().getFluidAmount() == 1000,
                    "empty pod must not spend anything");
            check(helper, be.getState() == RestPodBlockEntity.State.EMPTY, "empty state, was " + be.getState());

            lieDown(helper, player);
            helper.runAfterDelay(40L, () -> {
                int spent = energy - be.getEnergy().getEnergyStored();
                int liquid = 1000 - be.getTank().getFluidAmount();
                // Energy is expected to drop in steps of 15, so the amount spent divided by 15
                // gives the number of charged ticks.
                check(helper, spent > 0 && spent % 15 == 0,
                        "energy should be spent per tick, spent " + spent);
                // two seconds lying: liquid consumption triggers every 20 ticks
                int ticks = spent / 15;
                // This is the ceiling of ticks / 20: 40 ticks gives (40 + 19) / 20 = 2, 21 ticks
                // gives 2 and 20 ticks gives 1, so a unit of liquid is counted for each started
                // block of 20 ticks.
                int expectedLiquid = ((ticks + 20 - 1) / 20) * 1;
                check(helper, liquid == expectedLiquid,
                        "liquid should be " + expectedLiquid + " after " + ticks + " ticks, was " + liquid);

                player.stopRiding();
                // The factor is checked right after stopRiding, with no tick in between, so the
                // bonus must end at once.
                check(helper, RestPodBlockEntity.recoverFactor(player) == 1f, "getting up removes the bonus");

                // A snapshot is taken three ticks after getting up, and the next thirty ticks must
                // leave it unchanged.
                helper.runAfterDelay(3L, () -> {
                    int energyAfter = be.getEnergy().getEnergyStored();
                    int liquidAfter = be.getTank().getFluidAmount();
                    helper.runAfterDelay(30L, () -> {
                        check(helper, be.getState() == RestPodBlockEntity.State.EMPTY, "empty after getting up");
                        check(helper, be.getEnergy().getEnergyStored() == energyAfter
                                && be.getTank().getFluidAmount() == liquidAfter, "no spending after getting up");
                        // Looks for any seat entity within two blocks of the head; none should
                        // remain once its rider has left.
                        check(helper, helper.getLevel().getEntitiesOfClass(RestPodSeatEntity.class,
                                new AABB(helper.absolutePos(HEAD)).inflate(2.0)).isEmpty(),
                                "the empty seat should disappear");
                        remove(player);
                        helper.succeed();
                    });
                });
            });
        });
    }

    // --- getting up restores normal recovery ---

    @GameTest(template = EMPTY, timeoutTicks = 100)
    public static void gettingUpRestoresNormalRecovery(GameTestHelper helper) {
        ServerPlayer player = player(helper, "rest-pod-d");
        float baseGain = cpGain(player);

        place(helper, 20000, 1000);
        lieDown(helper, player);
        // In the pod the lying pose is forced, without real sleep.
        RestPodEvents.updatePose(player);
        check(helper, player.getForcedPose() == Pose.SLEEPING, "lying pose forced while in the pod");

        helper.runAfterDelay(3L, () -> {
            check(helper, near(cpGain(player), baseGain * 3f), "x3 while lying");

            player.stopRiding();
            RestPodEvents.updatePose(player);
            check(helper, player.getForcedPose() == null, "pose released after getting up");
            // The pose is forced without real sleep, so isSleeping must stay false.
            check(helper, !player.isSleeping(), "it is never real sleep");
            check(helper, near(cpGain(player), baseGain), "normal recovery after getting up");
            remove(player);
            helper.succeed();
        });
    }

    // --- one occupant: second player cannot lie down ---

    @GameTest(template = EMPTY, timeoutTicks = 60)
    public static void onePersonPerPod(GameTestHelper helper) {
        place(helper, 20000, 1000);
        ServerPlayer first = player(helper, "rest-pod-e");
        ServerPlayer second = player(helper, "rest-pod-f");

        lieDown(helper, first);
        // The second call goes to RestPodBlock.lieDown directly because the lieDown helper would
        // fail the test on a non-OK result.
        RestPodBlock.LieDownResult result = RestPodBlock.lieDown(helper.getLevel(), helper.absolutePos(HEAD), second);
        check(helper, result == RestPodBlock.LieDownResult.OCCUPIED, "second player should find it occupied, was " + result);
        check(helper, !second.isPassenger(), "second player must not ride");
        remove(first, second);
        helper.succeed();
    }

    // --- breaking the bed removes both halves ---

    @GameTest(template = EMPTY, timeoutTicks = 60)
    public static void breakingOneHalfRemovesTheOther(GameTestHelper helper) {
        // With no energy or liquid the pod is inert, so only the block-breaking behaviour is
        // tested.
        place(helper, 0, 0);
        helper.destroyBlock(HEAD);
        helper.runAfterDelay(1L, () -> {
            // The foot is read one tick after the head is destroyed, giving the removal of the
            // other half time to happen.
            check(helper, helper.getBlockState(FOOT).is(Blocks.AIR), "foot should go with the head");
            helper.succeed();
        });
    }

    // --- recipes ---

    @GameTest(template = EMPTY)
    public static void chipAndMachineRecipes(GameTestHelper helper) {
        RecipeManager manager = helper.getLevel().getRecipeManager();

        // logic chip recipe exists and yields the rest pod chip
        check(helper, manager.byKey(CHIP_RECIPE).orElse(null) != null
                        && manager.byKey(CHIP_RECIPE).get().value() instanceof PrecisionAssemblyRecipe recipe
                        && recipe.result().is(PrecisionAssemblerRegistry.LOGIC_CHIP_REST_POD.get()),
                "logic chip recipe for the rest pod missing");

        // first stage accepts beds of different colors
        for (ItemStack bed : List.of(new ItemStack(Items.RED_BED), new ItemStack(Items.CYAN_BED))) {
            // Stage 0 is the recipe's first stage, which the message calls stage 1; red and cyan
            // beds stand for beds of different colors.
            check(helper,
                    PrecisionAssemblerBlockEntity.findMatch(helper.getLevel(), crossWith(bed))
                            .filter(m -> m.holder().id().equals(CHIP_RECIPE) && m.stage() == 0).isPresent(),
                    "any bed with data chips must be stage 1 of the rest pod chip: " + bed);
        }

        // machine recipe: reinforced plates around the logic chip, two white wool and the machine frame
        ItemStack r = new ItemStack(ModItems.REINFORCED_IRON_PLATE.get());
        ItemStack l = new ItemStack(PrecisionAssemblerRegistry.LOGIC_CHIP_REST_POD.get());
        ItemStack w = new ItemStack(Items.WHITE_WOOL);
        ItemStack f = new ItemStack(ModItems.MACHINE_FRAME.get());
        // Row by row the grid is plate, chip, plate / wool, frame, wool / plate, plate, plate;
        // copy() gives each cell its own stack.
        CraftingInput input = CraftingInput.of(3, 3, List.of(r, l, r.copy(), w, f, w.copy(), r.copy(), r.copy(), r.copy()));
        // If no crafting recipe matches, out is EMPTY and the check below fails with that stack in
        // its message.
        ItemStack out = manager.getRecipeFor(RecipeType.CRAFTING, input, helper.getLevel())
                .map(h -> h.value().assemble(input, helper.getLevel().registryAccess()))
                .orElse(ItemStack.EMPTY);
        check(helper, out.is(RestPodRegistry.ITEM.get()), "recipe should craft the rest pod, got " + out);
        helper.succeed();
    }

    /**
     * Builds a 3x3 grid in row-major order: indices 1, 3, 5 and 7 are the edge cells and hold data
     * chips, index 4 is the centre, and the corners stay empty.
     */
    private static AssemblyInput crossWith(ItemStack center) {
        ItemStack chip = new ItemStack(ModItems.DATA_CHIP.get());
        Map<Integer, ItemStack> cells = Map.of(
                1, chip, 3, chip, 4, center, 5, chip, 7, chip);
        List<ItemStack> grid = new ArrayList<>();
        // Every cell is copied, so the grid never shares one chip stack between four slots.
        for (int i = 0; i < 9; i++) grid.add(cells.getOrDefault(i, ItemStack.EMPTY).copy());
        return new AssemblyInput(grid);
    }

    /**
     * Id of the precision-assembly recipe that makes the rest pod logic chip, used both for the
     * lookup by key and for matching findMatch results.
     */
    private static final ResourceLocation CHIP_RECIPE =
            ResourceLocation.fromNamespaceAndPath("bribevan", "precision_assembly/logic_chip_rest_pod");
}
