// Stand-in for the host (Minecraft): an entity with health, effects, attributes and held items.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public abstract class LivingEntity extends Entity {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new HashMap<>();
    private float health;
    protected boolean dead;
    public int hurtTime;
    public int deathTime;
    protected float lastHurt;
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    public boolean swinging;
    public InteractionHand swingingArm = InteractionHand.MAIN_HAND;
    private ItemStack useItem = ItemStack.EMPTY;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;
    private int useItemRemaining;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.health = getMaxHealth();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.max(0.0F, Math.min(health, getMaxHealth())); }
    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    public boolean isDeadOrDying() { return getHealth() <= 0.0F; }
    @Override public boolean isAlive() { return !isRemoved() && getHealth() > 0.0F; }

    // Applies damage: invulnerability, the damage events, hurt immunity frames, then health; dies at zero.
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || level().isClientSide || isDeadOrDying()) return false;
        if (source.is(DamageTypes.IN_FIRE) || source.is(DamageTypes.ON_FIRE) || source.is(DamageTypes.LAVA)) {
            if (fireImmune() || hasEffect(MobEffects.FIRE_RESISTANCE)) return false;
        }
        LivingIncomingDamageEvent incoming = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source, amount));
        if (incoming.isCanceled()) return false;
        amount = incoming.getAmount();
        if (amount < 0.0F) amount = 0.0F;
        boolean fullHit = true;
        if (invulnerableTime > 10 && !source.is(DamageTypes.GENERIC_KILL)) {
            if (amount <= lastHurt) return false;
            actuallyHurt(source, amount - lastHurt);
            lastHurt = amount;
            fullHit = false;
        } else {
            lastHurt = amount;
            invulnerableTime = 20;
            actuallyHurt(source, amount);
            hurtTime = 10;
        }
        if (isDeadOrDying()) die(source);
        return fullHit || amount > 0.0F;
    }

    protected void actuallyHurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return;
        LivingDamageEvent.Pre pre = NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(this, source, amount));
        // Unlike Minecraft, no armor, enchantment, resistance or absorption reduces the damage;
        // the event's value comes straight off health.
        float damage = Math.max(0.0F, pre.getNewDamage());
        if (damage > 0.0F) setHealth(getHealth() - damage);
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, source, amount, damage));
    }

    public void die(DamageSource source) {
        if (isRemoved() || dead) return;
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) return;
        dead = true;
        if (getHealth() > 0.0F) health = 0.0F;
        setPose(Pose.DYING);
        // Minecraft drops loot and keeps the body for 20 ticks of dying before removal; here
        // non-players are removed at once with no drops.
        if (!level().isClientSide && !(this instanceof net.minecraft.world.entity.player.Player)) remove(RemovalReason.KILLED);
    }

    public void kill() { hurt(damageSources().genericKill(), Float.MAX_VALUE); }

    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        LivingFallEvent event = NeoForge.EVENT_BUS.post(new LivingFallEvent(this, distance, multiplier));
        if (event.isCanceled()) return false;
        // Minecraft takes the safe distance and a damage factor from attributes; here it is a
        // fixed 3 blocks plus the Jump level, so a 6-block fall with Jump amplifier 1 and
        // multiplier 1 gives ceil(6 - 3 - 2) = 1.
        int damage = (int) Math.ceil((event.getDistance() - 3.0F - (hasEffect(MobEffects.JUMP) ? getEffect(MobEffects.JUMP).getAmplifier() + 1 : 0)) * event.getDamageMultiplier());
        if (damage > 0) {
            hurt(source, damage);
            return true;
        }
        return false;
    }

    @Override
    public void baseTick() {
        super.baseTick();
        if (invulnerableTime > 0) invulnerableTime--;
        if (hurtTime > 0) hurtTime--;
        if (isDeadOrDying()) deathTime++;
        tickEffects();
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
    }

    @Override
    public void tick() {
        super.tick();
        updatingUsingItem();
        aiStep();
    }

    public void aiStep() {}

    protected void tickEffects() {
        for (Holder<MobEffect> key : new ArrayList<>(activeEffects.keySet())) {
            MobEffectInstance inst = activeEffects.get(key);
            if (!inst.tick(this, () -> {})) activeEffects.remove(key);
        }
    }
    public boolean addEffect(MobEffectInstance effect) { return addEffect(effect, null); }
    public boolean addEffect(MobEffectInstance effect, @Nullable Entity source) {
        MobEffectInstance old = activeEffects.get(effect.getEffect());
        if (old == null) {
            activeEffects.put(effect.getEffect(), effect);
            return true;
        }
        return old.update(effect);
    }
    public boolean hasEffect(Holder<MobEffect> effect) { return activeEffects.containsKey(effect); }
    @Nullable public MobEffectInstance getEffect(Holder<MobEffect> effect) { return activeEffects.get(effect); }
    public Collection<MobEffectInstance> getActiveEffects() { return activeEffects.values(); }

    // Attributes: every attribute is present with its default base value until changed.
    @Nullable
    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        // Unlike Minecraft, which gives null for an attribute the entity's type does not declare,
        // this stub creates any attribute on first use.
        return attributes.computeIfAbsent(attribute, a -> {
            AttributeInstance inst = new AttributeInstance(a);
            inst.setBaseValue(getDefaultAttributeBase(a));
            return inst;
        });
    }
    protected double getDefaultAttributeBase(Holder<Attribute> attribute) {
        return attribute == Attributes.MOVEMENT_SPEED ? 0.25 : attribute.value().getDefaultValue();
    }
    public double getAttributeValue(Holder<Attribute> attribute) { return getAttribute(attribute).getValue(); }

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }
    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }
    public void swing(InteractionHand hand, boolean updateSelf) { swinging = true; swingingArm = hand; }
    // Using an item (eating) counts down, then finishes the use.
    public boolean isUsingItem() { return !useItem.isEmpty(); }
    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) return;
        useItem = stack;
        usedHand = hand;
        useItemRemaining = stack.getItem().getUseDuration(stack, this);
    }
    public void stopUsingItem() { useItem = ItemStack.EMPTY; useItemRemaining = 0; }
    protected void updatingUsingItem() {
        if (!isUsingItem()) return;
        // The held stack must be the same object here, while Minecraft only asks for the same item
        // and then takes the held stack.
        if (getItemInHand(usedHand) != useItem) { stopUsingItem(); return; }
        useItem.getItem().onUseTick(level(), this, useItem, useItemRemaining);
        if (--useItemRemaining <= 0 && !level().isClientSide) {
            ItemStack result = useItem.getItem().finishUsingItem(useItem, level(), this);
            if (result != useItem) setItemInHand(usedHand, result);
            stopUsingItem();
        }
    }
    public ItemStack eat(Level level, ItemStack stack, FoodProperties food) {
        if (!level.isClientSide) {
            for (FoodProperties.PossibleEffect e : food.effects()) if (random.nextFloat() < e.probability()) addEffect(e.effect());
        }
        stack.consume(1, this);
        return stack;
    }
    public boolean hasInfiniteMaterials() { return false; }
    /**
     * Always false in this stub; Minecraft reports whether a sleeping position is set.
     */
    public boolean isSleeping() { return false; }

    @Override public float getYHeadRot() { return yHeadRot; }
    public void setYHeadRot(float rot) { yHeadRot = rot; }
    public void setYBodyRot(float rot) { yBodyRot = rot; }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", health);
        tag.putShort("HurtTime", (short) hurtTime);
        tag.putShort("DeathTime", (short) deathTime);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("Health")) health = tag.getFloat("Health");
        hurtTime = tag.getShort("HurtTime");
        deathTime = tag.getShort("DeathTime");
    }
}
