// Stand-in for the host (Minecraft): a lightning bolt; here it only marks where it struck.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.level.Level;

public class LightningBolt extends Entity {
    private boolean visualOnly;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) { super(type, level); }

    public void setVisualOnly(boolean visualOnly) { this.visualOnly = visualOnly; }

    @Override
    public void tick() {
        super.tick();
        // Unlike Minecraft, no fire or damage comes before discard, so visualOnly changes nothing.
        if (tickCount > 2) discard();
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    @Override protected void readAdditionalSaveData(CompoundTag tag) {}
    @Override protected void addAdditionalSaveData(CompoundTag tag) {}
}
