/*
 * Game tests for this mod's ores and their world generation, registered in the bribevan namespace.
 * One group checks the level's data-driven registries: that configured features, placed features
 * and NeoForge biome modifiers exist, what their placement modifiers are, and which blocks the ore
 * features target. Another group rolls block loot tables directly through the drops helper, using
 * iron pickaxes built by the pickaxe helper. The count helper then totals the items of interest
 * from those rolls. The remaining checks cover block and item tags and the smelting and blasting
 * recipes. No test shares mutable state with another, and each one calls succeed only after all of
 * its checks have run.
 */
package com.bribevan.gametest;

import com.mojang.serialization.JsonOps;
import com.bribevan.registry.ModBlocks;
import com.bribevan.registry.ModItems;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.feature.configurations.OreConfiguration;
import net.minecraft.world.level.levelgen.placement.CountPlacement;
import net.minecraft.world.level.levelgen.placement.PlacementModifier;
import net.minecraft.world.level.levelgen.placement.RarityFilter;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.common.world.BiomeModifier;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * 광물 블록/월드젠 GameTest. configured_feature, placed_feature, biome_modifier
 * 등록 여부와 광석의 드롭, 태그, 제련 레시피를 검증한다.
 */
@GameTestHolder("bribevan")
@PrefixGameTestTemplate(false)
public class OreWorldGenGameTests {

    private static final String EMPTY = "empty";

    /**
     * Ids checked in all three world-gen registries. The crystal_ore_medium, crystal_ore_large and
     * crystal_ore_buried features are not in this list, so only their configured form is checked,
     * in oreFeaturesReferenceBothTargets.
     */
    private static final List<String> ORES =
            List.of("constraint_metal", "crystal_ore", "imagsil_ore", "reso_ore");

    /**
     * Every id in these tests lives in the bribevan namespace. The same path names a configured
     * feature, a placed feature, a biome modifier and a block, so for example id("reso_ore") is
     * looked up in four different registries.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("bribevan", path);
    }

    /** 블록의 loot table을 주어진 도구로 굴려 나온 드롭을 돌려준다. */
    private static List<ItemStack> drops(GameTestHelper helper, Block block, ItemStack tool) {
        ServerLevel level = helper.getLevel();
        // The built-in holder gives the block's registry key, whose path becomes the loot table
        // name below.
        net.minecraft.core.Holder.Reference<Block> holder = block.builtInRegistryHolder();
        // The loot table id is always in the bribevan namespace under "blocks/" plus the
        // block's registry path. For example, constraint_metal maps to
        // bribevan:blocks/constraint_metal, so this helper only works for this mod's blocks.
        var key = net.minecraft.resources.ResourceKey.create(Registries.LOOT_TABLE,
                id("blocks/" + holder.key().location().getPath()));
        // Loot tables come from the server's reloadable registries, so the result reflects
        // whatever data pack tables are currently loaded.
        LootTable table = level.getServer().reloadableRegistries().getLootTable(key);
        // The BLOCK parameter set needs an origin, a block state and a tool. The tool is what the
        // table's silk touch and fortune logic reads, and Vec3.ZERO only satisfies the required
        // origin.
        LootParams params = new LootParams.Builder(level)
                .withParameter(LootContextParams.ORIGIN, Vec3.ZERO)
                .withParameter(LootContextParams.BLOCK_STATE, block.defaultBlockState())
                .withParameter(LootContextParams.TOOL, tool)
                .create(LootContextParamSets.BLOCK);
        // Each call is an independent random roll, which is why the fortune and crystal tests call
        // this helper hundreds of times.
        return table.getRandomItems(params);
    }

    /**
     * Builds a fresh iron pickaxe. When ench is null the level argument is ignored and the tool is
     * unenchanted, as in pickaxe(helper, null, 0).
     */
    private static ItemStack pickaxe(GameTestHelper helper,
            net.minecraft.resources.ResourceKey<net.minecraft.world.item.enchantment.Enchantment> ench, int level) {
        ItemStack tool = new ItemStack(Items.IRON_PICKAXE);
        if (ench != null) {
            // Enchantments are data-driven, so the key is resolved to a holder through the level's
            // registry access, and getOrThrow throws if the key is not registered.
            var holder = helper.getLevel().registryAccess()
                    .lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(ench);
            tool.enchant(holder, level);
        }
        return tool;
    }

