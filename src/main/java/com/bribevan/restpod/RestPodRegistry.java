/*
 * Sets up every registry entry and capability for the rest pod under the "bribevan" namespace, and
 * gives callers a way to find a pod's block entity from any block of it. The static fields only
 * declare deferred entries; they resolve to real objects after `register` has attached each
 * deferred register to the mod event bus. The same call also adds the capability listener. Every
 * provider in that listener routes its lookup through `podAt`, so both halves of the pod answer
 * from one shared block entity.
 */
package com.bribevan.restpod;

import com.bribevan.energy.DirectChargeable;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * NeoForge registration for the rest pod: block, item, block entity, menu, seat entity and
 * capabilities.
 *
 * Capabilities on either half of the pod resolve to the head's block entity: items and fluid
 * through its item/fluid handlers, RF and direct charging through its energy store.
 */
public final class RestPodRegistry {
    /**
     * Entries added to these registers become live only once `register` hands the registers to the
     * mod event bus; calling `get()` on a holder before then fails.
     */
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("bribevan");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("bribevan");
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "bribevan");
    private static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, "bribevan");
    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "bribevan");

    /**
     * `noOcclusion` stops neighbouring faces from being culled against the pod, and
     * `PushReaction.DESTROY` makes a piston break the pod instead of moving it.
     */
    public static final DeferredBlock<RestPodBlock> BLOCK = BLOCKS.register("rest_pod", () -> new RestPodBlock(
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL)
                    .strength(3.0f)
                    .sound(SoundType.METAL)
                    .requiresCorrectToolForDrops()
                    .noOcclusion()
                    .pushReaction(PushReaction.DESTROY)));
    public static final DeferredItem<BlockItem> ITEM = ITEMS.registerSimpleBlockItem(BLOCK, new Item.Properties());
    /**
     * `BLOCK.get()` sits inside the supplier, so it runs during registry events after the block
     * exists; `build(null)` supplies no data-fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RestPodBlockEntity>> BLOCK_ENTITY =
            BLOCK_ENTITIES.register("rest_pod", () -> BlockEntityType.Builder
                    .of(RestPodBlockEntity::new, BLOCK.get())
                    .build(null));
    /**
     * `IMenuTypeExtension.create` builds a menu type whose client-side factory also receives the
     * extra buffer the server writes when opening, so `RestPodMenu::new` must accept that buffer
     * form.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<RestPodMenu>> MENU =
            MENUS.register("rest_pod", () -> IMenuTypeExtension.create(RestPodMenu::new));
    /**
     * A 0.2-block box; `noSave` keeps it out of saved chunks and `noSummon` keeps it out of the
     * summon command. Clients within 10 chunks track it, with position updates every 20 ticks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RestPodSeatEntity>> SEAT =
            ENTITIES.register("rest_pod_seat", () -> EntityType.Builder.<RestPodSeatEntity>of(
                            RestPodSeatEntity::new, MobCategory.MISC)
                    .sized(0.2f, 0.2f)
                    .noSave()
                    .noSummon()
                    .fireImmune()
                    .clientTrackingRange(10)
                    .updateInterval(20)
                    .build("rest_pod_seat"));

    private RestPodRegistry() {}

    /**
     * Call this once with the mod bus during mod construction. It wires the five registers and
     * adds the capability listener to that same bus.
     */
    public static void register(IEventBus modEventBus) {
        BLOCKS.register(modEventBus);
        ITEMS.register(modEventBus);
        BLOCK_ENTITIES.register(modEventBus);
        MENUS.register(modEventBus);
        ENTITIES.register(modEventBus);
        modEventBus.addListener(RestPodRegistry::registerCapabilities);
    }

    /** The pod's block entity for a position on either half, or null if there is none. */
    @Nullable
    public static RestPodBlockEntity podAt(Level level, BlockPos pos, BlockState state) {
        // Any other block yields null, so capability queries against a block that is no longer a
        // pod return no handler.
        if (!(state.getBlock() instanceof RestPodBlock)) {
            return null;
        }
        // `headPos` maps the position to the head half. If no `RestPodBlockEntity` is found there,
        // the result is null.
        return level.getBlockEntity(RestPodBlock.headPos(state, pos)) instanceof RestPodBlockEntity be ? be : null;
    }

    /**
     * Each provider ignores the `be` argument it is given and calls `podAt` instead, so a query on
     * the foot half reaches the head's storage.
     */
    private static void registerCapabilities(RegisterCapabilitiesEvent event) {
        RestPodBlock block = BLOCK.get();
        event.registerBlock(Capabilities.ItemHandler.BLOCK, (level, pos, state, be, side) -> {
            RestPodBlockEntity pod = podAt(level, pos, state);
            return pod == null ? null : pod.getItemHandler(side);
        }, block);
        event.registerBlock(Capabilities.FluidHandler.BLOCK, (level, pos, state, be, side) -> {
            RestPodBlockEntity pod = podAt(level, pos, state);
            return pod == null ? null : pod.getFluidHandler(side);
        }, block);
        event.registerBlock(Capabilities.EnergyStorage.BLOCK, (level, pos, state, be, side) -> {
            RestPodBlockEntity pod = podAt(level, pos, state);
            return pod == null ? null : pod.getEnergy();
        }, block);
        // The provider returns a method reference bound to the energy store found at lookup time,
        // so direct charges go into that same store.
        event.registerBlock(DirectChargeable.BLOCK, (level, pos, state, be, side) -> {
            RestPodBlockEntity pod = podAt(level, pos, state);
            return pod == null ? null : pod.getEnergy()::addEnergy;
        }, block);
    }
}
