/*
 * Checks that every item under the "bribevan" namespace can be obtained in survival, and that the
 * two developer terminal recipes match their grids. The audit test gathers the result item of each
 * loaded recipe, then flags any mod item that is neither such a result nor named in one of the two
 * hand-kept path sets; the staleness test does the reverse and fails when a set names a path with
 * no registered item. The terminal tests build 3x3 grids and hand them to craftsInto, which only
 * ever fails, so each caller must call succeed itself after its grids.
 */
package com.bribevan.gametest;

import com.bribevan.registry.ModItems;
import com.bribevan.wireless.WirelessRegistry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * 生存可得性审计: 每个 mod 物品都必须有生存模式来源 — 要么有配方产出,
 * 要么登记进本审计清单。另外用 GameTest 校验开发者终端两档的合成表。
 */
@GameTestHolder("bribevan")
@PrefixGameTestTemplate(false)
public class SurvivalAuditGameTests {
    private static final String EMPTY = "empty";

    /** 不靠配方获得的物品 / items obtained without a recipe. */
    private static final Set<String> NON_RECIPE_SOURCES = Set.of(
            "constraint_metal", "crystal_ore", "imagsil_ore", "reso_ore",
            "deepslate_constraint_metal", "deepslate_crystal_ore", "deepslate_imagsil_ore",
            "deepslate_reso_ore", "raw_constraint_metal", "raw_imag_silicon",
            "reso_crystal",
            "matter_unit_phase_liquid", "induction_factor",
            "imag_seed", "imag_pear", "imag_root",
            "assembly_piece", "damaged_piece"
    );

    /** 仅创造模式获得 / intentionally creative-only. */
    private static final Set<String> CREATIVE_ONLY = Set.of(
            "cat_engine",
            "phase_liquid_bucket");

