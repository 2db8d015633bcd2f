/*
 * Entry point of the mod, built by the loader with the mod event bus and its container. The
 * constructor registers a server config, then hands the mod bus to each feature's registry so its
 * deferred entries are attached before the bus fires registration. It then subscribes network,
 * data-map, capability and common-setup handlers, which run later when the bus posts their events.
 * No state is shared beyond the logger and the mod id.
 */
package com.bribevan;

import com.mojang.logging.LogUtils;
import com.bribevan.ability.AbilityRegistries;
import com.bribevan.antenna.ImagAntennaRegistry;
import com.bribevan.assembler.PrecisionAssemblerRegistry;
import com.bribevan.breeder.AutoBreederRegistry;
import com.bribevan.config.RailgunConfig;
import com.bribevan.foodcloner.FoodClonerRegistry;
import com.bribevan.foundry.SmeltingFoundryRegistry;
import com.bribevan.imagcontainer.ImagContainerRegistry;
import com.bribevan.imagtube.ImagTubeRegistry;
import com.bribevan.interferer.InterfererRegistry;
import com.bribevan.metalformer.MetalFormerRegistry;
import com.bribevan.network.ModNetwork;
import com.bribevan.reactor.CategoryReactorRegistry;
import com.bribevan.registry.ModAttachments;
import com.bribevan.registry.ModBlockEntities;
import com.bribevan.registry.ModBlocks;
import com.bribevan.registry.ModCapabilities;
import com.bribevan.registry.ModCreativeTabs;
import com.bribevan.registry.ModDataComponents;
import com.bribevan.registry.ModDataMaps;
import com.bribevan.registry.ModEntities;
import com.bribevan.registry.ModFluids;
import com.bribevan.registry.ModItems;
import com.bribevan.registry.ModLootModifiers;
import com.bribevan.registry.ModMenus;
import com.bribevan.registry.ModParticles;
import com.bribevan.registry.ModRecipes;
import com.bribevan.registry.ModSounds;
import com.bribevan.repairer.ItemRepairerRegistry;
import com.bribevan.restpod.RestPodRegistry;
import com.bribevan.wireless.WirelessRegistry;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

import org.slf4j.Logger;

/**
 * The loader finds this class by the mod id and calls its constructor once at startup, passing the
 * mod bus and container.
 */
@Mod(BribeVan.MODID)
public class BribeVan {
    /**
     * Namespace for every registry key, such as the ability registries bribevan:category and
     * bribevan:skill.
     */
    public static final String MODID = "bribevan";
    public static final Logger LOGGER = LogUtils.getLogger();

    public BribeVan(IEventBus modEventBus, ModContainer modContainer) {
        // A SERVER-type config is loaded per world on the logical server, not from a client-wide
        // file.
        modContainer.registerConfig(ModConfig.Type.SERVER, RailgunConfig.SPEC);
        // Runs the ability categories' init before their category and skill registers join the
        // bus, so those entries are defined before registration fires.
        AbilityRegistries.register(modEventBus);
        ModAttachments.register(modEventBus);
        ModSounds.register(modEventBus);
        ModBlocks.register(modEventBus);
        ModFluids.register(modEventBus);
        ModDataComponents.register(modEventBus);
        ModBlockEntities.register(modEventBus);
        ModRecipes.register(modEventBus);
        ModItems.register(modEventBus);
        ModLootModifiers.register(modEventBus);
        ModEntities.register(modEventBus);
        ModCreativeTabs.register(modEventBus);
        ModMenus.register(modEventBus);
        ModParticles.register(modEventBus);
        MetalFormerRegistry.register(modEventBus);
        CategoryReactorRegistry.register(modEventBus);
        SmeltingFoundryRegistry.register(modEventBus);
        WirelessRegistry.register(modEventBus);
        InterfererRegistry.register(modEventBus);
        PrecisionAssemblerRegistry.register(modEventBus);
        ItemRepairerRegistry.register(modEventBus);
        RestPodRegistry.register(modEventBus);
        ImagTubeRegistry.register(modEventBus);
        ImagContainerRegistry.register(modEventBus);
        FoodClonerRegistry.register(modEventBus);
        AutoBreederRegistry.register(modEventBus);
        ImagAntennaRegistry.register(modEventBus);
        // Each listener is bound to the event type of its method's parameter and runs only when
        // the bus posts that event.
        modEventBus.addListener(ModNetwork::register);
        modEventBus.addListener(ModDataMaps::register);
        modEventBus.addListener(ModCapabilities::register);
        modEventBus.addListener(this::commonSetup);
        LOGGER.info("BribeVan-AcademyCraft loaded");
    }

    /**
     * Runs after registration; it only logs.
     */
    private void commonSetup(FMLCommonSetupEvent event) {
        LOGGER.info("BribeVan common setup");
    }
}
