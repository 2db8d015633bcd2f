// Stand-in for the host (Minecraft): an entity's value of one attribute with its modifiers.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public class AttributeInstance {
    private final Holder<Attribute> attribute;
    private final Map<ResourceLocation, AttributeModifier> modifiers = new LinkedHashMap<>();
    private double baseValue;

    public AttributeInstance(Holder<Attribute> attribute) {
        this.attribute = attribute;
        this.baseValue = attribute.value().getDefaultValue();
    }

    public void setBaseValue(double value) { baseValue = value; }
    @Nullable public AttributeModifier getModifier(ResourceLocation id) { return modifiers.get(id); }

    /**
     * Transient and permanent modifiers are not told apart here, and no change callback runs,
     * unlike Minecraft, which calls the instance's on-dirty callback on each change.
     */
    public void addOrUpdateTransientModifier(AttributeModifier m) { modifiers.put(m.id(), m); }
    public boolean removeModifier(ResourceLocation id) { return modifiers.remove(id) != null; }

    public double getValue() {
        double base = baseValue;
        for (AttributeModifier m : modifiers.values()) if (m.operation() == AttributeModifier.Operation.ADD_VALUE) base += m.amount();
        double value = base;
        for (AttributeModifier m : modifiers.values()) if (m.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_BASE) value += base * m.amount();
        for (AttributeModifier m : modifiers.values()) if (m.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL) value *= 1.0 + m.amount();
        return attribute.value().sanitizeValue(value);
    }
}
