package com.bribevan.gametest;

import com.bribevan.assembler.AssemblyPieceData;
import com.bribevan.assembler.AssemblyPieceItem;
import com.bribevan.assembler.AssemblyStage;
import com.bribevan.assembler.PrecisionAssemblerBlockEntity;
import com.bribevan.assembler.PrecisionAssemblerRegistry;
import com.bribevan.assembler.PrecisionAssemblyRecipe;
import com.bribevan.foundry.SmeltingFoundryRegistry;
import com.bribevan.registry.ModFluids;
import com.bribevan.registry.ModItems;

import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * GameTest du workflow Assembleur de précision.
 *
 * <p>Les tests utilisent la recette <code>precision_assembler/logic_chip_smelting_foundry</code>
 * et vérifient les VRAIES quantités : le reste d'énergie et de liquide montre ce qui a été consommé.
 */
@GameTestHolder("bribevan")
@PrefixGameTestTemplate(false)
public class PrecisionAssemblerGameTests {

    /**
     * Template name used as is, since PrefixGameTestTemplate(false) keeps the class name from
     * being prepended.
     */
    private static final String EMPTY = "empty";
    private static final BlockPos POS = new BlockPos(1, 1, 1);
    private static final ResourceLocation TEST_RECIPE =
            ResourceLocation.fromNamespaceAndPath("bribevan",
                    "precision_assembly/logic_chip_smelting_foundry");

    /** Énergie consommée par étape de la recette de test. */
    private static final int STAGE_ENERGY = 4_000;
    /** Liquide consommé par étape de la recette de test (mB). */
    private static final int STAGE_LIQUID = 250;

    private static void check(GameTestHelper helper, boolean ok, String message) {
        // helper.fail throws, so a false condition stops the rest of the test here.
        if (!ok) helper.fail(message);
    }

    /** Place l'assembleur vide, avec l'énergie et le liquide donnés. */
    private static PrecisionAssemblerBlockEntity place(GameTestHelper helper, int energyJ, int liquidMb) {
        helper.setBlock(POS, PrecisionAssemblerRegistry.PRECISION_ASSEMBLER.get().defaultBlockState());
        if (!(helper.getBlockEntity(POS) instanceof PrecisionAssemblerBlockEntity be)) {
            helper.fail("precision assembler block entity missing");
            // helper.fail throws, but the compiler cannot see that. The throw makes the block end
            // abruptly, so the pattern variable be stays in scope below.
            throw new IllegalStateException();
        }
        be.getEnergy().setEnergy(energyJ);
        // A zero amount skips the fill and leaves the tank empty.
        if (liquidMb > 0) {
            be.getTank().fill(new FluidStack(ModFluids.PHASE_LIQUID.get(), liquidMb), IFluidHandler.FluidAction.EXECUTE);
        }
        return be;
    }

    /** Remplit la grille : {@code cells} associe un indice de case à un item, le reste est vide. */
    private static void setGrid(PrecisionAssemblerBlockEntity be, Map<Integer, ItemStack> cells) {
        ItemStackHandler items = be.getItems();
        for (int i = 0; i < 9; i++) {
            // stageOne maps four keys to the same chip stack, so each slot gets its own copy.
            // Without it, changing the stack in one slot would change the others too.
            items.setStackInSlot(i, cells.getOrDefault(i, ItemStack.EMPTY).copy());
        }
    }

    // --- Contenu de la grille, recette à 3 étapes ----------------------------------------
    //
    // Étape 1 : croix de Data Chips + Blast Furnace au centre.
    // Étape 2 : Or dans les coins, lingots de contrainte en haut et en bas, Silicium Imaginaire
    //           à gauche et à droite + une PIÈCE de l'étape 1 au centre.
    // Étape 3 : plaques de Fer Renforcé dans les coins, plaques de contrainte en croix + une PIÈCE
    //           de l'étape 2 au centre.

