/*
 * Registers the block entity types for the mod's machines and generators, each pairing a block
 * entity constructor with the blocks allowed to carry it. The valid blocks are looked up from
 * ModBlocks inside each lazy supplier, so both registers must be hooked to the same mod bus. The
 * block registry is filled before block entity types, which is what lets those get calls succeed.
 * build(null) passes no data-fixer type.
 */
package com.bribevan.registry;

import com.bribevan.block.CatEngineBlockEntity;
import com.bribevan.block.DeveloperBlockEntity;
import com.bribevan.block.ImagFusorBlockEntity;
import com.bribevan.block.ImagSqueezerBlockEntity;
import com.bribevan.block.PhaseGenBlockEntity;
import com.bribevan.block.SolarGenBlockEntity;
import com.bribevan.block.WindGenBaseBlockEntity;
import com.bribevan.block.WindGenMainBlockEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModBlockEntities {

    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "bribevan");

    private ModBlockEntities() {
    }

    /**
     * Each builder's block array lists the only blocks whose states count as valid for this type;
     * a block missing from the array will not be accepted as a host for the entity.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ImagFusorBlockEntity>> IMAG_FUSOR =
            BLOCK_ENTITIES.register("imag_fusor", () -> BlockEntityType.Builder.of(
                    ImagFusorBlockEntity::new, new Block[]{ModBlocks.IMAG_FUSOR.get()}).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ImagSqueezerBlockEntity>> IMAG_SQUEEZER =
            BLOCK_ENTITIES.register("imag_squeezer", () -> BlockEntityType.Builder.of(
                    ImagSqueezerBlockEntity::new, new Block[]{ModBlocks.IMAG_SQUEEZER.get()}).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SolarGenBlockEntity>> SOLAR_GEN =
            BLOCK_ENTITIES.register("solar_gen", () -> BlockEntityType.Builder.of(
                    SolarGenBlockEntity::new, new Block[]{ModBlocks.SOLAR_GEN.get()}).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PhaseGenBlockEntity>> PHASE_GEN =
            BLOCK_ENTITIES.register("phase_gen", () -> BlockEntityType.Builder.of(
                    PhaseGenBlockEntity::new, new Block[]{ModBlocks.PHASE_GEN.get()}).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CatEngineBlockEntity>> CAT_ENGINE =
            BLOCK_ENTITIES.register("cat_engine", () -> BlockEntityType.Builder.of(
                    CatEngineBlockEntity::new, new Block[]{ModBlocks.CAT_ENGINE.get()}).build(null));

    /**
     * One type serves both developer variants, so a DeveloperBlockEntity is accepted under either
     * block; a new developer variant needs its block added to this array.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DeveloperBlockEntity>> DEVELOPER =
            BLOCK_ENTITIES.register("developer", () -> BlockEntityType.Builder.of(
                    DeveloperBlockEntity::new,
                    new Block[]{ModBlocks.DEVELOPER_NORMAL.get(), ModBlocks.DEVELOPER_ADVANCED.get()}).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<WindGenBaseBlockEntity>> WINDGEN_BASE =
            BLOCK_ENTITIES.register("windgen_base", () -> BlockEntityType.Builder.of(
                    WindGenBaseBlockEntity::new, new Block[]{ModBlocks.WINDGEN_BASE.get()}).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<WindGenMainBlockEntity>> WINDGEN_MAIN =
            BLOCK_ENTITIES.register("windgen_main", () -> BlockEntityType.Builder.of(
                    WindGenMainBlockEntity::new, new Block[]{ModBlocks.WINDGEN_MAIN.get()}).build(null));

    /**
     * Must receive the same mod event bus given to ModBlocks.register, so the block lookups in the
     * suppliers above resolve during registration.
     */
    public static void register(IEventBus modEventBus) {
        BLOCK_ENTITIES.register(modEventBus);
    }
}
