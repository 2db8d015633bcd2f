/*
 * Registers the mod's blocks and fixes their physical behaviour: developers, stone and deepslate
 * ores, storage and frame blocks, phase liquid, machines, generators, a three-part wind generator
 * and a growing plant. Plain blocks go through registerSimpleBlock with a Properties value built
 * when the class loads. Custom block classes go through register with a factory that runs at
 * registration. Four private helpers supply the shared property sets and return a new builder on
 * every call, so callers can chain extra settings without affecting other blocks.
 */
package com.bribevan.registry;

import com.bribevan.ability.develop.DeveloperType;
import com.bribevan.block.CatEngineBlock;
import com.bribevan.block.DeveloperBlock;
import com.bribevan.block.ImagFusorBlock;
import com.bribevan.block.ImagPlantBlock;
import com.bribevan.block.ImagSqueezerBlock;
import com.bribevan.block.PhaseGenBlock;
import com.bribevan.block.PhaseLiquidBlock;
import com.bribevan.block.SolarGenBlock;
import com.bribevan.block.WindGenBaseBlock;
import com.bribevan.block.WindGenMainBlock;
import com.bribevan.block.WindGenPillarBlock;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModBlocks {

    /**
     * Blocks-specific register that returns DeferredBlock holders and offers registerSimpleBlock
     * for blocks with no custom class.
     */
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("bribevan");

    private ModBlocks() {
    }

    // -- Developers ---------------------------------------------------------

    public static final DeferredBlock<DeveloperBlock> DEVELOPER_NORMAL = BLOCKS.register(
            "developer_normal", () -> new DeveloperBlock(developerProperties(), DeveloperType.NORMAL));

    /**
     * Differs from DEVELOPER_NORMAL only in the DeveloperType passed to the constructor; each
     * variant gets its own Properties from developerProperties.
     */
    public static final DeferredBlock<DeveloperBlock> DEVELOPER_ADVANCED = BLOCKS.register(
            "developer_advanced", () -> new DeveloperBlock(developerProperties(), DeveloperType.ADVANCED));

    // -- Ores (stone & deepslate) -------------------------------------------

    public static final DeferredBlock<Block> CONSTRAINT_METAL = BLOCKS.registerSimpleBlock(
            "constraint_metal", stoneLike(4.0F));

    /**
     * Single-argument strength sets both destroy time and blast resistance, so this ore takes 3.0
     * for each.
     */
    public static final DeferredBlock<Block> CRYSTAL_ORE = BLOCKS.registerSimpleBlock(
            "crystal_ore", stoneLike(3.0F));

    /**
     * 3.75 is between crystal ore and constraint metal, so it mines slower than crystal but faster
     * than constraint metal.
     */
    public static final DeferredBlock<Block> IMAGSIL_ORE = BLOCKS.registerSimpleBlock(
            "imagsil_ore", stoneLike(3.75F));

    public static final DeferredBlock<Block> RESO_ORE = BLOCKS.registerSimpleBlock(
            "reso_ore", stoneLike(3.0F));

    /**
     * Each deepslate ore is 1.5 harder than its stone twin: constraint metal goes from 4.0 to 5.5,
     * and the others below follow the same step.
     */
    public static final DeferredBlock<Block> DEEPSLATE_CONSTRAINT_METAL = BLOCKS.registerSimpleBlock(
            "deepslate_constraint_metal", deepslateLike(5.5F));

    /**
     * 3.0 plus 1.5 gives 4.5.
     */
    public static final DeferredBlock<Block> DEEPSLATE_CRYSTAL_ORE = BLOCKS.registerSimpleBlock(
            "deepslate_crystal_ore", deepslateLike(4.5F));

    /**
     * 3.75 plus 1.5 gives 5.25.
     */
    public static final DeferredBlock<Block> DEEPSLATE_IMAGSIL_ORE = BLOCKS.registerSimpleBlock(
            "deepslate_imagsil_ore", deepslateLike(5.25F));

    /**
     * Same 4.5 as deepslate crystal ore, since both stone versions start at 3.0.
     */
    public static final DeferredBlock<Block> DEEPSLATE_RESO_ORE = BLOCKS.registerSimpleBlock(
            "deepslate_reso_ore", deepslateLike(4.5F));

    // -- Constraint block ---------------------------------------------------

    public static final DeferredBlock<Block> CONSTRAINT_BLOCK = BLOCKS.registerSimpleBlock(
            "constraint_block", BlockBehaviour.Properties.of()
                    .mapColor(MapColor.TERRACOTTA_BROWN)
                    .strength(5.0F, 6.0F)
                    .sound(SoundType.METAL)
                    .requiresCorrectToolForDrops());

    // -- Machines and phase liquid ------------------------------------------

    public static final DeferredBlock<Block> MACHINE_FRAME = BLOCKS.registerSimpleBlock(
            "machine_frame", stoneLike(4.0F));

    /**
     * The cast assumes the registered fluid is a FlowingFluid; if it were not, building this block
     * would throw ClassCastException. The fluid holder is read inside the factory, so the fluid
     * must already be registered when this runs. The block glows at level 8 in every state, has no
     * collision, can be replaced, is destroyed rather than pushed by pistons and drops nothing.
     */
    public static final DeferredBlock<PhaseLiquidBlock> PHASE_LIQUID = BLOCKS.register(
            "phase_liquid", () -> new PhaseLiquidBlock((FlowingFluid) ModFluids.PHASE_LIQUID.get(),
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.COLOR_BLACK)
                            .replaceable()
                            .noCollission()
                            .strength(100.0F)
                            .lightLevel(state -> 8)
                            .pushReaction(PushReaction.DESTROY)
                            .noLootTable()
                            .liquid()
                            .sound(SoundType.EMPTY)));

    /**
     * Machines use metal sound and 4.0 for both hardness and resistance, and drop only when mined
     * with the correct tool.
     */
    public static final DeferredBlock<ImagFusorBlock> IMAG_FUSOR = BLOCKS.register(
            "imag_fusor", () -> new ImagFusorBlock(
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.METAL)
                            .strength(4.0F)
                            .sound(SoundType.METAL)
                            .requiresCorrectToolForDrops()));

    /**
     * Same properties as the fusor; only the block class differs.
     */
    public static final DeferredBlock<ImagSqueezerBlock> IMAG_SQUEEZER = BLOCKS.register(
            "imag_squeezer", () -> new ImagSqueezerBlock(
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.METAL)
                            .strength(4.0F)
                            .sound(SoundType.METAL)
                            .requiresCorrectToolForDrops()));

    // -- Power generators ---------------------------------------------------

    public static final DeferredBlock<SolarGenBlock> SOLAR_GEN = BLOCKS.register(
            "solar_gen", () -> new SolarGenBlock(
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.METAL)
                            .strength(4.0F)
                            .sound(SoundType.METAL)
                            .requiresCorrectToolForDrops()
                            .noOcclusion()));

    /**
     * As with the other generators, noOcclusion keeps this block from hiding neighbouring faces,
     * so they still render around it.
     */
    public static final DeferredBlock<PhaseGenBlock> PHASE_GEN = BLOCKS.register(
            "phase_gen", () -> new PhaseGenBlock(
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.METAL)
                            .strength(4.0F)
                            .sound(SoundType.METAL)
                            .requiresCorrectToolForDrops()
                            .noOcclusion()));

    /**
     * Shares the generator property set; only the block class differs.
     */
    public static final DeferredBlock<CatEngineBlock> CAT_ENGINE = BLOCKS.register(
            "cat_engine", () -> new CatEngineBlock(
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.METAL)
                            .strength(4.0F)
                            .sound(SoundType.METAL)
                            .requiresCorrectToolForDrops()
                            .noOcclusion()));

    // -- Wind generator: base, pillar and main ------------------------------

    public static final DeferredBlock<WindGenBaseBlock> WINDGEN_BASE = BLOCKS.register(
            "windgen_base", () -> new WindGenBaseBlock(
                    windGenProperties().pushReaction(PushReaction.BLOCK)));

    /**
     * Unlike base and main, the pillar keeps the default push reaction, so pistons treat it as an
     * ordinary block.
     */
    public static final DeferredBlock<WindGenPillarBlock> WINDGEN_PILLAR = BLOCKS.register(
            "windgen_pillar", () -> new WindGenPillarBlock(windGenProperties()));

    /**
     * PushReaction.BLOCK stops pistons from moving the main part, the same as the base.
     */
    public static final DeferredBlock<WindGenMainBlock> WINDGEN_MAIN = BLOCKS.register(
            "windgen_main", () -> new WindGenMainBlock(
                    windGenProperties().pushReaction(PushReaction.BLOCK)));

    // -- Imagination plant (glows when mature) ------------------------------

    public static final DeferredBlock<ImagPlantBlock> IMAG_PLANT = BLOCKS.register(
            "imag_plant", () -> new ImagPlantBlock(
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.COLOR_CYAN)
                            .noCollission()
                            .randomTicks()
                            .instabreak()
                            .sound(SoundType.CROP)
                            .noOcclusion()
                            .pushReaction(PushReaction.DESTROY)
                            .lightLevel(state -> state.getValue(ImagPlantBlock.STAGE)
                                    == ImagPlantBlock.Stage.MATURE ? 4 : 0)));

    // -- Shared property builders -------------------------------------------

    private static BlockBehaviour.Properties developerProperties() {
        // A fresh builder is made for each developer block; STONE sound is paired with a metal map
        // colour, and PushReaction.BLOCK keeps pistons from moving the block.
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.METAL)
                .strength(4.0F)
                .sound(SoundType.STONE)
                .requiresCorrectToolForDrops()
                .noOcclusion()
                .pushReaction(PushReaction.BLOCK);
    }

    private static BlockBehaviour.Properties windGenProperties() {
        // A new builder is returned on each call because WINDGEN_BASE and WINDGEN_MAIN chain
        // pushReaction onto their copy; a shared instance would leak that setting into the pillar.
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.METAL)
                .strength(4.0F)
                .sound(SoundType.METAL)
                .requiresCorrectToolForDrops()
                .noOcclusion();
    }

    private static BlockBehaviour.Properties stoneLike(float hardness) {
        // Map colour, sound and tool requirement are fixed for stone ores, so only the hardness
        // passed in varies.
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.STONE)
                .strength(hardness)
                .sound(SoundType.STONE)
                .requiresCorrectToolForDrops();
    }

    private static BlockBehaviour.Properties deepslateLike(float hardness) {
        // Deepslate counterpart of stoneLike with its own map colour and sound; callers pass the
        // higher deepslate hardness.
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.DEEPSLATE)
                .strength(hardness)
                .sound(SoundType.DEEPSLATE)
                .requiresCorrectToolForDrops();
    }

    /**
     * Attach this register to the mod event bus; ModBlockEntities reads the developer, machine and
     * generator holders from here during its own registration, so both registers must be on that
     * bus.
     */
    public static void register(IEventBus modEventBus) {
        BLOCKS.register(modEventBus);
    }
}
