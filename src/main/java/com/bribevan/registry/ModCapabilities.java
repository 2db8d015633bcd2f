/*
 * Attaches NeoForge capabilities to this mod's items, block entities and blocks while the
 * capability event runs: fluid, item and energy handlers for machines, energy storages kept on
 * item stacks, and a DirectChargeable hook that adds energy straight into a machine's own store.
 * Multi-block pieces such as the developer, the wind generator base and the reactor part do not
 * answer for themselves. Their providers look up the origin or controller entity and return its
 * handler, or null when none is found, which NeoForge treats as no capability. register is the
 * single entry point and calls registerDirectCharge itself; the gametest providers are added only
 * on a gametest server.
 */
package com.bribevan.registry;

import com.bribevan.block.CatEngineBlockEntity;
import com.bribevan.block.DeveloperBlock;
import com.bribevan.block.DeveloperBlockEntity;
import com.bribevan.block.ImagFusorBlockEntity;
import com.bribevan.block.ImagSqueezerBlockEntity;
import com.bribevan.block.PhaseGenBlockEntity;
import com.bribevan.block.SolarGenBlockEntity;
import com.bribevan.block.WindGenBaseBlock;
import com.bribevan.block.WindGenBaseBlockEntity;
import com.bribevan.energy.DirectChargeable;
import com.bribevan.energy.EnergyCapabilities;
import com.bribevan.energy.ModEnergyStorage;
import com.bribevan.item.DeveloperPortableItem;
import com.bribevan.item.EnergyUnitItem;
import com.bribevan.item.MatterUnitFluidHandler;
import com.bribevan.metalformer.MetalFormerBlockEntity;
import com.bribevan.metalformer.MetalFormerRegistry;
import com.bribevan.reactor.CategoryReactorBlockEntity;
import com.bribevan.reactor.CategoryReactorPartBlock;
import com.bribevan.reactor.CategoryReactorRegistry;
import com.bribevan.wireless.WirelessRegistry;

import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.energy.ComponentEnergyStorage;
import net.neoforged.neoforge.gametest.GameTestHooks;

public final class ModCapabilities {

    private ModCapabilities() {}

    // gametest 전용. 일반 플레이에선 등록 안 됨.
    public static final ModEnergyStorage TEST_RECEIVER =
            ModEnergyStorage.receiver(10_000, 1_000, () -> {});

    /** DirectChargeable 직접 충전 등록. */
    private static void registerDirectCharge(RegisterCapabilitiesEvent event) {
        // Each registerDirect call turns a block entity into a method reference. Here the fusor's
        // getEnergy().addEnergy becomes its DirectChargeable, using the same getEnergy accessor
        // that its EnergyStorage capability uses further down.
        EnergyCapabilities.registerDirect(
                event, ModBlockEntities.IMAG_FUSOR.get(), be -> be.getEnergy()::addEnergy);
        EnergyCapabilities.registerDirect(
                event, ModBlockEntities.IMAG_SQUEEZER.get(), be -> be.getEnergy()::addEnergy);
        EnergyCapabilities.registerDirect(
                event, MetalFormerRegistry.BLOCK_ENTITY.get(), be -> be.getEnergy()::addEnergy);
        // In this file the wireless node gets only direct charging; no EnergyStorage capability is
        // registered for it.
        EnergyCapabilities.registerDirect(
                event, WirelessRegistry.NODE_BE.get(), be -> be.getEnergy()::addEnergy);
        // Developer blocks are matched by block, not by block entity, so the provider runs at any
        // position of either block. It resolves the origin entity, so every part of the structure
        // charges that one entity. A null origin returns null, so the block offers no capability.
        event.registerBlock(DirectChargeable.BLOCK,
                (level, pos, state, be, ctx) -> {
                    DeveloperBlockEntity origin =
                            DeveloperBlock.originEntity(level, pos, state);
                    return origin == null ? null : origin.getEnergy()::addEnergy;
                },
                ModBlocks.DEVELOPER_NORMAL.get(), ModBlocks.DEVELOPER_ADVANCED.get());
        // The reactor controller exposes receiveEnergy on its energy handler rather than an
        // addEnergy method, so a direct charge takes the handler's own receive path.
        EnergyCapabilities.registerDirect(
                event, CategoryReactorRegistry.BLOCK_ENTITY.get(),
                be -> be.getEnergyHandler()::receiveEnergy);
        // Reactor parts forward to the controller found by CategoryReactorPartBlock.controller.
        // With no controller, the part offers nothing.
        event.registerBlock(DirectChargeable.BLOCK,
                (level, pos, state, be, ctx) -> {
                    CategoryReactorBlockEntity controller =
                            CategoryReactorPartBlock.controller(level, pos, state);
                    return controller == null ? null : controller.getEnergyHandler()::receiveEnergy;
                },
                CategoryReactorRegistry.PART.get());
    }

    public static void register(RegisterCapabilitiesEvent event) {
        // 매터 유닛 유체 핸들러
        event.registerItem(Capabilities.FluidHandler.ITEM,
                (stack, unit) -> new MatterUnitFluidHandler(stack),
                ModItems.MATTER_UNIT.get(), ModItems.MATTER_UNIT_PHASE_LIQUID.get());

        // 이마그 퓨저: 면별 유체 핸들러
        event.registerBlockEntity(Capabilities.FluidHandler.BLOCK, ModBlockEntities.IMAG_FUSOR.get(),
                (be, side) -> be.getFluidHandler(side));
        // 이마그 퓨저: 면별 아이템 핸들러
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, ModBlockEntities.IMAG_FUSOR.get(),
                (be, side) -> be.getItemHandler(side));

