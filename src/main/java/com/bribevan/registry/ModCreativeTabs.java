/*
 * Defines the mod's single creative tab, bribevan:main, through a DeferredRegister and fills it
 * with the items the mod shows to players. The MAIN holder is created when the class initialises,
 * but the tab is only bound after register attaches TABS to the mod event bus. The displayItems
 * lambda runs later, when the game builds the tab's contents, so the registries and item
 * collections it reads are queried at that point. Items appear in the order they are accepted:
 * developers and tools, app chips, induction factors, ores, machines, generators, materials, chips
 * with assembly pieces, components, energy and matter units, then crops.
 */
package com.bribevan.registry;

import com.bribevan.ability.AbilityRegistries;
import com.bribevan.antenna.ImagAntennaRegistry;
import com.bribevan.assembler.AssemblyPieceItem;
import com.bribevan.assembler.PrecisionAssemblerRegistry;
import com.bribevan.breeder.AutoBreederRegistry;
import com.bribevan.foodcloner.FoodClonerRegistry;
import com.bribevan.foundry.SmeltingFoundryRegistry;
import com.bribevan.imagcontainer.ImagContainerRegistry;
import com.bribevan.imagtube.ImagTubeRegistry;
import com.bribevan.interferer.InterfererRegistry;
import com.bribevan.item.EnergyUnitItem;
import com.bribevan.item.InductionFactorItem;
import com.bribevan.metalformer.MetalFormerRegistry;
import com.bribevan.reactor.CategoryReactorRegistry;
import com.bribevan.repairer.ItemRepairerRegistry;
import com.bribevan.restpod.RestPodRegistry;
import com.bribevan.wireless.WirelessRegistry;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * A static holder for the tab registration; the private constructor keeps it from being
 * instantiated.
 */
public final class ModCreativeTabs {
    private ModCreativeTabs() {}