    /** Grille d'entrée de l'étape 1. */
    private static Map<Integer, ItemStack> stageOne() {
        ItemStack chip = new ItemStack(ModItems.DATA_CHIP.get());
        return Map.of(
                1, chip,
                3, chip,
                4, new ItemStack(Items.BLAST_FURNACE),
                5, chip,
                7, chip
        );
    }

    /** Grille d'entrée de l'étape 2, avec la pièce de l'étape 1 au centre. */
    private static Map<Integer, ItemStack> stageTwo(ItemStack piece) {
        ItemStack gold = new ItemStack(Items.GOLD_INGOT);
        ItemStack constraint = new ItemStack(ModItems.CONSTRAINT_INGOT.get());
        ItemStack silicon = new ItemStack(ModItems.IMAG_SILICON_INGOT.get());
        return Map.of(
                0, gold,
                1, constraint,
                2, gold,
                3, silicon,
                4, piece,
                5, silicon,
                6, gold,
                7, constraint,
                8, gold
        );
    }

    /** Grille d'entrée de l'étape 3, avec la pièce de l'étape 2 au centre. */
    private static Map<Integer, ItemStack> stageThree(ItemStack piece) {
        ItemStack iron = new ItemStack(ModItems.REINFORCED_IRON_PLATE.get());
        ItemStack constraint = new ItemStack(ModItems.CONSTRAINT_PLATE.get());
        return Map.of(
                0, iron,
                1, constraint,
                2, iron,
                3, constraint,
                4, piece,
                5, constraint,
                6, iron,
                7, constraint,
                8, iron
        );
    }

    // --- Helpers d'état ------------------------------------------------------------------

    private static boolean gridEmpty(PrecisionAssemblerBlockEntity be) {
        for (int i = 0; i < 9; i++) {
            if (!be.getItems().getStackInSlot(i).isEmpty()) return false;
        }
        return true;
    }

    private static ItemStack result(PrecisionAssemblerBlockEntity be) {
        // Slot 9 is the result slot. Slots 0 to 8 form the 3 × 3 grid, which is why the grid loops
        // stop at 9.
        return be.getItems().getStackInSlot(9);
    }

    /** Enlève ce qui est dans la case résultat (comme un joueur qui le ramasse). */
    private static ItemStack takeResult(PrecisionAssemblerBlockEntity be) {
        // Copied before the slot is cleared, so the returned stack is separate from the slot.
        ItemStack out = result(be).copy();
        be.getItems().setStackInSlot(9, ItemStack.EMPTY);
        return out;
    }

    // --- Tests ---------------------------------------------------------------------------

    /** La recette se charge, a bien 3 étapes, et chaque pièce ne vaut que pour SA recette + SA prochaine étape. */
    @GameTest(template = EMPTY)
    public static void testRecipeLoadsAndPiecesAreChecked(GameTestHelper helper) {
        // orElse(null) lets the null test and the type test sit in one condition.
        RecipeHolder<?> holder = helper.getLevel().getRecipeManager().byKey(TEST_RECIPE).orElse(null);
        check(helper, holder != null && holder.value() instanceof PrecisionAssemblyRecipe recipe
                        && recipe.stages().size() == 3
                        && recipe.result().is(PrecisionAssemblerRegistry.LOGIC_CHIP_SMELTING_FOUNDRY.get()),
                "logic chip recipe missing or wrong");

        PrecisionAssemblerBlockEntity be = place(helper, 0, 0);

        // Une pièce d'une autre recette est refusée.
        setGrid(be, stageTwo(AssemblyPieceItem.of(ResourceLocation.withDefaultNamespace("other"), 1)));
        check(helper, PrecisionAssemblerBlockEntity.findMatch(helper.getLevel(), be.gridInput()).isEmpty(),
                "a piece of another recipe must not match");

        // Une pièce au mauvais endroit (étape 2 au lieu de 1) est refusée.
        setGrid(be, stageTwo(AssemblyPieceItem.of(TEST_RECIPE, 2)));
        check(helper, PrecisionAssemblerBlockEntity.findMatch(helper.getLevel(), be.gridInput()).isEmpty(),
                "a piece of the wrong stage must not match");

        // La bonne pièce est reconnue, à la bonne étape.
        setGrid(be, stageTwo(AssemblyPieceItem.of(TEST_RECIPE, 1)));
        // A piece marked stage 1 selects match stage 1, which the message calls stage 2. The piece
        // counts finished stages, while the match counts stages from zero.
        check(helper, PrecisionAssemblerBlockEntity.findMatch(helper.getLevel(), be.gridInput())
                        .filter(m -> m.stage() == 1 && m.holder().id().equals(TEST_RECIPE)).isPresent(),
                "the right piece must match stage 2");

        helper.succeed();
    }

