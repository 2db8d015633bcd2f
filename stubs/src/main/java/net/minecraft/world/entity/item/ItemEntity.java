// Stand-in for the host (Minecraft): an item stack lying in the world.
package net.minecraft.world.entity.item;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.EMPTY;
    private int pickupDelay;
    private int age;
    @Nullable private UUID thrower;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) { super(type, level); }
    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(level, x, y, z, stack, level.random.nextDouble() * 0.2 - 0.1, 0.2, level.random.nextDouble() * 0.2 - 0.1);
    }
    public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double dx, double dy, double dz) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setDeltaMovement(dx, dy, dz);
        setItem(stack);
    }

    public ItemStack getItem() { return item; }
    public void setItem(ItemStack stack) { item = stack; }
    public void setPickUpDelay(int ticks) { pickupDelay = ticks; }
    public void setDefaultPickUpDelay() { pickupDelay = 10; }
    public void setThrower(Entity thrower) { this.thrower = thrower.getUUID(); }

    @Override
    public void tick() {
        super.tick();
        if (item.isEmpty()) { discard(); return; }
        if (pickupDelay > 0 && pickupDelay != 32767) pickupDelay--;
        // No motion, gravity, merging or player pickup happens here; Minecraft also never ages an
        // item whose age is -32768, so it never despawns.
        if (!level().isClientSide && ++age >= 6000) discard();
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    /**
     * The stack itself is not saved or read, unlike Minecraft, so a reloaded entity holds an empty
     * stack and is discarded on its next tick.
     */
    @Override protected void readAdditionalSaveData(CompoundTag tag) { age = tag.getShort("Age"); pickupDelay = tag.getShort("PickupDelay"); }
    @Override protected void addAdditionalSaveData(CompoundTag tag) { tag.putShort("Age", (short) age); tag.putShort("PickupDelay", (short) pickupDelay); }
}
