package com.bribevan.antenna.client;

import com.bribevan.antenna.ImagAntennaBlock;
import com.bribevan.antenna.ImagAntennaRegistry;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;

/** Client hookups for the IMAG antenna: tints the block by its channel via
 *  {@link ImagAntennaBlock#channelColor}. */
@EventBusSubscriber(modid = "bribevan", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class ImagAntennaClient {
    private ImagAntennaClient() {}

    /**
     * Any tint index other than 0 gets -1, which leaves those quads untinted. The handler binds to
     * BLOCK.get(), so the block must already be registered when this event fires.
     */
    @SubscribeEvent
    public static void registerBlockColors(RegisterColorHandlersEvent.Block event) {
        // Tint index 0 takes the colour of the block state's channel.
        event.register((state, level, pos, tintIndex) ->
                        tintIndex == 0 ? ImagAntennaBlock.channelColor(state.getValue(ImagAntennaBlock.CHANNEL)) : -1,
                ImagAntennaRegistry.BLOCK.get());
    }

}