    /**
     * Les 3 étapes d'une vraie demande : grille → attente (le temps de la recette) → pièce récupérée →
     * nouvelle grille → ... → item final. On avance avec l'horloge du jeu, vrais délais.
     */
    @GameTest(template = EMPTY, timeoutTicks = 500)
    public static void threeStagesGiveTheResult(GameTestHelper helper) {
        PrecisionAssemblerBlockEntity be = place(helper, 50_000, 8_000);
        setGrid(be, stageOne());

        // Each step runs on a later tick. thenWaitUntil retries its assertion every tick until it
        // passes or the 500-tick timeout fails the test.
        helper.startSequence()
                // Étape 1 lancée : la grille est consommée.
                .thenExecute(() -> check(helper, be.start() == PrecisionAssemblerBlockEntity.StartResult.STARTED,
                        "stage 1 should start"))
                .thenExecute(() -> check(helper, gridEmpty(be), "stage 1 must consume the grid"))
                // On laisse le temps passer tout seul jusqu'au résultat.
                .thenWaitUntil(() -> helper.assertFalse(result(be).isEmpty(), "stage 1 not done"))
                .thenExecute(() -> {
                    // Slot 9 is emptied before the next start, because an occupied result slot
                    // makes start return RESULT_OCCUPIED, as doesNotStartWithResultOccupied
                    // checks.
                    ItemStack piece = takeResult(be);
                    AssemblyPieceData data = AssemblyPieceItem.data(piece);
                    check(helper, data != null && data.stage() == 1 && data.recipe().equals(TEST_RECIPE),
                            "stage 1 should give a piece (stage 1), got " + piece);
                    // On recommence avec la pièce dans la grille : c'est le JOUEUR qui la remonte.
                    setGrid(be, stageTwo(piece));
                    check(helper, be.start() == PrecisionAssemblerBlockEntity.StartResult.STARTED, "stage 2 should start");
                })
                // Étape 2 puis étape 3.
                .thenWaitUntil(() -> helper.assertFalse(result(be).isEmpty(), "stage 2 not done"))
                .thenExecute(() -> {
                    ItemStack piece = takeResult(be);
                    AssemblyPieceData data = AssemblyPieceItem.data(piece);
                    check(helper, data != null && data.stage() == 2, "stage 2 should give a piece (stage 2)");
                    setGrid(be, stageThree(piece));
                    check(helper, be.start() == PrecisionAssemblerBlockEntity.StartResult.STARTED, "stage 3 should start");
                })
                .thenWaitUntil(() -> helper.assertFalse(result(be).isEmpty(), "stage 3 not done"))
                // L'item final et les vraies quantités restantes : on a bien fait les 3 étapes.
                .thenExecute(() -> {
                    check(helper, result(be).is(PrecisionAssemblerRegistry.LOGIC_CHIP_SMELTING_FOUNDRY.get()),
                            "stage 3 should give the logic chip, got " + result(be));
                    // Liquid left after three stages: 8_000 − 3 × 250 (STAGE_LIQUID) = 7_250 mB,
                    // so a skipped or doubled stage changes the total.
                    check(helper, be.getTank().getFluidAmount() == 7_250,
                            "liquid used wrong: " + be.getTank().getFluidAmount());
                    // Energy left after three stages: 50_000 − 3 × 4_000 (STAGE_ENERGY) = 38_000.
                    check(helper, be.getEnergy().getEnergyStored() == 38_000,
                            "energy used wrong: " + be.getEnergy().getEnergyStored());
                    check(helper, !be.isProcessing(), "machine should be idle");
                })
                .thenSucceed();
    }

