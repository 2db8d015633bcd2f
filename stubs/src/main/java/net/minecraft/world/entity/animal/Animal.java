// Stand-in for the host (Minecraft): a breedable animal with its love timer (no breeding AI here).
package net.minecraft.world.entity.animal;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Animal extends AgeableMob {
    private int inLove;

    protected Animal(EntityType<? extends Animal> type, Level level) { super(type, level); }

    public abstract boolean isFood(ItemStack stack);

    public boolean canFallInLove() { return inLove <= 0; }
    /**
     * The player is ignored here; Minecraft also records them as the love cause, saved under
     * LoveCause, and broadcasts the heart event.
     */
    public void setInLove(@Nullable Player player) { inLove = 600; }
    public void setInLoveTime(int ticks) { inLove = ticks; }
    public boolean isInLove() { return inLove > 0; }
    public boolean canMate(Animal other) {
        return other != this && other.getClass() == getClass() && isInLove() && other.isInLove();
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (getAge() != 0) inLove = 0;
        if (inLove > 0) inLove--;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) { super.addAdditionalSaveData(tag); tag.putInt("InLove", inLove); }
    @Override
    public void readAdditionalSaveData(CompoundTag tag) { super.readAdditionalSaveData(tag); inLove = tag.getInt("InLove"); }
}
