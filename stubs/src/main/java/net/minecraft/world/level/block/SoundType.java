// Stand-in for the host (Minecraft): the sounds a block makes, with volume and pitch.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

/**
 * Every sound id is built here as block.<name>.<kind>, so EMPTY gets ordinary-looking ids where
 * Minecraft uses its silent empty event, and CROP lacks the grass sounds Minecraft's version uses
 * for step, hit and fall.
 */
public class SoundType {
    public static final SoundType EMPTY = of("empty", 1.0F, 1.0F);
    public static final SoundType STONE = of("stone", 1.0F, 1.0F);
    public static final SoundType WOOD = of("wood", 1.0F, 1.0F);
    public static final SoundType GRAVEL = of("gravel", 1.0F, 1.0F);
    public static final SoundType GRASS = of("grass", 1.0F, 1.0F);
    public static final SoundType CROP = of("crop", 1.0F, 1.0F);
    public static final SoundType SAND = of("sand", 1.0F, 1.0F);
    public static final SoundType GLASS = of("glass", 1.0F, 1.0F);
    public static final SoundType METAL = of("metal", 1.0F, 1.5F);
    public static final SoundType DEEPSLATE = of("deepslate", 1.0F, 1.0F);

    public final float volume;
    public final float pitch;
    private final SoundEvent breakSound;
    private final SoundEvent stepSound;
    private final SoundEvent placeSound;
    private final SoundEvent hitSound;
    private final SoundEvent fallSound;

    public SoundType(float volume, float pitch, SoundEvent breakSound, SoundEvent stepSound, SoundEvent placeSound,
                     SoundEvent hitSound, SoundEvent fallSound) {
        this.volume = volume;
        this.pitch = pitch;
        this.breakSound = breakSound;
        this.stepSound = stepSound;
        this.placeSound = placeSound;
        this.hitSound = hitSound;
        this.fallSound = fallSound;
    }

    private static SoundType of(String name, float volume, float pitch) {
        return new SoundType(volume, pitch, event(name, "break"), event(name, "step"), event(name, "place"),
                event(name, "hit"), event(name, "fall"));
    }

    private static SoundEvent event(String name, String what) {
        return SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace("block." + name + "." + what));
    }

    public float getVolume() {
        return volume;
    }

    public float getPitch() {
        return pitch;
    }

    public SoundEvent getBreakSound() {
        return breakSound;
    }

    public SoundEvent getPlaceSound() {
        return placeSound;
    }
}
