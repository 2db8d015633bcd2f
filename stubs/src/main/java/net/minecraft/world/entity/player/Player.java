// Stand-in for the host (Minecraft): a player with profile, inventory, abilities, open menu and messages.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    protected PlayerEnderChestContainer enderChestInventory = new PlayerEnderChestContainer();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    private int foodLevel = 20;
    private float saturation = 5.0F;
    @Nullable private Pose forcedPose;
    // Messages shown to this player (chat and action bar), in order, so a run can print them.
    public final List<Component> receivedMessages = new ArrayList<>();

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.uuid = gameProfile.getId();
        this.gameProfile = gameProfile;
        this.inventoryMenu = new InventoryMenu(inventory, !level.isClientSide, this);
        this.containerMenu = inventoryMenu;
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, 0.0F);
    }

    public abstract boolean isSpectator();
    public abstract boolean isCreative();

    @Override
    protected double getDefaultAttributeBase(net.minecraft.core.Holder<Attribute> attribute) {
        return attribute == Attributes.MOVEMENT_SPEED ? 0.1 : super.getDefaultAttributeBase(attribute);
    }

    @Override
    public void tick() {
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(this));
        super.tick();
        if (!isDeadOrDying()) setPose(forcedPose != null ? forcedPose : isShiftKeyDown() && !abilities.flying ? Pose.CROUCHING : Pose.STANDING);
        if (!level().isClientSide && containerMenu != inventoryMenu && !containerMenu.stillValid(this)) closeContainer();
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(this));
    }

    public GameProfile getGameProfile() { return gameProfile; }
    @Override public Component getName() { return Component.literal(gameProfile.getName()); }
    public String getScoreboardName() { return gameProfile.getName(); }
    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }
    public PlayerEnderChestContainer getEnderChestInventory() { return enderChestInventory; }
    @Override public boolean hasInfiniteMaterials() { return abilities.instabuild; }

    public boolean mayBuild() { return abilities.mayBuild; }
    /**
     * Face and stack are ignored; Minecraft also lets an adventure-mode player use an item whose
     * can-place-on data matches the block.
     */
    public boolean mayUseItemAt(BlockPos pos, Direction face, ItemStack stack) { return abilities.mayBuild; }
    public boolean mayInteract(Level level, BlockPos pos) { return true; }
    public boolean blockActionRestricted(Level level, BlockPos pos, GameType mode) {
        // Minecraft still lets a player who may not build act with a main-hand item whose
        // can-break data matches the block.
        return mode.isBlockPlacingRestricted() && (mode == GameType.SPECTATOR || !mayBuild());
    }
    // A melee hit: the target may take it as an interaction instead; otherwise a bare hand's damage.
    public void attack(net.minecraft.world.entity.Entity target) {
        // Always 1.0 here; Minecraft takes damage from the attack damage attribute, scaled by
        // attack cooldown, with critical hits, knockback and sweeping.
        if (!target.skipAttackInteraction(this)) target.hurt(damageSources().playerAttack(this), 1.0F);
    }

    public boolean canHarmPlayer(Player other) {
        if (!(level() instanceof net.minecraft.server.level.ServerLevel sl)) return true;
        net.minecraft.world.scores.PlayerTeam team = sl.getScoreboard().getPlayersTeam(getScoreboardName());
        return team == null || team != sl.getScoreboard().getPlayersTeam(other.getScoreboardName()) || team.isAllowFriendlyFire();
    }
    public boolean hasPermissions(int level) { return false; }
    public double blockInteractionRange() { return getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE); }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // Minecraft exempts every damage type in the bypasses-invulnerability tag, not only
        // falling out of the world, and adds game-rule checks for drowning, fall, fire and
        // freezing damage.
        return super.isInvulnerableTo(source) || abilities.invulnerable && !source.is(net.minecraft.world.damagesource.DamageTypes.FELL_OUT_OF_WORLD);
    }
    @Override public boolean isPushable() { return !isSpectator(); }
    @Override public boolean isPickable() { return !isSpectator(); }

    @Nullable public Pose getForcedPose() { return forcedPose; }
    public void setForcedPose(@Nullable Pose pose) {
        forcedPose = pose;
        setPose(pose != null ? pose : Pose.STANDING);
    }
    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return switch (pose) {
            case SLEEPING, DYING -> EntityDimensions.fixed(0.2F, 0.2F).withEyeHeight(0.2F);
            case CROUCHING -> EntityDimensions.scalable(0.6F, 1.5F).withEyeHeight(1.27F);
            default -> super.getDimensions(pose);
        };
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            case BODY -> ItemStack.EMPTY;
            default -> inventory.armor.get(slot.getIndex());
        };
    }
    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.setItem(inventory.selected, stack);
            case OFFHAND -> inventory.offhand.set(0, stack);
            case BODY -> {}
            default -> inventory.armor.set(slot.getIndex(), stack);
        }
    }

    @Nullable
    public ItemEntity drop(ItemStack stack, boolean includeThrower) { return drop(stack, false, includeThrower); }
    @Nullable
    public ItemEntity drop(ItemStack stack, boolean throwRandomly, boolean retainOwnership) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        if (retainOwnership) item.setThrower(this);
        // throwRandomly is ignored; Minecraft throws such a stack in a random direction and gives
        // a look-direction throw a small random spread.
        item.setDeltaMovement(getLookAngle().scale(0.3));
        if (!level().isClientSide) level().addFreshEntity(item);
        return item;
    }

    public OptionalInt openMenu(@Nullable MenuProvider provider) { return OptionalInt.empty(); }
    public OptionalInt openMenu(@Nullable MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData) { return openMenu(provider); }
    public OptionalInt openMenu(@Nullable MenuProvider provider, BlockPos pos) { return openMenu(provider, buf -> buf.writeBlockPos(pos)); }
    public void closeContainer() { doCloseContainer(); }
    protected void doCloseContainer() {
        if (containerMenu != inventoryMenu) containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    public void displayClientMessage(Component message, boolean actionBar) { receivedMessages.add(message); }
    public void sendSystemMessage(Component message) { receivedMessages.add(message); }
    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {}

    public boolean canEat(boolean ignoreHunger) { return abilities.invulnerable || ignoreHunger || foodLevel < 20; }
    @Override
    public ItemStack eat(Level level, ItemStack stack, FoodProperties food) {
        foodLevel = Math.min(20, foodLevel + food.nutrition());
        saturation = Math.min(saturation + food.saturation(), foodLevel);
        return super.eat(level, stack, food);
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        setPos(getX(), getY(), getZ());
        // Minecraft skips this when the keepInventory game rule is on and first destroys
        // curse-of-vanishing items.
        if (!level().isClientSide) inventory.dropAll();
        setDeltaMovement(0.0, 0.1, 0.0);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Minecraft also saves the inventory, ender chest, experience and food here; this stub
        // saves neither items nor food.
        tag.putInt("SelectedItemSlot", inventory.selected);
        abilities.addSaveData(tag);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        inventory.selected = tag.getInt("SelectedItemSlot");
        abilities.loadSaveData(tag);
    }
}
