// Stand-in for the host (Minecraft): a status effect kind with its category and colour.
package net.minecraft.world.effect;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class MobEffect {
    private final MobEffectCategory category;
    private final int color;

    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    public MobEffectCategory getCategory() { return category; }
    public int getColor() { return color; }
    public boolean isBeneficial() { return category == MobEffectCategory.BENEFICIAL; }
    public String getDescriptionId() {
        ResourceLocation key = BuiltInRegistries.MOB_EFFECT.getKey(this);
        return key == null ? "effect.unregistered" : "effect." + key.getNamespace() + "." + key.getPath();
    }
    public Component getDisplayName() { return Component.translatable(getDescriptionId()); }
}
