// Stand-in for the host (Minecraft): what eating an item gives.
package net.minecraft.world.food;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;

public record FoodProperties(int nutrition, float saturation, boolean canAlwaysEat, float eatSeconds,
        Optional<ItemStack> usingConvertsTo, List<PossibleEffect> effects) {
    public int eatDurationTicks() {
        return (int) (eatSeconds * 20.0F);
    }

    public record PossibleEffect(Supplier<MobEffectInstance> effectSupplier, float probability) {
        public MobEffectInstance effect() {
            return new MobEffectInstance(effectSupplier.get());
        }
    }

    /**
     * Unlike Minecraft's builder, this one has no fast(), effect() or conversion setter, so built
     * foods always take 1.6 seconds and have no effects.
     */
    public static class Builder {
        private int nutrition;
        private float saturationModifier;
        private boolean canAlwaysEat;
        private float eatSeconds = 1.6F;
        private Optional<ItemStack> usingConvertsTo = Optional.empty();
        private final List<PossibleEffect> effects = new ArrayList<>();

        public Builder nutrition(int nutrition) {
            this.nutrition = nutrition;
            return this;
        }

        public Builder saturationModifier(float saturationModifier) {
            this.saturationModifier = saturationModifier;
            return this;
        }

        public Builder alwaysEdible() {
            this.canAlwaysEat = true;
            return this;
        }

        public FoodProperties build() {
            // Saturation restored is nutrition times the modifier times two.
            return new FoodProperties(nutrition, nutrition * saturationModifier * 2.0F, canAlwaysEat, eatSeconds,
                    usingConvertsTo, List.copyOf(effects));
        }
    }
}