    /**
     * Sums stack sizes rather than counting stacks. For example, drops of [2 crystal_low, 1
     * crystal_low] give 3, and an empty list gives 0.
     */
    private static int count(List<ItemStack> drops, net.minecraft.world.item.Item item) {
        int n = 0;
        for (ItemStack s : drops) {
            if (s.is(item)) {
                n += s.getCount();
            }
        }
        return n;
    }

    @GameTest(template = EMPTY)
    public static void featuresAndBiomeModifiersExist(GameTestHelper helper) {
        // All three registries are taken from the running level's registry access, so the result
        // depends on the loaded data packs, not on code registration.
        var access = helper.getLevel().registryAccess();

        Registry<net.minecraft.world.level.levelgen.feature.ConfiguredFeature<?, ?>> configured =
                access.registryOrThrow(Registries.CONFIGURED_FEATURE);
        Registry<net.minecraft.world.level.levelgen.placement.PlacedFeature> placed =
                access.registryOrThrow(Registries.PLACED_FEATURE);

        // BiomeModifier는 NeoForge 데이터팩 레지스트리 키로 조회한다.
        Registry<BiomeModifier> biomeModifiers = access.registryOrThrow(NeoForgeRegistries.Keys.BIOME_MODIFIERS);

        // Each ore id must be present in all three registries at once; a missing entry in any one
        // of them fails with a message naming that registry.
        for (String ore : ORES) {
            if (!configured.containsKey(id(ore))) {
                helper.fail("missing configured_feature " + ore);
            }
            if (!placed.containsKey(id(ore))) {
                helper.fail("missing placed_feature " + ore);
            }
            if (!biomeModifiers.containsKey(id(ore))) {
                helper.fail("missing biome_modifier " + ore);
            }
        }
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void rawOresDropRawItems(GameTestHelper helper) {
        // A plain pickaxe carries neither fortune nor silk touch, so this checks the base drop.
        ItemStack tool = pickaxe(helper, null, 0);

        for (Block block : List.of(ModBlocks.CONSTRAINT_METAL.get(), ModBlocks.DEEPSLATE_CONSTRAINT_METAL.get())) {
            List<ItemStack> d = drops(helper, block, tool);
            // Both conditions are needed. The count check alone would accept [1 raw, 1 other
            // item], and the size check rejects any extra stack. Together they demand a single
            // stack holding exactly one raw item.
            if (count(d, ModItems.RAW_CONSTRAINT_METAL.get()) != 1 || d.size() != 1) {
                helper.fail(block + " should drop exactly 1 raw_constraint_metal, got " + d);
            }
        }
        for (Block block : List.of(ModBlocks.IMAGSIL_ORE.get(), ModBlocks.DEEPSLATE_IMAGSIL_ORE.get())) {
            List<ItemStack> d = drops(helper, block, tool);
            if (count(d, ModItems.RAW_IMAG_SILICON.get()) != 1 || d.size() != 1) {
                helper.fail(block + " should drop exactly 1 raw_imag_silicon, got " + d);
            }
        }
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void rawOresFortuneAndSilkTouch(GameTestHelper helper) {
        ItemStack fortune = pickaxe(helper, Enchantments.FORTUNE, 3);
        ItemStack silk = pickaxe(helper, Enchantments.SILK_TOUCH, 1);

        // Pairs each ore block with its raw drop and with the block's own item, which silk touch
        // should return.
        record RawCase(Block block, Item raw, Item blockItem) {}

        for (RawCase p : List.of(
                new RawCase(ModBlocks.CONSTRAINT_METAL.get(), ModItems.RAW_CONSTRAINT_METAL.get(),
                        ModItems.CONSTRAINT_METAL.get()),
                new RawCase(ModBlocks.DEEPSLATE_CONSTRAINT_METAL.get(), ModItems.RAW_CONSTRAINT_METAL.get(),
                        ModItems.DEEPSLATE_CONSTRAINT_METAL.get()),
                new RawCase(ModBlocks.IMAGSIL_ORE.get(), ModItems.RAW_IMAG_SILICON.get(),
                        ModItems.IMAGSIL_ORE.get()),
                new RawCase(ModBlocks.DEEPSLATE_IMAGSIL_ORE.get(), ModItems.RAW_IMAG_SILICON.get(),
                        ModItems.DEEPSLATE_IMAGSIL_ORE.get()))) {

            // 행운 III: 200회 중 최소 한 번은 2개 이상, 합계는 기본(회당 1개)보다 많아야 한다
            int total = 0;
            int max = 0;
            for (int i = 0; i < 200; i++) {
                // Fortune drops are random, so each block is rolled 200 times, keeping both the
                // running total and the largest single roll.
                int n = count(drops(helper, p.block(), fortune), p.raw());
                total += n;
                max = Math.max(max, n);
            }
            // total <= 200 means the average was at most one per roll. For example, 200 rolls of
            // exactly 1 give total 200 and max 1 and fail both conditions, while one roll of 2
            // among 199 ones gives 201 and 2 and passes.
            if (max < 2 || total <= 200) {
                helper.fail("fortune III should raise raw drops of " + p.block() + " (total " + total + ", max " + max
                        + ")");
            }

            // A single silk touch roll is enough, because the check demands exactly one block item
            // and zero raw items.
            List<ItemStack> d = drops(helper, p.block(), silk);
            if (count(d, p.blockItem()) != 1 || count(d, p.raw()) != 0) {
                helper.fail("silk touch on " + p.block() + " should give only the block, got " + d);
            }
        }
        helper.succeed();
    }

    /**
     * RarityFilter의 chance 값을 코덱으로 인코딩해 읽는다.
     * RarityFilter가 아니거나 인코딩에 실패하면 -1.
     */
    private static int rarityOf(PlacementModifier m) {
        if (m instanceof RarityFilter rarity) {
            // The rarity value is read by encoding the modifier to JSON and taking its "chance"
            // field. RarityFilter.CODEC is a map codec, and codec() turns it into one that
            // produces a JSON object.
            var json = RarityFilter.CODEC.codec()
                    .encodeStart(JsonOps.INSTANCE, rarity).result();
            // A failed encode gives an empty result and therefore -1, which can never equal a
            // positive rarity such as 6 or 9.
            return json.map(j -> j.getAsJsonObject().get("chance").getAsInt()).orElse(-1);
        }
        return -1;
    }

    @GameTest(template = EMPTY)
    public static void lakeIsRarerAndCrystalMirrorsDiamond(GameTestHelper helper) {
        Registry<net.minecraft.world.level.levelgen.placement.PlacedFeature> placed =
                helper.getLevel().registryAccess().registryOrThrow(Registries.PLACED_FEATURE);

        // 호수: 1/6
        var lake = placed.get(id("phase_liquid_lake"));
        // placed.get yields null when the id is absent, and the null check runs first. The test
        // passes if any one modifier in the placement list is a RarityFilter with chance 6; the
        // other modifiers are ignored.
        if (lake == null || lake.placement().stream().noneMatch(m -> rarityOf(m) == 6)) {
            helper.fail("phase_liquid_lake should have rarity 1/6");
        }

        // 수정 대형 광맥: 1/9 (vanilla diamond_large와 동일)
        var large = placed.get(id("crystal_ore_large"));
        if (large == null || large.placement().stream().noneMatch(m -> rarityOf(m) == 9)) {
            helper.fail("crystal_ore_large should be a 1/9 rarity filter like vanilla diamond_large");
        }

        // 핵심 광맥은 다이아처럼 count 기반
        var main = placed.get(id("crystal_ore"));
        // Only the presence of some CountPlacement is checked, not its count value.
        if (main == null || main.placement().stream().noneMatch(m -> m instanceof CountPlacement)) {
            helper.fail("crystal_ore should be count-based like vanilla diamond");
        }
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void oreFeaturesReferenceBothTargets(GameTestHelper helper) {
        Registry<net.minecraft.world.level.levelgen.feature.ConfiguredFeature<?, ?>> configured =
                helper.getLevel().registryAccess().registryOrThrow(Registries.CONFIGURED_FEATURE);

        // {feature 이름, 표면(stone) 광석 블록 이름, 심층(deepslate) 광석 블록 이름}
        String[][] cases = {
                {"constraint_metal", "constraint_metal", "deepslate_constraint_metal"},
                {"crystal_ore", "crystal_ore", "deepslate_crystal_ore"},
                {"crystal_ore_medium", "crystal_ore", "deepslate_crystal_ore"},
                {"crystal_ore_large", "crystal_ore", "deepslate_crystal_ore"},
                {"crystal_ore_buried", "crystal_ore", "deepslate_crystal_ore"},
                {"imagsil_ore", "imagsil_ore", "deepslate_imagsil_ore"},
                {"reso_ore", "reso_ore", "deepslate_reso_ore"},
        };
        for (String[] c : cases) {
            var cf = configured.get(id(c[0]));
            if (cf == null) {
                helper.fail("feature " + c[0] + " should be an ore with two targets");
                return;
            }
            // The config must be an OreConfiguration with exactly two targets. A feature with only
            // a stone target, or with a third target, fails here before the targets are indexed.
            if (!(cf.config() instanceof OreConfiguration oc) || oc.targetStates.size() != 2) {
                helper.fail("feature " + c[0] + " should be an ore with two targets");
                return;
            }
            // Order matters: index 0 must hold the stone variant and index 1 the deepslate
            // variant, so swapped targets fail even if both blocks are present.
            if (!oc.targetStates.get(0).state.is(BuiltInRegistries.BLOCK.get(id(c[1])))
                    || !oc.targetStates.get(1).state.is(BuiltInRegistries.BLOCK.get(id(c[2])))) {
                helper.fail("feature " + c[0] + " targets should be " + c[1] + " (stone) and " + c[2] + " (deepslate)");
            }
        }
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void deepslateVariantsMatchVanillaDeepslateOres(GameTestHelper helper) {
        record Pair(net.minecraft.world.level.block.Block stone,
                net.minecraft.world.level.block.Block deep,
                net.minecraft.world.item.Item drop) {}

        for (Pair p : List.of(
                new Pair(ModBlocks.CONSTRAINT_METAL.get(), ModBlocks.DEEPSLATE_CONSTRAINT_METAL.get(),
                        ModItems.RAW_CONSTRAINT_METAL.get()),
                new Pair(ModBlocks.CRYSTAL_ORE.get(), ModBlocks.DEEPSLATE_CRYSTAL_ORE.get(),
                        ModItems.CRYSTAL_LOW.get()),
                new Pair(ModBlocks.IMAGSIL_ORE.get(), ModBlocks.DEEPSLATE_IMAGSIL_ORE.get(),
                        ModItems.RAW_IMAG_SILICON.get()),
                new Pair(ModBlocks.RESO_ORE.get(), ModBlocks.DEEPSLATE_RESO_ORE.get(),
                        ModItems.RESO_CRYSTAL.get()))) {

            var stoneState = p.stone().defaultBlockState();
            var deepState = p.deep().defaultBlockState();

            // Vanilla deepslate ores: +1.5 hardness, deepslate sound, same tool tiers, ores tags
            float hDiff = deepState.getDestroySpeed(helper.getLevel(), net.minecraft.core.BlockPos.ZERO)
                    - stoneState.getDestroySpeed(helper.getLevel(), net.minecraft.core.BlockPos.ZERO);
            if (Math.abs(hDiff - 1.5f) > 0.0001) {
                helper.fail(p.deep() + " should be 1.5 harder than " + p.stone());
            }
            if (deepState.getSoundType() != net.minecraft.world.level.block.SoundType.DEEPSLATE) {
                helper.fail(p.deep() + " should use the deepslate sound");
            }
            if (!deepState.is(Tags.Blocks.ORES)
                    || !deepState.is(Tags.Blocks.ORES_IN_GROUND_DEEPSLATE)
                    || !deepState.is(BlockTags.MINEABLE_WITH_PICKAXE)) {
                helper.fail(p.deep() + " missing ore/deepslate/pickaxe tags");
            }
            // The tool tier counts as matching when membership in the iron-tool and stone-tool
            // tags is the same for both blocks. If neither block is in either tag, the check also
            // passes.
            if (deepState.is(BlockTags.NEEDS_IRON_TOOL) != stoneState.is(BlockTags.NEEDS_IRON_TOOL)
                    || deepState.is(BlockTags.NEEDS_STONE_TOOL) != stoneState.is(BlockTags.NEEDS_STONE_TOOL)) {
                helper.fail(p.deep() + " should need the same tool tier as " + p.stone());
            }

            // Item tags are checked on the block's item separately, since item tags are defined
            // apart from block tags.
            if (!new ItemStack(p.deep()).is(Tags.Items.ORES)
                    || !new ItemStack(p.deep()).is(Tags.Items.ORES_IN_GROUND_DEEPSLATE)) {
                helper.fail("item tags missing for " + p.deep());
            }

            // 표면 광석과 동일한 dropping behaviour
            if (count(drops(helper, p.deep(), pickaxe(helper, null, 0)), p.drop()) < 1) {
                helper.fail(p.deep() + " should drop " + p.drop());
            }
            if (count(drops(helper, p.deep(), pickaxe(helper, Enchantments.SILK_TOUCH, 1)),
                    p.deep().asItem()) != 1) {
                helper.fail(p.deep() + " silk touch should give the block");
            }
        }

        // 원석 아이템은 c:raw_materials 태그를 가진다
        for (var raw : List.of(ModItems.RAW_CONSTRAINT_METAL.get(), ModItems.RAW_IMAG_SILICON.get())) {
            // Only the two raw items are checked for the raw materials tag; crystal_low and
            // reso_crystal are not part of this check.
            if (!new ItemStack(raw).is(Tags.Items.RAW_MATERIALS)) {
                helper.fail("raw item missing c:raw_materials: " + raw);
            }
        }
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void rawAndDeepslateSmeltToIngots(GameTestHelper helper) {
        RecipeManager manager = helper.getLevel().getRecipeManager();
        // raw, ore(stone) and deepslate ore inputs must both smelt and blast
        // into the expected output.
        List<List<net.minecraft.world.item.Item>> cases = List.of(
                List.of(ModItems.RAW_CONSTRAINT_METAL.get(), ModItems.CONSTRAINT_INGOT.get()),
                List.of(ModItems.RAW_IMAG_SILICON.get(), ModItems.IMAG_SILICON_INGOT.get()),
                List.of(ModItems.CONSTRAINT_METAL.get(), ModItems.CONSTRAINT_INGOT.get()),
                List.of(ModItems.DEEPSLATE_CONSTRAINT_METAL.get(), ModItems.CONSTRAINT_INGOT.get()),
                List.of(ModItems.IMAGSIL_ORE.get(), ModItems.IMAG_SILICON_INGOT.get()),
                List.of(ModItems.DEEPSLATE_IMAGSIL_ORE.get(), ModItems.IMAG_SILICON_INGOT.get()),
                List.of(ModItems.DEEPSLATE_CRYSTAL_ORE.get(), ModItems.CRYSTAL_LOW.get()));

        for (List<net.minecraft.world.item.Item> c : cases) {
            // The same single-item input is used to query both the smelting and the blasting
            // recipe types.
            net.minecraft.world.item.crafting.SingleRecipeInput input =
                    new net.minecraft.world.item.crafting.SingleRecipeInput(new ItemStack(c.get(0)));

            Optional<net.minecraft.world.item.crafting.RecipeHolder<SmeltingRecipe>> smelt =
                    manager.getRecipeFor(RecipeType.SMELTING, input, helper.getLevel());
            Optional<net.minecraft.world.item.crafting.RecipeHolder<net.minecraft.world.item.crafting.BlastingRecipe>> blast =
                    manager.getRecipeFor(RecipeType.BLASTING, input, helper.getLevel());

            // Only the result item is compared, not its count. An empty Optional, meaning no
            // matching recipe, fails before get() is reached.
            if (smelt.isEmpty() || !smelt.get().value().getResultItem(helper.getLevel().registryAccess()).is(c.get(1))) {
                helper.fail(c.get(0) + " should smelt into " + c.get(1));
            }
            if (blast.isEmpty() || !blast.get().value().getResultItem(helper.getLevel().registryAccess()).is(c.get(1))) {
                helper.fail(c.get(0) + " should blast into " + c.get(1));
            }
        }
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void crystalOresDropCrystals(GameTestHelper helper) {
        ItemStack tool = pickaxe(helper, null, 0);
        // Each of the 60 iterations rolls both blocks once with a plain pickaxe. The bounds are
        // inclusive, so for example 0 or 4 crystal_low fails, and 3 passes.
        for (int i = 0; i < 60; i++) {
            int low = count(drops(helper, ModBlocks.CRYSTAL_ORE.get(), tool), ModItems.CRYSTAL_LOW.get());
            if (low < 1 || low > 3) {
                helper.fail("crystal_ore dropped " + low + " crystal_low (expected 1-3)");
            }
            int reso = count(drops(helper, ModBlocks.RESO_ORE.get(), tool), ModItems.RESO_CRYSTAL.get());
            if (reso < 1 || reso > 2) {
                helper.fail("reso_ore dropped " + reso + " reso_crystal (expected 1-2)");
            }
        }
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void fortuneIncreasesDrops(GameTestHelper helper) {
        ItemStack plain = pickaxe(helper, null, 0);
        ItemStack fortune = pickaxe(helper, Enchantments.FORTUNE, 3);

        int base = 0;
        int boosted = 0;
        int max = 0;
        // Plain and fortune rolls run in the same loop, so both totals come from 300 rolls each.
        for (int i = 0; i < 300; i++) {
            base += count(drops(helper, ModBlocks.CRYSTAL_ORE.get(), plain), ModItems.CRYSTAL_LOW.get());
            int n = count(drops(helper, ModBlocks.CRYSTAL_ORE.get(), fortune), ModItems.CRYSTAL_LOW.get());
            boosted += n;
            max = Math.max(max, n);
        }
        // base * 1.5 is a double, so the comparison needs no rounding. For example, a base total
        // of 600 requires a boosted total of at least 901.
        if (boosted <= base * 1.5) {
            helper.fail("fortune III should clearly increase drops: " + boosted + " vs " + base);
        }
        // The plain maximum checked in crystalOresDropCrystals is 3, so at least one fortune roll
        // must give 4 or more.
        if (max <= 3) {
            helper.fail("fortune III should exceed the base maximum of 3 at least once");
        }
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void silkTouchGivesTheBlock(GameTestHelper helper) {
        ItemStack silk = pickaxe(helper, Enchantments.SILK_TOUCH, 1);

        List<ItemStack> crystal = drops(helper, ModBlocks.CRYSTAL_ORE.get(), silk);
        // Both checks are needed: exactly one ore block item, and no crystal_low, which would mean
        // the normal drop ran as well.
        if (count(crystal, ModItems.CRYSTAL_ORE.get()) != 1
                || count(crystal, ModItems.CRYSTAL_LOW.get()) != 0) {
            helper.fail("silk touch on crystal_ore should give only the block");
        }
        List<ItemStack> reso = drops(helper, ModBlocks.RESO_ORE.get(), silk);
        if (count(reso, ModItems.RESO_ORE.get()) != 1
                || count(reso, ModItems.RESO_CRYSTAL.get()) != 0) {
            helper.fail("silk touch on reso_ore should give only the block");
        }
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void oresHaveCommonTags(GameTestHelper helper) {
        // 공통 광석 태그: 모든 광석 블록은 c:ores 계열을, 전부 pickaxe 채굴을 가진다
        for (var block : List.of(ModBlocks.CONSTRAINT_METAL.get(), ModBlocks.CRYSTAL_ORE.get(),
                ModBlocks.IMAGSIL_ORE.get(), ModBlocks.RESO_ORE.get(),
                ModBlocks.DEEPSLATE_CONSTRAINT_METAL.get(), ModBlocks.DEEPSLATE_CRYSTAL_ORE.get(),
                ModBlocks.DEEPSLATE_IMAGSIL_ORE.get(), ModBlocks.DEEPSLATE_RESO_ORE.get())) {
            // The c:ores tag is required, plus at least one of the stone or deepslate in-ground
            // tags. For example, a stone ore tagged only with the stone in-ground tag passes.
            if (!block.defaultBlockState().is(Tags.Blocks.ORES)
                    || (!block.defaultBlockState().is(Tags.Blocks.ORES_IN_GROUND_STONE)
                        && !block.defaultBlockState().is(Tags.Blocks.ORES_IN_GROUND_DEEPSLATE))) {
                helper.fail("block missing c:ores tags: " + block);
            }
            if (!block.defaultBlockState().is(BlockTags.MINEABLE_WITH_PICKAXE)) {
                helper.fail("block not pickaxe-mineable: " + block);
            }
            // Only the item's c:ores tag is checked here, not the in-ground item tags.
            if (!new ItemStack(block).is(Tags.Items.ORES)) {
                helper.fail("item missing c:ores: " + block);
            }
        }
        // 주괴/보석 공통 태그
        if (!new ItemStack(ModItems.CONSTRAINT_INGOT.get()).is(net.neoforged.neoforge.common.Tags.Items.INGOTS)
                || !new ItemStack(ModItems.CRYSTAL_LOW.get()).is(net.neoforged.neoforge.common.Tags.Items.GEMS)
                || !new ItemStack(ModItems.RESO_CRYSTAL.get()).is(net.neoforged.neoforge.common.Tags.Items.GEMS)) {
            helper.fail("ingots/gems tags missing");
        }
        helper.succeed();
    }
}