    /** Mauvais matériaux : la grille est consommée en entier, on n'obtient qu'UNE pièce abîmée. */
    @GameTest(template = EMPTY)
    public static void wrongMaterialsGiveDamagedPiece(GameTestHelper helper) {
        PrecisionAssemblerBlockEntity be = place(helper, 50_000, 8_000);
        setGrid(be, Map.of(
                0, new ItemStack(Items.DIRT, 5),
                4, new ItemStack(Items.STONE, 3)
        ));

        // The cells hold 5 dirt and 3 stone, yet all of it is cleared and exactly one damaged
        // piece comes out.
        check(helper, be.start() == PrecisionAssemblerBlockEntity.StartResult.FAILED, "wrong materials should fail");
        check(helper, gridEmpty(be), "the whole grid must be consumed");
        check(helper, result(be).is(PrecisionAssemblerRegistry.DAMAGED_PIECE.get())
                        && result(be).getCount() == 1,
                "expected 1 damaged piece, got " + result(be));
        check(helper, !be.isProcessing(), "machine must not run");

        // Grille à nouveau vide : rien ne se passe.
        takeResult(be);
        // With both grid and result slot empty, start reports EMPTY_GRID and puts nothing in the
        // result slot.
        check(helper, be.start() == PrecisionAssemblerBlockEntity.StartResult.EMPTY_GRID && result(be).isEmpty(),
                "empty grid must do nothing");
        helper.succeed();
    }

    /**
     * Coupure d'énergie en cours de fabrication : on obtient une pièce abîmée, sans remboursement
     * des matériaux. L'énergie donnée ne suffit que pour une partie de l'étape 1.
     */
    @GameTest(template = EMPTY, timeoutTicks = 200)
    public static void runningOutOfEnergyGivesDamagedPiece(GameTestHelper helper) {
        // 2_000 is half the 4_000 a stage uses, so stage 1 starts but runs out partway.
        PrecisionAssemblerBlockEntity be = place(helper, 2_000, 8_000);
        setGrid(be, stageOne());

        helper.startSequence()
                .thenExecute(() -> {
                    check(helper, be.start() == PrecisionAssemblerBlockEntity.StartResult.STARTED, "stage 1 should start");
                })
                // Après 20 ticks, la machine tourne encore avec l'énergie restante.
                .thenExecuteAfter(20, () -> {
                    // After 20 ticks the machine still runs on the 2_000 given, so progress must
                    // already be above zero.
                    check(helper, be.isProcessing() && be.getProgress() > 0, "should be working with half the energy");
                })
                .thenWaitUntil(() -> helper.assertFalse(result(be).isEmpty(), "no result yet"))
                .thenExecute(() -> {
                    // On obtient une pièce abîmée — les matériaux restent consommés (la grille est vide).
                    check(helper, result(be).is(PrecisionAssemblerRegistry.DAMAGED_PIECE.get()),
                            "expected a damaged piece, got " + result(be));
                    check(helper, gridEmpty(be), "materials must stay consumed");
                    check(helper, !be.isProcessing(), "machine should stop");
                    // Et l'énergie a vraiment été dépensée.
                    check(helper, be.getEnergy().getEnergyStored() < 40, "energy should be spent");
                })
                .thenSucceed();
    }

