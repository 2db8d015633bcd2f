// Stand-in for the host (Minecraft): entity types with their factory, category and size, and the vanilla ones.
package net.minecraft.world.entity;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.DragonFireball;
import net.minecraft.world.entity.projectile.LargeFireball;
import net.minecraft.world.entity.projectile.WitherSkull;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.entity.vehicle.Minecart;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public static final EntityType<ArmorStand> ARMOR_STAND = register("armor_stand", Builder.of(ArmorStand::new, MobCategory.MISC).sized(0.5F, 1.975F));
    public static final EntityType<Arrow> ARROW = register("arrow", Builder.<Arrow>of(Arrow::new, MobCategory.MISC).sized(0.5F, 0.5F));
    public static final EntityType<Entity> SPECTRAL_ARROW = unspawnable("spectral_arrow");
    public static final EntityType<Boat> BOAT = register("boat", Builder.<Boat>of(Boat::new, MobCategory.MISC).sized(1.375F, 0.5625F));
    public static final EntityType<Minecart> MINECART = minecart("minecart");
    public static final EntityType<Minecart> CHEST_MINECART = minecart("chest_minecart");
    public static final EntityType<Minecart> COMMAND_BLOCK_MINECART = minecart("command_block_minecart");
    public static final EntityType<Minecart> FURNACE_MINECART = minecart("furnace_minecart");
    public static final EntityType<Minecart> HOPPER_MINECART = minecart("hopper_minecart");
    public static final EntityType<Minecart> SPAWNER_MINECART = minecart("spawner_minecart");
    public static final EntityType<Minecart> TNT_MINECART = minecart("tnt_minecart");
    public static final EntityType<Cow> COW = register("cow", Builder.of(Cow::new, MobCategory.CREATURE).sized(0.9F, 1.4F));
    public static final EntityType<Pig> PIG = register("pig", Builder.of(Pig::new, MobCategory.CREATURE).sized(0.9F, 0.9F));
    public static final EntityType<Wolf> WOLF = register("wolf", Builder.of(Wolf::new, MobCategory.CREATURE).sized(0.6F, 0.85F));
    public static final EntityType<IronGolem> IRON_GOLEM = register("iron_golem", Builder.of(IronGolem::new, MobCategory.MISC).sized(1.4F, 2.7F));
    /**
     * No eye height is set here, so the zombie's eyes sit at 0.85 of 1.95 (1.6575) instead of
     * Minecraft's 1.74.
     */
    public static final EntityType<Zombie> ZOMBIE = register("zombie", Builder.<Zombie>of(Zombie::new, MobCategory.MONSTER).sized(0.6F, 1.95F));
    /**
     * Minecraft sets villager eyes at 1.62; here they default to 1.6575.
     */
    public static final EntityType<Villager> VILLAGER = register("villager", Builder.<Villager>of(Villager::new, MobCategory.MISC).sized(0.6F, 1.95F));
    public static final EntityType<WanderingTrader> WANDERING_TRADER = register("wandering_trader", Builder.of(WanderingTrader::new, MobCategory.CREATURE).sized(0.6F, 1.95F));
    public static final EntityType<DragonFireball> DRAGON_FIREBALL = register("dragon_fireball", Builder.of(DragonFireball::new, MobCategory.MISC).sized(1.0F, 1.0F));
    public static final EntityType<LargeFireball> FIREBALL = register("fireball", Builder.of(LargeFireball::new, MobCategory.MISC).sized(1.0F, 1.0F));
    public static final EntityType<WitherSkull> WITHER_SKULL = register("wither_skull", Builder.of(WitherSkull::new, MobCategory.MISC).sized(0.3125F, 0.3125F));
    public static final EntityType<Entity> EGG = unspawnable("egg");
    public static final EntityType<Entity> EXPERIENCE_BOTTLE = unspawnable("experience_bottle");
    public static final EntityType<Entity> EYE_OF_ENDER = unspawnable("eye_of_ender");
    public static final EntityType<Entity> POTION = unspawnable("potion");
    public static final EntityType<Entity> SNOWBALL = unspawnable("snowball");
    public static final EntityType<ExperienceOrb> EXPERIENCE_ORB = register("experience_orb", Builder.<ExperienceOrb>of(ExperienceOrb::new, MobCategory.MISC).sized(0.5F, 0.5F));
    public static final EntityType<ItemEntity> ITEM = register("item", Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25F, 0.25F));
    public static final EntityType<LightningBolt> LIGHTNING_BOLT = register("lightning_bolt", Builder.of(LightningBolt::new, MobCategory.MISC).sized(0.0F, 0.0F));
    public static final EntityType<Player> PLAYER = register("player", Builder.<Player>createNothing(MobCategory.MISC).sized(0.6F, 1.8F).eyeHeight(1.62F));

    private final EntityFactory<T> factory;
    private final EntityDimensions dimensions;
    private final boolean serialize;
    private final boolean fireImmune;
    @Nullable private String descriptionId;

    /**
     * Unlike Minecraft, the category, tracking range and update interval are dropped here, so each
     * type keeps only factory, size, save flag and fire immunity.
     */
    public EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions, boolean serialize, boolean fireImmune, int clientTrackingRange, int updateInterval) {
        this.factory = factory;
        this.dimensions = dimensions;
        this.serialize = serialize;
        this.fireImmune = fireImmune;
    }

    private static <T extends Entity> EntityType<T> register(String name, Builder<T> builder) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace(name), builder.build(name));
    }
    private static EntityType<Minecart> minecart(String name) {
        return register(name, Builder.<Minecart>of(Minecart::new, MobCategory.MISC).sized(0.98F, 0.7F));
    }
    // Types the mod only names, never spawns: create() gives null.
    private static EntityType<Entity> unspawnable(String name) {
        // Minecraft builds real entities for these names, and sizes the spectral arrow 0.5 by 0.5
        // rather than 0.25.
        return register(name, Builder.<Entity>createNothing(MobCategory.MISC).sized(0.25F, 0.25F));
    }

    public static ResourceLocation getKey(EntityType<?> type) { return BuiltInRegistries.ENTITY_TYPE.getKey(type); }

    @Nullable
    public T create(Level level) {
        return factory.create(this, level);
    }
    public EntityDimensions getDimensions() { return dimensions; }
    public boolean fireImmune() { return fireImmune; }
    public boolean is(TagKey<EntityType<?>> tag) { return builtInRegistryHolder().is(tag); }
    public Holder.Reference<EntityType<?>> builtInRegistryHolder() {
        return BuiltInRegistries.ENTITY_TYPE.getHolderOrThrow(BuiltInRegistries.ENTITY_TYPE.getResourceKey(this).orElseThrow());
    }
    public String getDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation key = getKey(this);
            descriptionId = "entity." + key.getNamespace() + "." + key.getPath().replace('/', '.');
        }
        return descriptionId;
    }
    public Component getDescription() { return Component.translatable(getDescriptionId()); }

    @Override
    public String toString() { return "EntityType[" + getKey(this) + "]"; }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        @Nullable T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6F, 1.8F);
        private boolean serialize = true;
        private boolean fireImmune;
        private int clientTrackingRange = 5;
        private int updateInterval = 3;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) { return new Builder<>(factory, category); }
        public static <T extends Entity> Builder<T> createNothing(MobCategory category) { return new Builder<>((type, level) -> null, category); }

        public Builder<T> sized(float width, float height) { dimensions = EntityDimensions.scalable(width, height); return this; }
        public Builder<T> eyeHeight(float eyeHeight) { dimensions = dimensions.withEyeHeight(eyeHeight); return this; }
        public Builder<T> noSave() { serialize = false; return this; }
        /**
         * Does nothing here; in Minecraft it stops the type from being summoned by command.
         */
        public Builder<T> noSummon() { return this; }
        public Builder<T> fireImmune() { fireImmune = true; return this; }
        public Builder<T> clientTrackingRange(int range) { clientTrackingRange = range; return this; }
        public Builder<T> updateInterval(int interval) { updateInterval = interval; return this; }

        /**
         * The id is ignored here; Minecraft uses it to look up a data-fixer type for saving the
         * entity.
         */
        public EntityType<T> build(String id) {
            return new EntityType<>(factory, category, dimensions, serialize, fireImmune, clientTrackingRange, updateInterval);
        }
    }
}
