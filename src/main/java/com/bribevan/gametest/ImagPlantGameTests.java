/*
 * Game tests for a plant crop and its items: where it can be planted, how light and soil moisture
 * gate its growth, how it grows to two blocks tall, harvesting and drying, block drops, bone meal,
 * food values, cooking recipes and a chest loot modifier. Most tests call plant(), which lays
 * moist farmland at SOIL and a plant of a chosen stage at PLANT. They then drive the block either
 * through its static methods (setStage, growthTick, harvest, ticksToAdvance) or through world
 * calls such as random ticks, block use and player breaking. Every assertion goes through check,
 * so the first false condition ends the test with its message.
 */
package com.bribevan.gametest;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import com.bribevan.block.ImagPlantBlock;
import com.bribevan.loot.ChestItemLootModifier;
import com.bribevan.registry.ModBlocks;
import com.bribevan.registry.ModItems;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.BoneMealItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * GameTestHolder registers these tests under the bribevan namespace. PrefixGameTestTemplate(false)
 * keeps the class name out of the template lookup, so each test names just its template.
 */
@GameTestHolder("bribevan")
@PrefixGameTestTemplate(false)
public class ImagPlantGameTests {

    /**
     * Every test in the class uses this structure template.
     */
    private static final String EMPTY = "empty";
    /**
     * SOIL and PLANT are positions relative to the test structure, and PLANT is directly above
     * SOIL. Level methods need them converted with helper.absolutePos first.
     */
    private static final BlockPos SOIL = new BlockPos(2, 1, 2);
    private static final BlockPos PLANT = new BlockPos(2, 2, 2);

    /**
     * helper.fail throws, so a false condition stops the test right here. A true condition does
     * nothing.
     */
    private static void check(GameTestHelper helper, boolean ok, String message) {
        if (!ok) {
            helper.fail(message);
        }
    }

    private static ImagPlantBlock block() {
        return ModBlocks.IMAG_PLANT.get();
    }

    /** Moist farmland at `SOIL`, and a fresh plant of the given stage on top. Returns the plant's absolute position. */
    private static BlockPos plant(GameTestHelper helper, ImagPlantBlock.Stage stage) {
        // Moisture 7 is the wettest farmland value, so a fresh plant is never held back by dry
        // soil.
        helper.setBlock(SOIL, Blocks.FARMLAND.defaultBlockState().setValue(FarmBlock.MOISTURE, 7));
        helper.setBlock(PLANT, block().defaultBlockState());
        BlockPos abs = helper.absolutePos(PLANT);
        // The stage is applied through the block's own setStage on the absolute position. For tall
        // stages the tests then expect an upper half at abs.above().
        ImagPlantBlock.setStage(helper.getLevel(), abs, stage);
        return abs;
    }

    /**
     * Reads the level directly by absolute position, unlike helper.getBlockState, which takes a
     * relative one.
     */
    private static BlockState at(GameTestHelper helper, BlockPos abs) {
        return helper.getLevel().getBlockState(abs);
    }

    /**
     * The is() test comes first so that getValue is never reached for a state lacking these
     * properties, where it would throw. Air or stone simply give false.
     */
    private static boolean isStage(BlockState state, ImagPlantBlock.Stage stage, DoubleBlockHalf half) {
        return state.is(ModBlocks.IMAG_PLANT.get())
                && state.getValue(ImagPlantBlock.STAGE) == stage
                && state.getValue(ImagPlantBlock.HALF) == half;
    }

    /**
     * Sums stack sizes rather than counting entities, inside the one-block box around abs grown by
     * 2 on every side (5x5x5). Example: one entity holding 1 pear and another holding 2 give 3.
     */
    private static int itemsAround(GameTestHelper helper, BlockPos abs, Item item) {
        return helper.getLevel().getEntitiesOfClass(ItemEntity.class, new AABB(abs).inflate(2.0)).stream()
                .filter(e -> e.getItem().is(item))
                .mapToInt(e -> e.getItem().getCount())
                .sum();
    }

