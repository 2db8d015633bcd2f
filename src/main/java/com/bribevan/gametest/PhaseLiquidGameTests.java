/*
 * Exercises the phase liquid server-side by calling the mod's registries, block pickup, item use
 * and fluid-capability methods directly, with mock players where a player is needed. Each test
 * sets up blocks at positions relative to its structure, acts, then reads level or item state back
 * and calls helper.fail on the first mismatch; that call throws, so the checks after it do not run
 * and helper.succeed is reached only when every check passed. Two helpers are shared by all tests:
 * one builds ids in the bribevan namespace, and one checks whether a relative position holds a
 * phase liquid source.
 */
package com.bribevan.gametest;

import com.bribevan.item.MatterUnitItem;
import com.bribevan.registry.ModBlocks;
import com.bribevan.registry.ModFluids;
import com.bribevan.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidActionResult;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.fluids.FluidUtil;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * GameTests for the phase liquid: the lake worldgen registrations, the fluid and its tag/light
 * registration, the tank item capability, and both ways of collecting (bucket and matter unit).
 * The tests talk to the real registries and block/item methods.
 */
@GameTestHolder("bribevan")
@PrefixGameTestTemplate(false)
public class PhaseLiquidGameTests {

    /**
     * Template name shared by every test; with template prefixing turned off by the class
     * annotation, it is used as given rather than joined to the class name.
     */
    private static final String EMPTY = "empty";
    /**
     * Built by hand from namespace and path so the test checks membership in the shared
     * c:phase_liquid tag itself, whatever the mod's own tag constants say.
     */
    private static final TagKey<Fluid> C_PHASE_LIQUID = TagKey.create(Registries.FLUID,
            ResourceLocation.fromNamespaceAndPath("c", "phase_liquid"));

    /**
     * All three worldgen lookups below use the same path, e.g. id("phase_liquid_lake") gives
     * bribevan:phase_liquid_lake.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("bribevan", path);
    }

    /**
     * Converts the relative position to world coordinates before reading the fluid, so callers
     * pass the same relative BlockPos they used with helper.setBlock.
     */
    private static boolean isPhaseSource(GameTestHelper helper, BlockPos rel) {
        FluidState fluid = helper.getLevel().getFluidState(helper.absolutePos(rel));
        // Both conditions are needed: a flowing phase liquid state fails isSource, and a source of
        // another fluid such as water fails the is check.
        return fluid.isSource() && fluid.is(ModFluids.PHASE_LIQUID.get());
    }

