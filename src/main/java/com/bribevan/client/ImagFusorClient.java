package com.bribevan.client;

import com.bribevan.block.ImagFusorBlockEntity;
import com.bribevan.client.screen.ImagFusorScreen;
import com.bribevan.client.sound.MachineLoopSound;
import com.bribevan.registry.ModMenus;
import com.bribevan.registry.ModSounds;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

/**
 * Client-only subscriber on the mod bus.
 */
@EventBusSubscriber(modid = "bribevan", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class ImagFusorClient {
    private ImagFusorClient() {}

    @SubscribeEvent
    public static void registerScreens(RegisterMenuScreensEvent event) {
        event.register(ModMenus.IMAG_FUSOR.get(),
                (menu, inventory, title) -> new ImagFusorScreen(menu, inventory, title));
    }

    @SubscribeEvent
    public static void clientSetup(FMLClientSetupEvent event) {
        // The block entity calls this hook on its client tick. It is set once at client setup.
        ImagFusorBlockEntity.clientTickHook = ImagFusorClient::tick;
    }

    /** One live loop per fusor. Weak keys clean up removed entries. */
    private static final Map<ImagFusorBlockEntity, MachineLoopSound> SOUNDS =
            new WeakHashMap<>();

    /** Volume of the working loop. */
    private static final float WORK_VOLUME = 0.4f;

    /** Client tick of a fusor: starts its working loop if none is playing. */
    private static void tick(ImagFusorBlockEntity be) {
        // Nothing to start for an idle fusor; a running loop ends itself
        // through its predicate.
        if (!be.isWorking()) return;
        var mc = Minecraft.getInstance();
        // A loop stays in the map after it stops playing. It is replaced here once the fusor works
        // again.
        MachineLoopSound current = SOUNDS.get(be);
        // Still playing → never re-trigger the sound.
        if (current != null && mc.getSoundManager().isActive(current)) return;

        // The loop lasts while the fusor exists, works and is in the current level.
        WeakReference<ImagFusorBlockEntity> ref = new WeakReference<>(be);
        MachineLoopSound sound = new MachineLoopSound(
                ModSounds.IMAG_FUSOR_WORK.get(), be.getBlockPos(),
                WORK_VOLUME,
                () -> {
                    ImagFusorBlockEntity b = ref.get();
                    return b != null && !b.isRemoved() && b.isWorking()
                            && b.getLevel() == Minecraft.getInstance().level;
                });
        // Overwrites any finished loop for this fusor.
        SOUNDS.put(be, sound);
        mc.getSoundManager().play(sound);
    }
}
