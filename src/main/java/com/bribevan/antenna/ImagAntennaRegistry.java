/*
 * Defines the antenna's block, block item and block entity type as deferred entries, whose
 * factories run only when the game fills each registry. A caller passes the mod event bus to
 * register once, during mod construction. That attaches the three registers and adds the
 * capability listener, which later binds the block entity type's energy accessor. BLOCK, ITEM and
 * BLOCK_ENTITY hold values only after their registry has been filled.
 */
package com.bribevan.antenna;

import com.bribevan.energy.EnergyCapabilities;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Registers {@link ImagAntennaBlock}, its item and its block entity on the mod event bus, and
 *  exposes the block entity's energy as a capability. */
public final class ImagAntennaRegistry {
    /**
     * All three registers use the "bribevan" namespace, so entries resolve as
     * bribevan:imag_antenna.
     */
    private static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("bribevan");
    private static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("bribevan");
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "bribevan");

    /**
     * strength(1.0F) sets hardness and blast resistance alike. noOcclusion stops the block from
     * hiding neighbouring faces, and PushReaction.DESTROY makes pistons break the block rather
     * than move it.
     */
    public static final DeferredBlock<ImagAntennaBlock> BLOCK = BLOCKS.register("imag_antenna",
            () -> new ImagAntennaBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BLACK)
                    .strength(1.0F)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .pushReaction(PushReaction.DESTROY)));

    /**
     * The item takes its id from BLOCK, so it is also imag_antenna, and it places that block.
     */
    public static final DeferredItem<BlockItem> ITEM =
            ITEMS.registerSimpleBlockItem(BLOCK, new Item.Properties());

    /**
     * BLOCK.get() sits inside the supplier, so the block is resolved only when block entity types
     * register. The type is valid on that one block, and the null argument means no data-fixer
     * type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ImagAntennaBlockEntity>>
            BLOCK_ENTITY = BLOCK_ENTITIES.register("imag_antenna",
            () -> BlockEntityType.Builder.of(ImagAntennaBlockEntity::new, BLOCK.get()).build(null));

    private ImagAntennaRegistry() {}

    public static void register(IEventBus modEventBus) {
        BLOCKS.register(modEventBus);
        ITEMS.register(modEventBus);
        BLOCK_ENTITIES.register(modEventBus);
        // The capability event fires after registration, so BLOCK_ENTITY is already bound when the
        // listener reads it.
        modEventBus.addListener(ImagAntennaRegistry::registerCapabilities);
    }

    private static void registerCapabilities(RegisterCapabilitiesEvent event) {
        EnergyCapabilities.registerBlock(event, BLOCK_ENTITY.get(), ImagAntennaBlockEntity::getEnergy);
    }
}
