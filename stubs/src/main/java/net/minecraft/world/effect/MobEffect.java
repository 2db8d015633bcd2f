// Stand-in for the host (Minecraft): a status effect kind with its category.
package net.minecraft.world.effect;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class MobEffect {
    private final MobEffectCategory category;

    /**
     * Color is dropped here; Minecraft's MobEffect keeps it for getColor.
     */
    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category;
    }

    public MobEffectCategory getCategory() { return category; }
    public String getDescriptionId() {
        ResourceLocation key = BuiltInRegistries.MOB_EFFECT.getKey(this);
        return key == null ? "effect.unregistered" : "effect." + key.getNamespace() + "." + key.getPath();
    }
}
