// Stand-in for the host (Minecraft): an entity with an owner.
package net.minecraft.world.entity;

import java.util.UUID;

import javax.annotation.Nullable;

public interface OwnableEntity {
    @Nullable UUID getOwnerUUID();
}
