// Stand-in for the host (Minecraft): a mob with an age (negative while a baby).
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

public abstract class AgeableMob extends PathfinderMob {
    protected int age;

    protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) { super(type, level); }

    public int getAge() { return age; }
    public boolean isBaby() { return age < 0; }
    public void setBaby(boolean baby) { age = baby ? -24000 : 0; }

    @Override
    public void aiStep() {
        super.aiStep();
        // Counts toward zero without Minecraft's isAlive check or its ageBoundaryReached call at
        // the boundary.
        if (!level().isClientSide && age != 0) age += age < 0 ? 1 : -1;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) { super.addAdditionalSaveData(tag); tag.putInt("Age", age); }
    @Override
    public void readAdditionalSaveData(CompoundTag tag) { super.readAdditionalSaveData(tag); age = tag.getInt("Age"); }
}