        // 이마그 스퀴저: 면별 유체 핸들러
        event.registerBlockEntity(Capabilities.FluidHandler.BLOCK,
                ModBlockEntities.IMAG_SQUEEZER.get(), (be, side) -> be.getFluidHandler(side));
        // 이마그 스퀴저: 면별 아이템 핸들러
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK,
                ModBlockEntities.IMAG_SQUEEZER.get(), (be, side) -> be.getItemHandler(side));
        // The squeezer's energy is registered next to its fluid and item handlers. The fusor's
        // energy is instead in the block-entity energy group below.
        EnergyCapabilities.registerBlock(
                event, ModBlockEntities.IMAG_SQUEEZER.get(), ImagSqueezerBlockEntity::getEnergy);

        // 에너지 유닛 3종
        event.registerItem(Capabilities.EnergyStorage.ITEM,
                (stack, unit) -> EnergyUnitItem.createStorage(stack),
                ModItems.ENERGY_UNIT.get(), ModItems.ENERGY_UNIT_HIGH.get(),
                ModItems.ENERGY_UNIT_MEGA.get());

        // 블록 엔티티 에너지 (공용 헬퍼 EnergyCapabilities)
        EnergyCapabilities.registerBlock(
                event, ModBlockEntities.IMAG_FUSOR.get(), ImagFusorBlockEntity::getEnergy);
        EnergyCapabilities.registerBlock(
                event, MetalFormerRegistry.BLOCK_ENTITY.get(), MetalFormerBlockEntity::getEnergy);
        EnergyCapabilities.registerBlock(
                event, ModBlockEntities.SOLAR_GEN.get(), SolarGenBlockEntity::getEnergy);
        EnergyCapabilities.registerBlock(
                event, ModBlockEntities.PHASE_GEN.get(), PhaseGenBlockEntity::getEnergy);
        // The phase generator is the only entity in the generator group that also gets a per-side
        // fluid handler.
        event.registerBlockEntity(Capabilities.FluidHandler.BLOCK,
                ModBlockEntities.PHASE_GEN.get(), (be, side) -> be.getFluidHandler(side));
        // The cat engine is passed getEnergyCapability instead of the getEnergy accessor used by
        // the other machines.
        EnergyCapabilities.registerBlock(event, ModBlockEntities.CAT_ENGINE.get(),
                CatEngineBlockEntity::getEnergyCapability);
        // 풍력 발전기 베이스: 원점 엔티티의 에너지로 위임
        event.registerBlock(Capabilities.EnergyStorage.BLOCK,
                (level, pos, state, be, ctx) -> {
                    // The wind generator base is registered by block, so every base position
                    // resolves its origin entity and shares that entity's storage. With no origin,
                    // no capability is offered.
                    WindGenBaseBlockEntity origin =
                            WindGenBaseBlock.originEntity(level, pos, state);
                    return origin == null ? null : origin.getEnergy();
                },
                ModBlocks.WINDGEN_BASE.get());

        // 휴대용 개발기 아이템
        event.registerItem(Capabilities.EnergyStorage.ITEM,
                (stack, unit) -> DeveloperPortableItem.createStorage(stack),
                ModItems.DEVELOPER_PORTABLE.get());

        // 개발기 블록: 원점 엔티티의 에너지로 위임
        event.registerBlock(Capabilities.EnergyStorage.BLOCK,
                (level, pos, state, be, ctx) -> {
                    // This uses the same origin lookup as the direct-charge provider, so
                    // EnergyStorage and DirectChargeable on a developer block both reach the same
                    // origin entity.
                    DeveloperBlockEntity origin =
                            DeveloperBlock.originEntity(level, pos, state);
                    return origin == null ? null : origin.getEnergy();
                },
                ModBlocks.DEVELOPER_NORMAL.get(), ModBlocks.DEVELOPER_ADVANCED.get());

        // The direct-charge providers are kept in their own method but are added to the same
        // event, after all the handlers above.
        registerDirectCharge(event);

        // gametest 전용: 피뢰침 아이템 에너지, 금 블록 수신기
        if (GameTestHooks.isGametestServer()) {
            // A lightning rod stack keeps its energy in the ENERGY data component, with a capacity
            // of 1,000 and a per-transfer limit of 100, which gives tests a vanilla item that can
            // hold charge.
            event.registerItem(Capabilities.EnergyStorage.ITEM,
                    (stack, unit) -> new ComponentEnergyStorage(stack,
                            ModDataComponents.ENERGY.get(), 1_000, 100),
                    Items.LIGHTNING_ROD);
            // Every gold block returns the one shared TEST_RECEIVER. Energy pushed into any gold
            // block during a test therefore adds up in a single storage that test code can read
            // through the static field.
            event.registerBlock(Capabilities.EnergyStorage.BLOCK,
                    (level, pos, state, be, ctx) -> TEST_RECEIVER,
                    Blocks.GOLD_BLOCK);
        }
    }
}