    /** Sans Phase Liquid, la fabrication démarre puis s'arrête : une pièce abîmée sort. */
    @GameTest(template = EMPTY, timeoutTicks = 100)
    public static void noLiquidGivesDamagedPiece(GameTestHelper helper) {
        // With zero liquid, place leaves the tank empty, yet start still reports STARTED. The lack
        // of liquid only shows while the stage runs.
        PrecisionAssemblerBlockEntity be = place(helper, 50_000, 0);
        setGrid(be, stageOne());

        check(helper, be.start() == PrecisionAssemblerBlockEntity.StartResult.STARTED, "stage 1 should start");
        // Both assertions are retried each tick until they hold or the 100-tick timeout fails the
        // test.
        helper.succeedWhen(() -> {
            helper.assertTrue(result(be).is(PrecisionAssemblerRegistry.DAMAGED_PIECE.get()),
                    "expected damaged piece");
            helper.assertFalse(be.isProcessing(), "machine should stop");
        });
    }

    /**
     * La case résultat occupée bloque tout : on ne consomme PAS la grille, rien n'est perdu.
     */
    @GameTest(template = EMPTY, timeoutTicks = 100)
    public static void doesNotStartWithResultOccupied(GameTestHelper helper) {
        PrecisionAssemblerBlockEntity be = place(helper, 50_000, 8_000);
        setGrid(be, stageOne());

        // Un joueur a déposé quelque chose dans la case résultat.
        be.getItems().setStackInSlot(9, new ItemStack(Items.DIRT));

        // The occupied result slot is reported before anything is consumed, so the grid and tank
        // stay as set.
        check(helper, be.start() == PrecisionAssemblerBlockEntity.StartResult.RESULT_OCCUPIED,
                "must not start with the result slot occupied");

        // Ten ticks pass so the machine has time to tick. It must still be idle, with nothing
        // moved.
        helper.runAfterDelay(10, () -> {
            // Le temps passe, la machine ne bouge pas, la grille n'est pas touchée.
            check(helper, !be.isProcessing(), "machine must stay idle");
            check(helper, be.getItems().getStackInSlot(4).is(Items.BLAST_FURNACE)
                            && be.getItems().getStackInSlot(1).is(ModItems.DATA_CHIP.get()),
                    "grid must be untouched");
            check(helper, result(be).is(Items.DIRT) && result(be).getCount() == 1,
                    "result slot must be untouched");
            // Still the full 8_000 mB given to place.
            check(helper, be.getTank().getFluidAmount() == 8_000, "no liquid should be used");
            helper.succeed();
        });
    }

    /**
     * Ni la recette de l'assembleur ni les étapes de la puce logique ne demandent le foundry.
     */
    @GameTest(template = EMPTY)
    public static void logicChipChainDoesNotNeedTheFoundry(GameTestHelper helper) {
        ItemStack foundry = new ItemStack(SmeltingFoundryRegistry.ITEM.get());
        RecipeManager manager = helper.getLevel().getRecipeManager();

        // La recette de l'assembleur ne prend pas le foundry.
        Optional<RecipeHolder<?>> assembler = manager.byKey(
                ResourceLocation.fromNamespaceAndPath("bribevan", "precision_assembler"));
        check(helper, assembler.isPresent(), "precision_assembler recipe missing");
        // get() is reached only when the recipe is present, since a failed check throws from
        // helper.fail.
        check(helper, assembler.get().value().getIngredients().stream().noneMatch(i -> i.test(foundry)),
                "the assembler recipe must not need the foundry");

        // La recette de test : aucune étape ne prend le foundry tel quel.
        if (manager.byKey(TEST_RECIPE).orElse(null) instanceof RecipeHolder<?> holder
                && holder.value() instanceof PrecisionAssemblyRecipe recipe) {
            // Every stage key is checked, not just the first, so the foundry may not appear as an
            // ingredient at any stage.
            for (AssemblyStage stage : recipe.stages()) {
                check(helper, stage.key().values().stream().noneMatch(i -> i.test(foundry)),
                        "the logic chip must not need the foundry");
            }
        } else {
            helper.fail("logic chip recipe missing");
        }

        helper.succeed();
    }

}