    /**
     * Every tab in this register gets the bribevan namespace, so MAIN is registered as
     * bribevan:main.
     */
    private static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "bribevan");

    /**
     * This holder is bound to a real tab only once TABS is on the mod bus and the registry event
     * has run, so it should be resolved only after that. Its title uses the translation key
     * itemGroup.bribevan.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MAIN =
            TABS.register("main", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.bribevan"))
                    // 아이콘은 휴대용 개발기
                    .icon(() -> new ItemStack(ModItems.DEVELOPER_PORTABLE.get()))
                    .displayItems((params, output) -> {
                        // 개발기 및 기본 도구
                        output.accept(ModItems.DEVELOPER_PORTABLE.get());
                        // Each accept appends to the end of the tab, so the order of these calls
                        // is the display order: the portable developer first, then the normal and
                        // advanced block developers.
                        output.accept(ModItems.DEVELOPER_NORMAL.get());
                        output.accept(ModItems.DEVELOPER_ADVANCED.get());
                        output.accept(ModItems.COIN.get());
                        output.accept(ModItems.SILBARN.get());
                        output.accept(ModItems.MAG_HOOK.get());
                        output.accept(ModItems.TERMINAL_INSTALLER.get());
                        // The tutorial closes the tools group, just before the app chips.
                        output.accept(ModItems.TUTORIAL.get());
                        // 앱 칩 일람
                        ModItems.appChips().forEach(chip -> output.accept(chip.get()));
                        // The needle comes after every app chip, so how far down it sits depends
                        // on how many chips ModItems.appChips() returns. It is followed by one
                        // induction factor per entry in the category registry.
                        output.accept(ModItems.NEEDLE.get());
                        // 유도 인자: 카테고리별 하나씩
                        AbilityRegistries.CATEGORY_REGISTRY.stream()
                                .forEach(c -> output.accept(InductionFactorItem.of(c.getId())));
                        // 광석·원자재
                        output.accept(ModItems.CONSTRAINT_METAL.get());
                        output.accept(ModItems.CRYSTAL_ORE.get());
                        output.accept(ModItems.IMAGSIL_ORE.get());
                        output.accept(ModItems.RESO_ORE.get());
                        // The deepslate ores repeat the order of the four plain ores above:
                        // constraint metal, crystal, imagsil, reso.
                        output.accept(ModItems.DEEPSLATE_CONSTRAINT_METAL.get());
                        output.accept(ModItems.DEEPSLATE_CRYSTAL_ORE.get());
                        output.accept(ModItems.DEEPSLATE_IMAGSIL_ORE.get());
                        output.accept(ModItems.DEEPSLATE_RESO_ORE.get());
                        // Raw constraint metal and raw imag silicon follow the ore blocks.
                        output.accept(ModItems.RAW_CONSTRAINT_METAL.get());
                        output.accept(ModItems.RAW_IMAG_SILICON.get());
                        // The machine frame ends the raw-material group.
                        output.accept(ModItems.MACHINE_FRAME.get());
                        // 기계
                        output.accept(MetalFormerRegistry.METAL_FORMER_ITEM.get());
                        // Machines are drawn both from ModItems and from each feature's own
                        // registry class. The tab lists them together whatever their source, so a
                        // new machine must be added here as well as registered.
                        output.accept(ModItems.IMAG_FUSOR.get());
                        output.accept(ModItems.IMAG_SQUEEZER.get());
                        output.accept(SmeltingFoundryRegistry.ITEM.get());
                        output.accept(PrecisionAssemblerRegistry.PRECISION_ASSEMBLER_ITEM.get());
                        output.accept(ItemRepairerRegistry.ITEM.get());
                        output.accept(RestPodRegistry.ITEM.get());
                        // 이마그 관, 이마그 컨테이너(빈 것·채운 것)
                        output.accept(ImagTubeRegistry.ITEM.get());
                        // Each container is shown twice: the plain item from ITEM and a pre-filled
                        // stack built by filledStack(). Players can take either one from the tab,
                        // and the large container repeats this pair through filledLargeStack().
                        output.accept(ImagContainerRegistry.ITEM.get());
                        output.accept(ImagContainerRegistry.filledStack());
                        output.accept(ImagContainerRegistry.LARGE_ITEM.get());
                        output.accept(ImagContainerRegistry.filledLargeStack());
                        output.accept(FoodClonerRegistry.ITEM.get());
                        output.accept(AutoBreederRegistry.ITEM.get());
                        output.accept(ImagAntennaRegistry.ITEM.get());
                        // Wireless items come from WirelessRegistry.items() in its iteration
                        // order. Entries added there show up here without any change to this list.
                        WirelessRegistry.items().forEach(item -> output.accept(item.get()));
                        // 발전기
                        output.accept(ModItems.SOLAR_GEN.get());
                        output.accept(ModItems.PHASE_GEN.get());
                        // The wind generator appears here as three items, base, pillar and main.
                        // Its fan is listed later among the components.
                        output.accept(ModItems.WINDGEN_BASE.get());
                        output.accept(ModItems.WINDGEN_PILLAR.get());
                        output.accept(ModItems.WINDGEN_MAIN.get());
                        // The cat engine closes the generator group; the category reactor and the
                        // interferer follow on their own.
                        output.accept(ModItems.CAT_ENGINE.get());
                        // 카테고리 리액터
                        output.accept(CategoryReactorRegistry.ITEM.get());
                        // 간섭기
                        output.accept(InterfererRegistry.ITEM.get());
                        // 재료
                        output.accept(ModItems.CONSTRAINT_INGOT.get());
                        output.accept(ModItems.CONSTRAINT_PLATE.get());
                        output.accept(ModItems.CONSTRAINT_BLOCK.get());
                        output.accept(ModItems.IMAG_SILICON_INGOT.get());
                        output.accept(ModItems.WAFER.get());
                        output.accept(ModItems.IMAG_SILICON_PIECE.get());
                        output.accept(ModItems.REINFORCED_IRON_PLATE.get());
                        // Crystals run from low through normal to pure, followed by the reso
                        // crystal.
                        output.accept(ModItems.CRYSTAL_LOW.get());
                        output.accept(ModItems.CRYSTAL_NORMAL.get());
                        output.accept(ModItems.CRYSTAL_PURE.get());
                        output.accept(ModItems.RESO_CRYSTAL.get());
                        // 칩
                        output.accept(ModItems.DATA_CHIP.get());
                        // The calculation chip follows the data chip. After it come the assembly
                        // chips, each shown as two pieces and the finished item.
                        output.accept(ModItems.CALC_CHIP.get());
                        // 조립식 제련 파운드리 로직 칩 — 도안 2조각 + 결정본
                        ResourceLocation foundryChip = ResourceLocation.fromNamespaceAndPath(
                                "bribevan",
                                "precision_assembly/logic_chip_smelting_foundry");
                        // The pieces are built from the chip's ResourceLocation plus an index. For
                        // example, bribevan:precision_assembly/logic_chip_smelting_foundry with
                        // index 1 and then 2 gives the two blueprint pieces. The finished chip
                        // that follows is a registered item of its own.
                        output.accept(AssemblyPieceItem.of(foundryChip, 1));
                        output.accept(AssemblyPieceItem.of(foundryChip, 2));
                        output.accept(
                                PrecisionAssemblerRegistry.LOGIC_CHIP_SMELTING_FOUNDRY.get());
                        // 조립식 이마그 스퀴저 로직 칩 — 도안 2조각 + 결정본
                        ResourceLocation squeezerChip = ResourceLocation.fromNamespaceAndPath(
                                "bribevan",
                                "precision_assembly/logic_chip_imag_squeezer");
                        // This uses the same piece 1, piece 2, finished-chip pattern, keyed by the
                        // imag squeezer path.
                        output.accept(AssemblyPieceItem.of(squeezerChip, 1));
                        output.accept(AssemblyPieceItem.of(squeezerChip, 2));
                        output.accept(
                                PrecisionAssemblerRegistry.LOGIC_CHIP_IMAG_SQUEEZER.get());
                        // 조립식 아이템 수리기 코어 — 도안 2조각 + 결정본
                        ResourceLocation repairerChip = ResourceLocation.fromNamespaceAndPath(
                                "bribevan",
                                "precision_assembly/logic_chip_item_repairer");
                        // This uses the same pattern for the item repairer path.
                        output.accept(AssemblyPieceItem.of(repairerChip, 1));
                        output.accept(AssemblyPieceItem.of(repairerChip, 2));
                        output.accept(
                                PrecisionAssemblerRegistry.LOGIC_CHIP_ITEM_REPAIRER.get());
                        // 조립식 수면 장치 코어 — 도안 2조각 + 결정본
                        ResourceLocation restPodChip = ResourceLocation.fromNamespaceAndPath(
                                "bribevan",
                                "precision_assembly/logic_chip_rest_pod");
                        // This uses the same pattern for the rest pod path; its finished chip is
                        // accepted on a single line.
                        output.accept(AssemblyPieceItem.of(restPodChip, 1));
                        output.accept(AssemblyPieceItem.of(restPodChip, 2));
                        output.accept(PrecisionAssemblerRegistry.LOGIC_CHIP_REST_POD.get());
                        // 조립식 이마그 관 코어 — 도안 2조각 + 결정본
                        ResourceLocation tubeChip = ResourceLocation.fromNamespaceAndPath(
                                "bribevan",
                                "precision_assembly/logic_chip_imag_tube");
                        // This uses the same pattern for the imag tube path.
                        output.accept(AssemblyPieceItem.of(tubeChip, 1));
                        output.accept(AssemblyPieceItem.of(tubeChip, 2));
                        output.accept(
                                PrecisionAssemblerRegistry.LOGIC_CHIP_IMAG_TUBE.get());
                        // 조립식 푸드 클로너 코어 — 도안 2조각 + 결정본
                        ResourceLocation clonerChip = ResourceLocation.fromNamespaceAndPath(
                                "bribevan",
                                "precision_assembly/logic_chip_food_cloner");
                        // This uses the same pattern for the food cloner path.
                        output.accept(AssemblyPieceItem.of(clonerChip, 1));
                        output.accept(AssemblyPieceItem.of(clonerChip, 2));
                        output.accept(
                                PrecisionAssemblerRegistry.LOGIC_CHIP_FOOD_CLONER.get());
                        // 조립식 자동 사육기 코어 — 도안 2조각 + 결정본
                        ResourceLocation breederChip = ResourceLocation.fromNamespaceAndPath(
                                "bribevan",
                                "precision_assembly/logic_chip_auto_breeder");
                        // This uses the same pattern for the auto breeder path.
                        output.accept(AssemblyPieceItem.of(breederChip, 1));
                        output.accept(AssemblyPieceItem.of(breederChip, 2));
                        output.accept(
                                PrecisionAssemblerRegistry.LOGIC_CHIP_AUTO_BREEDER.get());
                        // 조립식 이마그 안테나 코어 — 도안 2조각 + 결정본
                        ResourceLocation antennaChip = ResourceLocation.fromNamespaceAndPath(
                                "bribevan",
                                "precision_assembly/logic_chip_imag_antenna");
                        // The imag antenna pieces are the last assembly pair. They are followed by
                        // the damaged piece that a failed assembly leaves.
                        output.accept(AssemblyPieceItem.of(antennaChip, 1));
                        output.accept(AssemblyPieceItem.of(antennaChip, 2));
                        output.accept(
                                PrecisionAssemblerRegistry.LOGIC_CHIP_IMAG_ANTENNA.get());
                        // 조립 실패 잔해
                        output.accept(PrecisionAssemblerRegistry.DAMAGED_PIECE.get());
                        // 컴포넌트 4종 + 풍력 발전기 팬
                        output.accept(ModItems.INFO_COMPONENT.get());
                        // The brain, resonance and energy-convert components follow the info
                        // component, and the wind generator fan ends this group.
                        output.accept(ModItems.BRAIN_COMPONENT.get());
                        output.accept(ModItems.RESONANCE_COMPONENT.get());
                        output.accept(ModItems.ENERGY_CONVERT_COMPONENT.get());
                        output.accept(ModItems.WINDGEN_FAN.get());
                        // 에너지 유닛 3종 (빈 것과 충전된 것)
                        output.accept(ModItems.ENERGY_UNIT.get());
                        // Each energy unit is shown empty and then charged, using withEnergy on a
                        // fresh stack. The amounts are 10,000 for the base unit, 20,000 for high
                        // and 40,000 for mega, each double the one before.
                        output.accept(EnergyUnitItem.withEnergy(
                                new ItemStack(ModItems.ENERGY_UNIT.get()),
                                10000));
                        output.accept(ModItems.ENERGY_UNIT_HIGH.get());
                        output.accept(EnergyUnitItem.withEnergy(
                                new ItemStack(ModItems.ENERGY_UNIT_HIGH.get()),
                                20000));
                        output.accept(ModItems.ENERGY_UNIT_MEGA.get());
                        output.accept(EnergyUnitItem.withEnergy(
                                new ItemStack(ModItems.ENERGY_UNIT_MEGA.get()),
                                40000));
                        // The empty matter unit sits just before its phase-liquid version.
                        output.accept(ModItems.MATTER_UNIT.get());
                        // 위상 액체: 매터 유닛, 버킷
                        output.accept(ModItems.MATTER_UNIT_PHASE_LIQUID.get());
                        // The phase liquid bucket sits beside the matter unit that holds the same
                        // liquid.
                        output.accept(ModItems.PHASE_LIQUID_BUCKET.get());
                        // 이마그 작물·음식
                        output.accept(ModItems.IMAG_SEED.get());
                        // The crop group closes the tab: seed, pear, raw root and cooked root.
                        output.accept(ModItems.IMAG_PEAR.get());
                        output.accept(ModItems.IMAG_ROOT.get());
                        output.accept(ModItems.COOKED_IMAG_ROOT.get());
                    })
                    .build());

    /**
     * Call this once with the mod event bus. Until then TABS is not listening for registration,
     * and MAIN never receives a tab.
     */
    public static void register(IEventBus modEventBus) {
        TABS.register(modEventBus);
    }
}