    @GameTest(template = EMPTY)
    public static void lakeFeatureAndBiomeModifierExist(GameTestHelper helper) {
        // The registries come from the live level's RegistryAccess, so datapack entries loaded for
        // this world are what is checked.
        RegistryAccess access = helper.getLevel().registryAccess();
        // Each missing entry fails with its own message naming the registry, which tells a
        // maintainer which JSON is absent.
        if (!access.registryOrThrow(Registries.CONFIGURED_FEATURE).containsKey(id("phase_liquid_lake"))) {
            helper.fail("missing configured_feature phase_liquid_lake");
        }
        if (!access.registryOrThrow(Registries.PLACED_FEATURE).containsKey(id("phase_liquid_lake"))) {
            helper.fail("missing placed_feature phase_liquid_lake");
        }
        if (!access.registryOrThrow(NeoForgeRegistries.Keys.BIOME_MODIFIERS).containsKey(id("phase_liquid_lake"))) {
            helper.fail("missing biome_modifier phase_liquid_lake");
        }
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void fluidTagsAndProperties(GameTestHelper helper) {
        // Uses each fluid's default state, so both the source and the flowing variant must be in
        // the common tag.
        FluidState source = ModFluids.PHASE_LIQUID.get().defaultFluidState();
        FluidState flowing = ModFluids.FLOWING_PHASE_LIQUID.get().defaultFluidState();
        if (!source.is(C_PHASE_LIQUID) || !flowing.is(C_PHASE_LIQUID)) {
            helper.fail("phase liquid missing from c:phase_liquid");
        }
        if (source.is(FluidTags.WATER) || source.is(FluidTags.LAVA)) {
            helper.fail("phase liquid must not be tagged as water or lava");
        }
        // Checks the light level twice over: once on the fluid type here and once on the placed
        // block state below, since the two values are read from different objects.
        if (source.getFluidType() != ModFluids.PHASE_LIQUID_TYPE.get()
                || ModFluids.PHASE_LIQUID_TYPE.get().getLightLevel() != 8) {
            helper.fail("fluid type wrong or light level is not 8");
        }
        if (ModBlocks.PHASE_LIQUID.get().defaultBlockState().getLightEmission() != 8) {
            helper.fail("liquid block should emit light 8");
        }
        // createLegacyBlock converts the fluid state to the block state that represents it in the
        // world, so this catches a fluid wired to the wrong liquid block.
        if (source.createLegacyBlock().getBlock() != ModBlocks.PHASE_LIQUID.get()) {
            helper.fail("source fluid should map to the phase liquid block");
        }
        helper.succeed();
    }

    /**
     * The bucket path: picks the source up, places it again, and reports a full tank.
     * A survival player's pickup must be refused.
     */
    @GameTest(template = EMPTY)
    public static void bucketPicksUpAndPlaces(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Position inside the structure; every later read goes through pos, the world-space
        // version.
        BlockPos rel = new BlockPos(1, 1, 1);
        BlockPos pos = helper.absolutePos(rel);
        helper.setBlock(rel, ModBlocks.PHASE_LIQUID.get().defaultBlockState());

        // Survival: refused, the source stays.
        Player survival = helper.makeMockPlayer(GameType.SURVIVAL);
        // An empty ItemStack from pickupBlock is how a refusal shows up; any other stack, even a
        // plain bucket, fails the test.
        if (!ModBlocks.PHASE_LIQUID.get()
                .pickupBlock(survival, level, pos, level.getBlockState(pos)).isEmpty()) {
            helper.fail("a survival player must not pick up the phase liquid with a bucket");
        }
        if (!isPhaseSource(helper, rel)) {
            helper.fail("the source must stay after a refused pickup");
        }

        // Creative: fills the bucket and removes the source in one go.
        Player creative = helper.makeMockPlayer(GameType.CREATIVE);
        // Reuses the same source position, which the previous check confirmed is still a source.
        ItemStack bucket = ModBlocks.PHASE_LIQUID.get()
                .pickupBlock(creative, level, pos, level.getBlockState(pos));
        if (!bucket.is(ModItems.PHASE_LIQUID_BUCKET.get())) {
            helper.fail("picking up the source should give the phase liquid bucket, got " + bucket);
        }
        if (!level.getBlockState(pos).isAir()) {
            helper.fail("source should be gone after pickup");
        }

        // The bucket places the liquid again ...
        if (!ModItems.PHASE_LIQUID_BUCKET.get().emptyContents(null, level, pos, null, bucket)) {
            helper.fail("bucket should place the liquid");
        }
        if (!isPhaseSource(helper, rel)) {
            helper.fail("bucket did not place a phase liquid source");
        }
        // ... and reports a full tank.
        int amount = FluidUtil.getFluidContained(new ItemStack(ModItems.PHASE_LIQUID_BUCKET.get()))
                .map(FluidStack::getAmount).orElse(0);
        if (amount != FluidType.BUCKET_VOLUME) {
            helper.fail("bucket fluid capability should report 1000 mB, got " + amount);
        }
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void matterUnitCollectsAndPlacesByUse(GameTestHelper helper) {
        // Floor with the liquid on top; the player looks straight down at the liquid.
        BlockPos floor = new BlockPos(1, 1, 1);
        // Liquid sits at relative (1, 2, 1), directly on the stone floor at (1, 1, 1).
        BlockPos liquid = floor.above();
        helper.setBlock(floor, Blocks.STONE);
        helper.setBlock(liquid, ModBlocks.PHASE_LIQUID.get().defaultBlockState());

        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        BlockPos abs = helper.absolutePos(liquid);
        // Feet at the liquid's top plus half a block, centred on the column, with pitch 90 so the
        // view ray points straight down into the liquid.
        player.moveTo(abs.getX() + 0.5, abs.getY() + 1.5, abs.getZ() + 0.5, 0, 90);
        // use() is called on the item directly, so the held stack must be set first for the item
        // to find it in the main hand.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.MATTER_UNIT.get()));

        // Empty unit: use() collects and swaps in the filled item.
        ItemStack filled = ModItems.MATTER_UNIT.get()
                .use(helper.getLevel(), player, InteractionHand.MAIN_HAND).getObject();
        if (!filled.is(ModItems.MATTER_UNIT_PHASE_LIQUID.get())) {
            helper.fail("empty matter unit should become filled, got " + filled);
        }
        if (!helper.getLevel().getBlockState(abs).isAir()) {
            helper.fail("matter unit should remove the source block");
        }

        // Filled unit: use() places the liquid back on top of the floor and empties the unit.
        player.setItemInHand(InteractionHand.MAIN_HAND, filled);
        // The filled stack returned by the first use is put back in hand, so the second use starts
        // from exactly what collection produced.
        ItemStack empty = ModItems.MATTER_UNIT_PHASE_LIQUID.get()
                .use(helper.getLevel(), player, InteractionHand.MAIN_HAND).getObject();
        if (!empty.is(ModItems.MATTER_UNIT.get())) {
            helper.fail("filled matter unit should give back an empty one, got " + empty);
        }
        // Relies on the first use having left the liquid position as air, with the stone still
        // below it.
        if (!isPhaseSource(helper, liquid)) {
            helper.fail("filled matter unit should place the source on top of the floor");
        }
        helper.succeed();
    }

    /**
     * The static collect/place helpers directly, on air and on an existing source.
     */
    @GameTest(template = EMPTY)
    public static void matterUnitStaticHelpers(GameTestHelper helper) {
        // A fresh position away from the other tests' blocks, expected to be air at the start.
        BlockPos rel = new BlockPos(2, 1, 2);
        BlockPos pos = helper.absolutePos(rel);
        if (MatterUnitItem.collect(helper.getLevel(), pos)) {
            helper.fail("collect should fail on air");
        }
        // The source check runs only when place returned true, because the || stops at the first
        // failure.
        if (!MatterUnitItem.place(helper.getLevel(), pos) || !isPhaseSource(helper, rel)) {
            helper.fail("place should put a source on air");
        }
        // Order matters: this second place must hit the source just made, and the collect that
        // follows returns the position to air.
        if (MatterUnitItem.place(helper.getLevel(), pos)) {
            helper.fail("place should refuse an existing source");
        }
        if (!MatterUnitItem.collect(helper.getLevel(), pos)
                || !helper.getLevel().getBlockState(pos).isAir()) {
            helper.fail("collect should remove the source");
        }
        helper.succeed();
    }

    /**
     * Tank item capability: wrong fluids are rejected, fill/drain swap the item variant, and
     * stacked units are never filled.
     */
    @GameTest(template = EMPTY)
    public static void matterUnitFluidCapability(GameTestHelper helper) {
        // Two separate handlers, each wrapping its own new stack; getContainer later reports what
        // that stack has turned into.
        IFluidHandlerItem full = new ItemStack(ModItems.MATTER_UNIT_PHASE_LIQUID.get())
                .getCapability(Capabilities.FluidHandler.ITEM);
        IFluidHandlerItem empty = new ItemStack(ModItems.MATTER_UNIT.get())
                .getCapability(Capabilities.FluidHandler.ITEM);
        // Stops here so the calls below never run on a null handler.
        if (full == null || empty == null) {
            helper.fail("matter units must expose the fluid handler capability");
            return;
        }

        FluidStack inside = full.getFluidInTank(0);
        if (inside.getAmount() != 1000 || !inside.is(ModFluids.PHASE_LIQUID.get())) {
            helper.fail("filled unit should report 1000 mB of phase liquid, got " + inside);
        }
        // The empty unit must still advertise a 1000 mB capacity while holding nothing.
        if (!empty.getFluidInTank(0).isEmpty() || empty.getTankCapacity(0) != 1000) {
            helper.fail("empty unit should be an empty 1000 mB tank");
        }
        // Water must be rejected.
        if (empty.fill(new FluidStack(Fluids.WATER, 1000), IFluidHandler.FluidAction.EXECUTE) != 0) {
            helper.fail("matter unit must reject water");
        }
        // Filling the empty unit must hand back a filled one.
        if (empty.fill(new FluidStack(ModFluids.PHASE_LIQUID.get(), 1000),
                IFluidHandler.FluidAction.EXECUTE) != 1000
                || !empty.getContainer().is(ModItems.MATTER_UNIT_PHASE_LIQUID.get())) {
            helper.fail("filling should turn the unit into a filled one");
        }
        // Draining the filled unit hands back an empty one.
        FluidStack drained = full.drain(1000, IFluidHandler.FluidAction.EXECUTE);
        if (drained.getAmount() != 1000 || !full.getContainer().is(ModItems.MATTER_UNIT.get())) {
            helper.fail("draining should give 1000 mB and leave an empty unit");
        }

        // A stack of more than one unit is never filled.
        ItemStack stack = new ItemStack(ModItems.MATTER_UNIT.get(), 2);
        // If no handler is exposed for a stack of two, the check is skipped and the test still
        // passes this step.
        IFluidHandlerItem stacked = stack.getCapability(Capabilities.FluidHandler.ITEM);
        if (stacked != null && stacked.fill(new FluidStack(ModFluids.PHASE_LIQUID.get(), 1000),
                IFluidHandler.FluidAction.EXECUTE) != 0) {
            helper.fail("a stack of 2 units must not be filled as one (dupe)");
        }

        // FluidUtil pickup from a source block with an empty unit.
        BlockPos rel = new BlockPos(1, 1, 1);
        helper.setBlock(rel, ModBlocks.PHASE_LIQUID.get().defaultBlockState());
        // No player is given and the source is approached from its top face; success requires the
        // result stack to be the filled unit.
        FluidActionResult result = FluidUtil.tryPickUpFluid(
                new ItemStack(ModItems.MATTER_UNIT.get()), null, helper.getLevel(),
                helper.absolutePos(rel), Direction.UP);
        if (!result.isSuccess() || !result.getResult().is(ModItems.MATTER_UNIT_PHASE_LIQUID.get())) {
            helper.fail("FluidUtil pickup with a matter unit should give a filled unit");
        }
        helper.succeed();
    }
}
