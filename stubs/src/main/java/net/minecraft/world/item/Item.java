// Stand-in for the host (Minecraft): an item type with its properties and use hooks.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public class Item implements ItemLike {
    public static final int DEFAULT_MAX_STACK_SIZE = 64;
    public static final Map<Block, Item> BY_BLOCK = new HashMap<>();

    private final int maxStackSize;
    private final int maxDamage;
    private final Rarity rarity;
    @Nullable
    private final FoodProperties food;
    @Nullable
    private final Item craftingRemainingItem;
    private final boolean fireResistant;
    private final Map<DataComponentType<?>, Object> components;
    @Nullable
    private String descriptionId;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
        this.rarity = properties.rarity;
        this.food = properties.food;
        this.craftingRemainingItem = properties.craftingRemainingItem;
        this.fireResistant = properties.fireResistant;
        // Minecraft seeds every item with common defaults (lore, enchantments, repair cost,
        // attribute modifiers, rarity) and stores rarity and fire resistance as components; this
        // stub adds only stack size and damage, so those components read as null.
        Map<DataComponentType<?>, Object> defaults = new HashMap<>(properties.components);
        defaults.put(net.minecraft.core.component.DataComponents.MAX_STACK_SIZE, maxStackSize);
        if (maxDamage > 0) {
            defaults.put(net.minecraft.core.component.DataComponents.MAX_DAMAGE, maxDamage);
            defaults.put(net.minecraft.core.component.DataComponents.DAMAGE, 0);
        }
        this.components = Map.copyOf(defaults);
    }

    @Override
    public Item asItem() {
        return this;
    }

    // Components every stack of this item has unless the stack overrides or removes them.
    public Map<DataComponentType<?>, Object> components() {
        return components;
    }

    public int getDefaultMaxStackSize() {
        return maxStackSize;
    }

    public int getMaxDamage() {
        return maxDamage;
    }

    public String getDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
            descriptionId = id == null ? "item.unregistered" : "item." + id.getNamespace() + "." + id.getPath().replace('/', '.');
        }
        return descriptionId;
    }

    public String getDescriptionId(ItemStack stack) {
        return getDescriptionId();
    }

    public Component getDescription() {
        return Component.translatable(getDescriptionId());
    }

    public Component getName(ItemStack stack) {
        return Component.translatable(getDescriptionId(stack));
    }

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        FoodProperties f = stack.get(net.minecraft.core.component.DataComponents.FOOD);
        if (f != null) {
            if (player.canEat(f.canAlwaysEat())) {
                player.startUsingItem(hand);
                return InteractionResultHolder.consume(stack);
            }
            return InteractionResultHolder.fail(stack);
        }
        return InteractionResultHolder.pass(stack);
    }

    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        FoodProperties f = stack.get(net.minecraft.core.component.DataComponents.FOOD);
        return f != null ? entity.eat(level, stack, f) : stack;
    }

    public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remainingUseDuration) {
    }

    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        FoodProperties f = stack.get(net.minecraft.core.component.DataComponents.FOOD);
        return f != null ? f.eatDurationTicks() : 0;
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
    }

    public boolean isBarVisible(ItemStack stack) {
        return stack.isDamaged();
    }

    public int getBarWidth(ItemStack stack) {
        return Math.round(13.0F - stack.getDamageValue() * 13.0F / stack.getMaxDamage());
    }

    public boolean isFoil(ItemStack stack) {
        return stack.isEnchanted();
    }

    protected static net.minecraft.world.phys.BlockHitResult getPlayerPOVHitResult(Level level, Player player, net.minecraft.world.level.ClipContext.Fluid fluidMode) {
        net.minecraft.world.phys.Vec3 eye = player.getEyePosition();
        net.minecraft.world.phys.Vec3 end = eye.add(player.getLookAngle().scale(player.blockInteractionRange()));
        return level.clip(new net.minecraft.world.level.ClipContext(eye, end, net.minecraft.world.level.ClipContext.Block.OUTLINE, fluidMode, player));
    }

    @Override
    public String toString() {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
        return id == null ? super.toString() : id.toString();
    }

    public interface TooltipContext {
        TooltipContext EMPTY = of((HolderLookup.Provider) null);

        @Nullable
        HolderLookup.Provider registries();

        static TooltipContext of(@Nullable HolderLookup.Provider registries) {
            return () -> registries;
        }

        static TooltipContext of(@Nullable Level level) {
            return level == null ? EMPTY : of(level.registryAccess());
        }
    }

    public static class Properties {
        int maxStackSize = DEFAULT_MAX_STACK_SIZE;
        int maxDamage;
        Rarity rarity = Rarity.COMMON;
        FoodProperties food;
        Item craftingRemainingItem;
        boolean fireResistant;
        final Map<DataComponentType<?>, Object> components = new HashMap<>();

        public Properties stacksTo(int max) {
            this.maxStackSize = max;
            return this;
        }

        /**
         * Minecraft refuses to build an item that has durability and a stack size above one; here
         * a later stacksTo call simply wins.
         */
        public Properties durability(int damage) {
            this.maxDamage = damage;
            this.maxStackSize = 1;
            return this;
        }

        public Properties rarity(Rarity rarity) {
            this.rarity = rarity;
            return this;
        }

        public Properties food(FoodProperties food) {
            this.food = food;
            return component(net.minecraft.core.component.DataComponents.FOOD, food);
        }

        public Properties craftRemainder(Item item) {
            this.craftingRemainingItem = item;
            return this;
        }

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.put(type, value);
            return this;
        }
    }
}
