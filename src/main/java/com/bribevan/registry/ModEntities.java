/*
 * Declares four entity types in a deferred register under the "bribevan" namespace and hands that
 * register to the mod event bus. Each builder runs inside a supplier, so the types are only built
 * when the entity-type registry is filled, and register must be called during mod setup or the
 * holders never resolve.
 */
package com.bribevan.registry;

import com.bribevan.entity.CoinEntity;
import com.bribevan.entity.MagHookEntity;
import com.bribevan.entity.MagneticBlockEntity;
import com.bribevan.entity.SilbarnEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModEntities {

    private ModEntities() {}

    /**
     * Entries added here are only collected until the register is attached to the bus, and the
     * namespace must match the one used by data and asset folders.
     */
    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "bribevan");

    /**
     * A 0.2 by 0.2 hitbox, position updates sent every tick, and noSave, so coins are not written
     * to chunk data and vanish when their chunk unloads.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CoinEntity>> COIN =
            ENTITIES.register("coin",
                    () -> EntityType.Builder.<CoinEntity>of(CoinEntity::new, MobCategory.MISC)
                            .sized(0.2F, 0.2F)
                            .updateInterval(1)
                            .clientTrackingRange(10)
                            .noSave()
                            .fireImmune()
                            .build("coin"));

    public static final DeferredHolder<EntityType<?>, EntityType<SilbarnEntity>> SILBARN =
            ENTITIES.register("silbarn",
                    () -> EntityType.Builder.<SilbarnEntity>of(SilbarnEntity::new, MobCategory.MISC)
                            .sized(0.4F, 0.4F)
                            .updateInterval(1)
                            .clientTrackingRange(8)
                            .noSave()
                            .build("silbarn"));

    /**
     * Unlike the coin and silbarn, the hook and the magnetic block omit noSave and are therefore
     * kept in saved chunk data.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<MagHookEntity>> MAG_HOOK =
            ENTITIES.register("mag_hook",
                    () -> EntityType.Builder.<MagHookEntity>of(MagHookEntity::new, MobCategory.MISC)
                            .sized(0.5F, 0.5F)
                            .updateInterval(1)
                            .clientTrackingRange(10)
                            .fireImmune()
                            .build("mag_hook"));

    public static final DeferredHolder<EntityType<?>, EntityType<MagneticBlockEntity>> MAGNETIC_BLOCK =
            ENTITIES.register("magnetic_block",
                    () -> EntityType.Builder.<MagneticBlockEntity>of(MagneticBlockEntity::new, MobCategory.MISC)
                            .sized(1.0F, 1.0F)
                            .updateInterval(1)
                            .clientTrackingRange(10)
                            .fireImmune()
                            .build("magnetic_block"));

    public static void register(IEventBus modEventBus) {
        ENTITIES.register(modEventBus);
    }
}
