// Stand-in for the host (Minecraft): a named sound.
package net.minecraft.sounds;

import com.mojang.serialization.Codec;
import io.netty.buffer.ByteBuf;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

public class SoundEvent {
    public static final Codec<SoundEvent> DIRECT_CODEC = ResourceLocation.CODEC.xmap(SoundEvent::createVariableRangeEvent, SoundEvent::getLocation);
    public static final Codec<Holder<SoundEvent>> CODEC = DIRECT_CODEC.xmap(Holder::direct, Holder::value);
    public static final StreamCodec<ByteBuf, SoundEvent> DIRECT_STREAM_CODEC = ResourceLocation.STREAM_CODEC.map(SoundEvent::createVariableRangeEvent, SoundEvent::getLocation);

    private final ResourceLocation location;
    private final Optional<Float> fixedRange;

    private SoundEvent(ResourceLocation location, Optional<Float> fixedRange) {
        this.location = location;
        this.fixedRange = fixedRange;
    }

    public static SoundEvent createVariableRangeEvent(ResourceLocation location) { return new SoundEvent(location, Optional.empty()); }

    public ResourceLocation getLocation() { return location; }
    public Optional<Float> fixedRange() { return fixedRange; }
    public float getRange(float volume) { return fixedRange.orElse(volume > 1.0F ? 16.0F * volume : 16.0F); }
    @Override public String toString() { return "SoundEvent[" + location + "]"; }
}