    @GameTest(template = EMPTY)
    public static void everyItemHasSurvivalSource(GameTestHelper helper) {
        RecipeManager manager = helper.getLevel().getRecipeManager();
        Set<ResourceLocation> crafted = new HashSet<>();
        // Recipes whose result depends on the input report an empty stack here and are skipped, so
        // their outputs never count as craftable.
        for (RecipeHolder<?> holder : manager.getRecipes()) {
            ItemStack out = holder.value().getResultItem(helper.getLevel().registryAccess());
            // Only the item is recorded, not the count, so a recipe yielding four of an item
            // covers it just as one yielding one would.
            if (!out.isEmpty()) crafted.add(BuiltInRegistries.ITEM.getKey(out.getItem()));
        }
        List<String> orphan = new ArrayList<>();
        for (ResourceLocation id : BuiltInRegistries.ITEM.keySet()) {
            // Items from vanilla or any other namespace are ignored.
            if (!id.getNamespace().equals("bribevan")) continue;
            String path = id.getPath();
            // Recipe outputs are matched by full id, but the two lists by bare path only, so
            // "reso_crystal" covers "bribevan:reso_crystal" even though no recipe makes it.
            if (crafted.contains(id) || NON_RECIPE_SOURCES.contains(path)
                    || CREATIVE_ONLY.contains(path)) continue;
            orphan.add(path);
        }
        // Every orphan is collected first, so a single run names all items still missing a source
        // rather than just the first.
        if (!orphan.isEmpty()) {
            helper.fail("items without survival source (add a recipe or list them in"
                    + " SurvivalAuditGameTests): " + orphan);
            return;
        }
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void auditListsAreNotStale(GameTestHelper helper) {
        List<String> stale = new ArrayList<>();
        // The sets hold bare paths, so each is rebuilt as a "bribevan" id before the registry
        // lookup.
        for (String path : NON_RECIPE_SOURCES) {
            if (!BuiltInRegistries.ITEM.containsKey(
                    ResourceLocation.fromNamespaceAndPath("bribevan", path)))
                stale.add(path);
        }
        for (String path : CREATIVE_ONLY) {
            if (!BuiltInRegistries.ITEM.containsKey(
                    ResourceLocation.fromNamespaceAndPath("bribevan", path)))
                stale.add(path);
        }
        if (!stale.isEmpty()) {
            helper.fail("audit lists name unknown items: " + stale);
            return;
        }
        helper.succeed();
    }

    // ===== developer terminal recipes =====

    @GameTest(template = EMPTY)
    public static void developerNormalGrid(GameTestHelper helper) {
        // Grids are read row by row, three slots per row, and an empty stack is an empty slot, so
        // path A leaves the top-left and top-right corners free around the portable terminal.
        ItemStack e = ItemStack.EMPTY;
        ItemStack dev = new ItemStack(ModItems.DEVELOPER_PORTABLE.get());
        ItemStack core = new ItemStack(WirelessRegistry.MAT_CORE_0.get());
        ItemStack bed = new ItemStack(Items.RED_BED);
        ItemStack piston = new ItemStack(Items.PISTON);
        ItemStack crystal = new ItemStack(ModItems.CRYSTAL_NORMAL.get());
        ItemStack frame = new ItemStack(ModItems.MACHINE_FRAME.get());
        ItemStack redstone = new ItemStack(Items.REDSTONE);

        // path A: portable terminal + materials
        craftsInto(helper, List.of(e, dev, e, core, bed, piston, crystal, frame, redstone),
                ModItems.DEVELOPER_NORMAL.get(), "developer_normal with portable");

        // path B: three components, no portable
        ItemStack brain = new ItemStack(ModItems.BRAIN_COMPONENT.get());
        // Path B fills the whole top row with the three components in place of the portable
        // terminal; the lower two rows match path A.
        ItemStack info = new ItemStack(ModItems.INFO_COMPONENT.get());
        ItemStack conv = new ItemStack(ModItems.ENERGY_CONVERT_COMPONENT.get());
        craftsInto(helper, List.of(brain, info, conv, core, bed, piston, crystal, frame, redstone),
                ModItems.DEVELOPER_NORMAL.get(), "developer_normal without portable");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void developerAdvancedGrid(GameTestHelper helper) {
        ItemStack plate = new ItemStack(ModItems.CONSTRAINT_PLATE.get());
        ItemStack glow = new ItemStack(Items.GLOWSTONE_DUST);
        ItemStack dev = new ItemStack(ModItems.DEVELOPER_NORMAL.get());
        ItemStack node = new ItemStack(WirelessRegistry.NODE_STANDARD_ITEM.get());
        ItemStack pure = new ItemStack(ModItems.CRYSTAL_PURE.get());
        ItemStack reso = new ItemStack(ModItems.RESO_CRYSTAL.get());
        craftsInto(helper, List.of(plate, plate, plate, glow, dev, glow, node, pure, reso),
                ModItems.DEVELOPER_ADVANCED.get(), "developer_advanced");

        // scrambled "grid" must not match
        var input = CraftingInput.of(3, 3, List.of(plate, plate, plate, dev, glow, glow, node, pure, reso));
        // The scrambled grid swaps the terminal and the first glowstone in the middle row, so the
        // recipe must be shaped; a match with any crafting recipe at all fails the test, not only
        // developer_advanced.
        if (helper.getLevel().getRecipeManager().getRecipeFor(RecipeType.CRAFTING, input,
                helper.getLevel()).isPresent()) {
            helper.fail("developer_advanced must not craft with a scrambled grid");
            return;
        }
        helper.succeed();
    }

    private static void craftsInto(GameTestHelper helper, List<ItemStack> grid,
                                   Item expected, String label) {
        // The list must hold exactly nine stacks to fill the 3x3 input.
        var input = CraftingInput.of(3, 3, grid);
        // A grid that matches no recipe maps to an empty stack, so the failure message shows an
        // empty result instead of throwing.
        ItemStack out = helper.getLevel().getRecipeManager()
                .getRecipeFor(RecipeType.CRAFTING, input, helper.getLevel())
                .map(h -> h.value().assemble(input, helper.getLevel().registryAccess()))
                .orElse(ItemStack.EMPTY);
        // Both the item and a count of exactly one are required; a recipe yielding two of the
        // right item still fails.
        if (!out.is(expected) || out.getCount() != 1) {
            helper.fail(label + ": expected " + expected + " x1 but got " + out);
        }
    }
}
