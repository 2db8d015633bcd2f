// Stand-in for the host (Minecraft): an animal a player can tame.
package net.minecraft.world.entity;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public abstract class TamableAnimal extends Animal implements OwnableEntity {
    @Nullable private UUID ownerUUID;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) { super(type, level); }

    @Override @Nullable public UUID getOwnerUUID() { return ownerUUID; }
    public void setOwnerUUID(@Nullable UUID uuid) { ownerUUID = uuid; }
    /**
     * Empty in this stub, so nothing is marked tamed; Minecraft sets the tamed flag here.
     */
    public void setTame(boolean tame, boolean applySideEffects) { }
    public void tame(net.minecraft.world.entity.player.Player player) { setTame(true, true); ownerUUID = player.getUUID(); }
    public boolean isOwnedBy(LivingEntity entity) { return entity.getUUID().equals(ownerUUID); }
}