    /**
     * Adds up the sizes of every matching stack; a list with no match gives 0.
     */
    private static int count(List<ItemStack> stacks, Item item) {
        return stacks.stream().filter(s -> s.is(item)).mapToInt(ItemStack::getCount).sum();
    }

    @GameTest(template = EMPTY)
    public static void plantsOnlyOnFarmland(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        Block seedlingProbe = block();
        // Both dry farmland (the default moisture) and fully wet farmland must pass canSurvive.
        // Only survival is probed here; nothing is placed at PLANT.
        for (BlockState ground : new BlockState[]{
                Blocks.FARMLAND.defaultBlockState(),
                Blocks.FARMLAND.defaultBlockState().setValue(FarmBlock.MOISTURE, 7)
        }) {
            helper.setBlock(SOIL, ground);
            check(helper, seedlingProbe.defaultBlockState().canSurvive(level, helper.absolutePos(PLANT)),
                    "must survive on " + ground);
        }
        // Every other ground must be rejected, including dirt and grass, which suit many vanilla
        // plants.
        for (Block ground : new Block[]{Blocks.STONE, Blocks.SAND, Blocks.DIRT, Blocks.GRASS_BLOCK, Blocks.GLASS}) {
            helper.setBlock(SOIL, ground);
            check(helper, !seedlingProbe.defaultBlockState().canSurvive(level, helper.absolutePos(PLANT)),
                    "must not survive on " + ground);
        }

        // The seed item only plants where the plant can survive.
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        // Stone comes first, so the farmland pass starts with nothing planted above the soil.
        for (Block ground : new Block[]{Blocks.STONE, Blocks.FARMLAND}) {
            helper.setBlock(SOIL, ground);
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.IMAG_SEED.get()));
            BlockPos soilAbs = helper.absolutePos(SOIL);
            // UseOnContext takes the stack from the player's main hand set just above, so the new
            // stack here only supplies the Item. The hit point is the centre of the soil's top
            // face, clicked from above.
            new ItemStack(ModItems.IMAG_SEED.get()).getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(soilAbs).add(0, 0.5, 0), Direction.UP, soilAbs, false)));
            boolean planted = isStage(at(helper, soilAbs.above()), ImagPlantBlock.Stage.SPROUT, DoubleBlockHalf.LOWER);
            // A sprout must appear exactly when the ground is farmland.
            check(helper, planted == (ground == Blocks.FARMLAND),
                    "seed planting on " + ground + " was " + planted);
        }
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void doesNotGrowOnDryFarmland(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos abs = plant(helper, ImagPlantBlock.Stage.SPROUT);
        // Overwrites the soil plant() made moist, with moisture 0.
        helper.setBlock(SOIL, Blocks.FARMLAND.defaultBlockState().setValue(FarmBlock.MOISTURE, 0));
        // The third growthTick argument is the light level, as the light tests below show; 0 is
        // full darkness. The return value tells whether the tick counted.
        check(helper, !ImagPlantBlock.growthTick(level, abs, 0), "must not grow on dry farmland");
        helper.setBlock(SOIL, Blocks.FARMLAND.defaultBlockState().setValue(FarmBlock.MOISTURE, 7));
        check(helper, ImagPlantBlock.growthTick(level, abs, 0), "must grow on moist farmland in the dark");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void growsOnlyInDarknessWithExpectedTicks(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos abs = plant(helper, ImagPlantBlock.Stage.SPROUT);

        // Bright light never advances the plant.
        for (int light : new int[]{8, 12, 15}) {
            // Lights 8 and up must all be refused. Light 7 is used as darkness below, so the
            // cut-off lies between 7 and 8.
            check(helper, !ImagPlantBlock.growthTick(level, abs, light), "must not grow at light " + light);
        }
        // A refused tick must not even add partial progress.
        check(helper, at(helper, abs).getValue(ImagPlantBlock.PROGRESS) == 0, "bright light must not add progress");

        // Darkness: 35 ticks take sprout -> growing -> tall -> mature.
        int total = ImagPlantBlock.ticksToAdvance(ImagPlantBlock.Stage.SPROUT)
                + ImagPlantBlock.ticksToAdvance(ImagPlantBlock.Stage.GROWING)
                + ImagPlantBlock.ticksToAdvance(ImagPlantBlock.Stage.TALL);
        // 35 is the sum of the per-stage tick counts that the loop below reveals: 12 for SPROUT,
        // 12 for GROWING and 11 for TALL.
        check(helper, total == 35, "35 dark random ticks to mature (~2 days at randomTickSpeed 3), was " + total);
        for (int i = 1; i <= total; i++) {
            // Light 7 is the brightest level these tests treat as dark.
            check(helper, ImagPlantBlock.growthTick(level, abs, 7), "dark tick " + i);
            ImagPlantBlock.Stage stage = at(helper, abs).getValue(ImagPlantBlock.STAGE);
            // Traced: the stage turns GROWING at tick 12, TALL at tick 24 (12 + 12) and MATURE at
            // tick 35 (24 + 11).
            ImagPlantBlock.Stage expected = i < 12 ? ImagPlantBlock.Stage.SPROUT
                    : i < 24 ? ImagPlantBlock.Stage.GROWING
                    : i < 35 ? ImagPlantBlock.Stage.TALL : ImagPlantBlock.Stage.MATURE;
            check(helper, stage == expected, "after " + i + " ticks expected " + expected + ", was " + stage);
            // The upper half must exist exactly when the expected stage is tall. So GROWING is
            // still one block, and TALL adds the second.
            boolean upper = at(helper, abs.above()).is(block());
            check(helper, upper == expected.isTall(), "upper half after " + i + " ticks: " + upper);
        }
        check(helper, isStage(at(helper, abs.above()), ImagPlantBlock.Stage.MATURE, DoubleBlockHalf.UPPER),
                "upper half mature");

        // Mature plants do not advance further but glow faintly.
        check(helper, !ImagPlantBlock.growthTick(level, abs, 0), "mature plant must not tick further");
        // Light emission is read from the upper half and must be 4.
        check(helper, at(helper, abs.above()).getLightEmission() == 4, "mature plant glows faintly");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void needsFreeSpaceToGrowTall(GameTestHelper helper) {
        BlockPos abs = plant(helper, ImagPlantBlock.Stage.GROWING);
        // Stone fills the cell the upper half would need.
        helper.setBlock(PLANT.above(), Blocks.STONE);

        // Blocked: the plant never advances past "growing".
        for (int i = 0; i < 20; i++) {
            ImagPlantBlock.growthTick(helper.getLevel(), abs, 0);
        }
        check(helper, isStage(at(helper, abs), ImagPlantBlock.Stage.GROWING, DoubleBlockHalf.LOWER),
                "blocked plant stays growing");

        helper.setBlock(PLANT.above(), Blocks.AIR);
        // One tick after the space is freed must finish the advance. The blocked ticks must
        // therefore leave the plant ready to grow.
        check(helper, ImagPlantBlock.growthTick(helper.getLevel(), abs, 0), "grows once the space is free");
        check(helper, isStage(at(helper, abs.above()), ImagPlantBlock.Stage.TALL, DoubleBlockHalf.UPPER),
                "now two blocks tall");
        helper.succeed();
    }

    /**
     * Smoke test: with a glowstone block next to the plant, real random ticks in the lit level add no growth.
     */
    @GameTest(template = EMPTY)
    public static void realBrightLightBlocksGrowth(GameTestHelper helper) {
        BlockPos abs = plant(helper, ImagPlantBlock.Stage.SPROUT);
        // Glowstone beside the plant lights it up, so the level's real light value should exceed
        // 7.
        helper.setBlock(PLANT.east(), Blocks.GLOWSTONE);
        // succeedWhen runs the lambda again on later ticks until no assertion throws or the test
        // times out. The first assertion just waits for the lighting update to land.
        helper.succeedWhen(() -> {
            ServerLevel level = helper.getLevel();
            helper.assertTrue(level.getMaxLocalRawBrightness(abs) > 7, "waiting for light");
            BlockState state = at(helper, abs);
            // The random tick is called directly with the level's random, so this reaches the
            // block's own light check rather than a plain growthTick with a given light.
            state.randomTick(level, abs, level.random);
            helper.assertTrue(at(helper, abs).getValue(ImagPlantBlock.PROGRESS) == 0, "grew in bright light");
        });
    }

    /**
     * Smoke test: once the plant sits in real darkness, real random ticks accumulate growth.
     */
    @GameTest(template = EMPTY)
    public static void realDarknessAllowsGrowth(GameTestHelper helper) {
        // Box the plant in so the environment is lightless on every side.
        for (int dx = 1; dx <= 3; dx++) {
            for (int dy = 1; dy <= 3; dy++) {
                for (int dz = 1; dz <= 3; dz++) {
                    helper.setBlock(new BlockPos(dx, dy, dz), Blocks.STONE);
                }
            }
        }
        BlockPos abs = plant(helper, ImagPlantBlock.Stage.SPROUT);
        helper.succeedWhen(() -> {
            ServerLevel level = helper.getLevel();
            // Retries until the lighting engine reports 7 or less at the plant, the same bound the
            // light tests use.
            helper.assertTrue(level.getMaxLocalRawBrightness(abs) <= 7, "waiting for darkness");
            at(helper, abs).randomTick(level, abs, level.random);
            helper.assertTrue(at(helper, abs).getValue(ImagPlantBlock.PROGRESS) > 0, "did not grow in darkness");
        });
    }

    @GameTest(template = EMPTY)
    public static void harvestGivesPearsAndStartsDrying(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);

        // An unripe plant gives no pears.
        BlockPos abs = plant(helper, ImagPlantBlock.Stage.TALL);
        // The hit targets the upper half. Its north face is arbitrary for a use without an item.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(abs.above()), Direction.NORTH, abs.above(), false);
        at(helper, abs.above()).useWithoutItem(level, player, hit);
        check(helper, itemsAround(helper, abs, ModItems.IMAG_PEAR.get()) == 0, "unripe plant gives no pears");
        check(helper, isStage(at(helper, abs), ImagPlantBlock.Stage.TALL, DoubleBlockHalf.LOWER), "unripe plant unchanged");

        // A mature plant gives 1-3 pears and both halves start drying.
        ImagPlantBlock.setStage(level, abs, ImagPlantBlock.Stage.MATURE);
        at(helper, abs.above()).useWithoutItem(level, player, hit);
        int pears = itemsAround(helper, abs, ModItems.IMAG_PEAR.get());
        // Pears are counted as dropped item entities near the plant, because use spawns them in
        // the world.
        check(helper, pears >= 1 && pears <= 3, "harvest must give 1-3 pears, gave " + pears);
        check(helper, isStage(at(helper, abs), ImagPlantBlock.Stage.DRYING, DoubleBlockHalf.LOWER), "lower half drying");
        check(helper, isStage(at(helper, abs.above()), ImagPlantBlock.Stage.DRYING, DoubleBlockHalf.UPPER), "upper half drying");

        // A drying plant cannot be harvested again and turns dry after 9 ticks.
        at(helper, abs).useWithoutItem(level, player, hit);
        check(helper, itemsAround(helper, abs, ModItems.IMAG_PEAR.get()) == pears, "drying plant gives no more pears");
        check(helper, ImagPlantBlock.ticksToAdvance(ImagPlantBlock.Stage.DRYING) == 9, "9 ticks to dry");
        // Eight ticks at light 15: drying must advance in full light, unlike growth, and must not
        // finish before the ninth tick.
        for (int i = 1; i < 9; i++) {
            ImagPlantBlock.growthTick(level, abs, 15);
        }
        check(helper, isStage(at(helper, abs), ImagPlantBlock.Stage.DRYING, DoubleBlockHalf.LOWER), "still drying after 8 ticks");
        ImagPlantBlock.growthTick(level, abs, 15);
        check(helper, isStage(at(helper, abs), ImagPlantBlock.Stage.DRY, DoubleBlockHalf.LOWER), "dry after 9 ticks");
        check(helper, isStage(at(helper, abs.above()), ImagPlantBlock.Stage.DRY, DoubleBlockHalf.UPPER), "upper dry too");
        check(helper, !ImagPlantBlock.growthTick(level, abs, 0), "dry plant does not change by itself");

        // Every pear count from 1 to 3 must occur.
        boolean[] seen = new boolean[4];
        // 60 random harvests make it very likely that each of the three counts turns up. Dropped
        // pears pile up but are not counted again.
        for (int i = 0; i < 60; i++) {
            ImagPlantBlock.setStage(level, abs, ImagPlantBlock.Stage.MATURE);
            int n = ImagPlantBlock.harvest(level, abs, at(helper, abs), player);
            check(helper, n >= 1 && n <= 3, "harvest count " + n);
            seen[n] = true;
        }
        check(helper, seen[1] && seen[2] && seen[3], "1, 2 and 3 pears must all be possible");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void lootOnlyWhenDry(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Only the dry stage has loot.
        for (ImagPlantBlock.Stage stage : ImagPlantBlock.Stage.values()) {
            BlockPos abs = plant(helper, stage);
            // A null entity means drops are rolled with no breaker and no tool.
            List<ItemStack> lower = Block.getDrops(at(helper, abs), level, abs, null);
            if (stage == ImagPlantBlock.Stage.DRY) {
                // 1 seed + 1-6 roots.
                check(helper, count(lower, ModItems.IMAG_SEED.get()) == 1, "dry plant must drop 1 seed");
                int roots = count(lower, ModItems.IMAG_ROOT.get());
                check(helper, roots >= 1 && roots <= 6, "dry plant must drop 1-6 roots, got " + roots);
                // Two stacks means the seed and all the roots each come as a single stack.
                check(helper, lower.size() == 2, "dry plant drops only seed and roots: " + lower);
            } else {
                check(helper, lower.isEmpty(), stage + " plant must drop nothing, dropped " + lower);
            }
            if (stage.isTall()) {
                check(helper, Block.getDrops(at(helper, abs.above()), level, abs.above(), null).isEmpty(),
                        "upper half has no loot of its own");
            }
            // Both positions are cleared so the next stage starts from air above the soil.
            helper.setBlock(PLANT.above(), Blocks.AIR);
            helper.setBlock(PLANT, Blocks.AIR);
        }
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void playerBreakDrops(GameTestHelper helper) {
        // The player comes from a helper in another test class. It is switched to survival so
        // destroyBlock goes through the normal drop path.
        ServerPlayer player = RailgunGameTests.player(helper);
        player.setGameMode(GameType.SURVIVAL);

        // A dry plant drops 1 seed + 1-6 roots wherever it is broken from.
        BlockPos abs = plant(helper, ImagPlantBlock.Stage.DRY);
        // Breaking only the upper half must remove the lower one too.
        player.gameMode.destroyBlock(abs.above());
        check(helper, at(helper, abs).isAir() && at(helper, abs.above()).isAir(), "both halves removed (upper broken)");
        check(helper, itemsAround(helper, abs, ModItems.IMAG_SEED.get()) == 1, "breaking dry top: 1 seed");
        int rootsTop = itemsAround(helper, abs, ModItems.IMAG_ROOT.get());
        check(helper, rootsTop >= 1 && rootsTop <= 6, "breaking dry top: 1-6 roots, got " + rootsTop);
        // The next plant sits at the same spot and itemsAround counts everything in the box, so
        // the first round's drops are removed first.
        killItems(helper, abs);
        abs = plant(helper, ImagPlantBlock.Stage.DRY);
        player.gameMode.destroyBlock(abs);
        check(helper, at(helper, abs).isAir() && at(helper, abs.above()).isAir(), "both halves removed (lower broken)");
        check(helper, itemsAround(helper, abs, ModItems.IMAG_SEED.get()) == 1, "breaking dry bottom: 1 seed");
        int rootsBottom = itemsAround(helper, abs, ModItems.IMAG_ROOT.get());
        check(helper, rootsBottom >= 1 && rootsBottom <= 6, "breaking dry bottom: 1-6 roots, got " + rootsBottom);
        killItems(helper, abs);

        // Everything else is lost without drops when broken by hand.
        for (ImagPlantBlock.Stage stage : new ImagPlantBlock.Stage[]{
                ImagPlantBlock.Stage.SPROUT, ImagPlantBlock.Stage.TALL,
                ImagPlantBlock.Stage.MATURE, ImagPlantBlock.Stage.DRYING}) {
            abs = plant(helper, stage);
            // Tall stages are broken from their upper half, and one-block stages from the lower.
            player.gameMode.destroyBlock(stage.isTall() ? abs.above() : abs);
            check(helper, at(helper, abs).isAir() && at(helper, abs.above()).isAir(), stage + " plant removed");
            check(helper, helper.getLevel().getEntitiesOfClass(ItemEntity.class, new AABB(abs).inflate(2.0)).isEmpty(),
                    stage + " plant must be lost without drops");
        }

        // Creative mode: removed, but still nothing.
        player.setGameMode(GameType.CREATIVE);
        abs = plant(helper, ImagPlantBlock.Stage.DRY);
        player.gameMode.destroyBlock(abs.above());
        check(helper, at(helper, abs).isAir(), "creative removes the plant");
        check(helper, helper.getLevel().getEntitiesOfClass(ItemEntity.class, new AABB(abs).inflate(2.0)).isEmpty(),
                "creative break drops nothing");
        // Removes the helper's player from the level once the checks are done.
        player.discard();
        helper.succeed();
    }

    private static void killItems(GameTestHelper helper, BlockPos abs) {
        // Covers exactly the box itemsAround counts.
        helper.getLevel().getEntitiesOfClass(ItemEntity.class, new AABB(abs).inflate(2.0)).forEach(Entity::discard);
    }

    @GameTest(template = EMPTY)
    public static void boneMealHasNoEffect(GameTestHelper helper) {
        BlockPos abs = plant(helper, ImagPlantBlock.Stage.SPROUT);
        ItemStack meal = new ItemStack(Items.BONE_MEAL, 4);
        // BoneMealItem.growCrop returns false and leaves the stack alone when the block does not
        // accept bone meal. Both effects are checked.
        check(helper, !BoneMealItem.growCrop(meal, helper.getLevel(), abs), "bone meal must not work");
        check(helper, meal.getCount() == 4, "bone meal must not be consumed");
        check(helper, isStage(at(helper, abs), ImagPlantBlock.Stage.SPROUT, DoubleBlockHalf.LOWER), "plant unchanged");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void foodValuesAndCookingRecipes(GameTestHelper helper) {
        // A null entity asks for the item's plain food properties.
        FoodProperties raw = new ItemStack(ModItems.IMAG_ROOT.get()).getFoodProperties(null);
        FoodProperties cooked = new ItemStack(ModItems.COOKED_IMAG_ROOT.get()).getFoodProperties(null);
        check(helper, raw != null && raw.nutrition() == 4, "raw root: 4 nutrition (2 drumsticks)");
        check(helper, cooked != null && cooked.nutrition() == 8, "cooked root: 8 nutrition (4 drumsticks)");
        // Both nulls were already ruled out above, because check throws, so the saturation reads
        // cannot fail on null.
        check(helper, cooked.saturation() > raw.saturation(), "cooked root saturates more");
        check(helper, new ItemStack(ModItems.IMAG_PEAR.get()).getFoodProperties(null) == null, "pear is not food");
        check(helper, new ItemStack(ModItems.IMAG_SEED.get()).getFoodProperties(null) == null, "seed is not food");

        SingleRecipeInput input = new SingleRecipeInput(new ItemStack(ModItems.IMAG_ROOT.get()));
        ServerLevel level = helper.getLevel();
        for (RecipeType<?> type : List.<RecipeType<?>>of(RecipeType.SMELTING, RecipeType.SMOKING, RecipeType.CAMPFIRE_COOKING)) {
            // The cast is needed because getRecipeFor is typed by the recipe class. All three
            // listed types hold cooking recipes.
            @SuppressWarnings("unchecked")
            RecipeType<AbstractCookingRecipe> cookingType = (RecipeType<AbstractCookingRecipe>) type;
            // A missing recipe turns into an empty stack, so the check below reports it with the
            // type name instead of throwing.
            ItemStack out = level.getRecipeManager().getRecipeFor(cookingType, input, level)
                    .map(holder -> holder.value().assemble(input, level.registryAccess()))
                    .orElse(ItemStack.EMPTY);
            check(helper, out.is(ModItems.COOKED_IMAG_ROOT.get()), type + " must cook the root, gave " + out);
        }
        helper.succeed();
    }

    private static LootContext chestContext(GameTestHelper helper, String tableId) {
        // An empty parameter set is enough here, because the context is only read for its table
        // id.
        LootParams params = new LootParams.Builder(helper.getLevel()).create(LootContextParamSets.EMPTY);
        LootContext ctx = new LootContext.Builder(params).create(Optional.empty());
        // Sets the table id the context reports, as if that table were being rolled, without
        // loading any real table.
        ctx.setQueriedLootTableId(ResourceLocation.parse(tableId));
        return ctx;
    }

    @GameTest(template = EMPTY)
    public static void seedLootModifier(GameTestHelper helper) {
        // Test the modifier on synthetic chest loads with fixed chances of 1 and 0.
        ChestItemLootModifier always = new ChestItemLootModifier(new LootItemCondition[0], ModItems.IMAG_SEED.get(), 1, 1.0F);
        ChestItemLootModifier never = new ChestItemLootModifier(new LootItemCondition[0], ModItems.IMAG_SEED.get(), 1, 0.0F);
        // One vanilla and one foreign-namespace table, the second with a nested path. Both must
        // count as chests, so the namespace is not what decides.
        for (String table : new String[]{"minecraft:chests/simple_dungeon", "othermod:chests/castle/treasure"}) {
            ObjectArrayList<ItemStack> loot = always.apply(new ObjectArrayList<>(), chestContext(helper, table));
            check(helper, count(loot, ModItems.IMAG_SEED.get()) == 1, "chance 1 must add one seed to " + table);
            check(helper, never.apply(new ObjectArrayList<>(), chestContext(helper, table)).isEmpty(),
                    "chance 0 must add nothing to " + table);
        }
        // Only chest loots: block drops, mob loot, ... pass through untouched.
        for (String table : new String[]{"minecraft:blocks/stone", "minecraft:entities/zombie"}) {
            check(helper, always.apply(new ObjectArrayList<>(), chestContext(helper, table)).isEmpty(),
                    "non-chest table " + table + " must not get a seed");
        }
        // The shipped glm file builds the intended modifier: seed x1 at 1%.
        ResourceLocation file = ResourceLocation.fromNamespaceAndPath("bribevan", "loot_modifiers/imag_seed_in_chests.json");
        // getResourceOrThrow throws an IOException when the file is missing, and the catch below
        // turns that into a test failure.
        try (BufferedReader reader = helper.getLevel().getServer().getResourceManager().getResourceOrThrow(file).openAsReader()) {
            JsonElement json = JsonParser.parseReader(reader);
            // CODEC is a map codec; codec() wraps it into a plain codec that can parse a JSON
            // object. getOrThrow throws if decoding fails.
            ChestItemLootModifier loaded = (ChestItemLootModifier) ChestItemLootModifier.CODEC.codec()
                    .parse(JsonOps.INSTANCE, json).getOrThrow();
            // The item is compared by identity with the registered seed. The chance is compared
            // within a small tolerance, because 0.01F is not exact in binary.
            check(helper, loaded.item() == ModItems.IMAG_SEED.get() && loaded.count() == 1 && Math.abs(loaded.chance() - 0.01F) < 1e-6,
                    "imag_seed_in_chests.json must be seed x1 at 1%");
        } catch (IOException e) {
            helper.fail("cannot read " + file + ": " + e);
        }
        helper.succeed();
    }
}
