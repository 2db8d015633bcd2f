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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.core.BlockPos;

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

    public boolean canBeDepleted() {
        return maxDamage > 0;
    }

    public Rarity getRarity() {
        return rarity;
    }

    @Nullable
    public FoodProperties getFoodProperties() {
        return food;
    }

    @Nullable
    public FoodProperties getFoodProperties(ItemStack stack, @Nullable LivingEntity entity) {
        return food;
    }

    public boolean isFireResistant() {
        return fireResistant;
    }

    @Nullable
    public Item getCraftingRemainingItem() {
        return craftingRemainingItem;
    }

    public boolean hasCraftingRemainingItem() {
        return craftingRemainingItem != null;
    }

    public ItemStack getCraftingRemainingItem(ItemStack stack) {
        return craftingRemainingItem == null ? ItemStack.EMPTY : new ItemStack(craftingRemainingItem);
    }

    public boolean hasCraftingRemainingItem(ItemStack stack) {
        return craftingRemainingItem != null;
    }

    public ResourceLocation getId() {
        return BuiltInRegistries.ITEM.getKey(this);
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

    public ItemStack getDefaultInstance() {
        return new ItemStack(this);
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

    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        FoodProperties f = stack.get(net.minecraft.core.component.DataComponents.FOOD);
        return f != null ? entity.eat(level, stack, f) : stack;
    }

    public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
    }

    public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remainingUseDuration) {
    }

    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        FoodProperties f = stack.get(net.minecraft.core.component.DataComponents.FOOD);
        return f != null ? f.eatDurationTicks() : 0;
    }

    public UseAnim getUseAnimation(ItemStack stack) {
        return stack.has(net.minecraft.core.component.DataComponents.FOOD) ? UseAnim.EAT : UseAnim.NONE;
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
    }

    public boolean isBarVisible(ItemStack stack) {
        return stack.isDamaged();
    }

    public int getBarWidth(ItemStack stack) {
        return Math.round(13.0F - stack.getDamageValue() * 13.0F / stack.getMaxDamage());
    }

    public int getBarColor(ItemStack stack) {
        float f = Math.max(0.0F, (stack.getMaxDamage() - (float) stack.getDamageValue()) / stack.getMaxDamage());
        return java.awt.Color.HSBtoRGB(f / 3.0F, 1.0F, 1.0F) & 0xFFFFFF;
    }

    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
    }

    public void onCraftedBy(ItemStack stack, Level level, Player player) {
    }

    public boolean isFoil(ItemStack stack) {
        return stack.isEnchanted();
    }

    public boolean isEnchantable(ItemStack stack) {
        return getDefaultMaxStackSize() == 1 && stack.isDamageableItem();
    }

    public int getEnchantmentValue() {
        return 0;
    }

    public boolean mineBlock(ItemStack stack, Level level, BlockState state, BlockPos pos, LivingEntity miner) {
        return false;
    }

    public boolean hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        return false;
    }

    public float getDestroySpeed(ItemStack stack, BlockState state) {
        return 1.0F;
    }

    public boolean canAttackBlock(BlockState state, Level level, BlockPos pos, Player player) {
        return true;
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

    public static Item byBlock(Block block) {
        return BY_BLOCK.getOrDefault(block, Items.AIR);
    }

    public static Item byId(int id) {
        return BuiltInRegistries.ITEM.byId(id);
    }

    public static int getId(Item item) {
        return item == null ? 0 : BuiltInRegistries.ITEM.getId(item);
    }

    public interface TooltipContext {
        TooltipContext EMPTY = of((HolderLookup.Provider) null);

        @Nullable
        HolderLookup.Provider registries();

        default float tickRate() {
            return 20.0F;
        }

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

        public Properties fireResistant() {
            this.fireResistant = true;
            return this;
        }

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.put(type, value);
            return this;
        }
    }
}
