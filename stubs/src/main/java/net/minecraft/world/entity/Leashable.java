// Stand-in for the host (Minecraft): an entity that can be leashed.
package net.minecraft.world.entity;

import javax.annotation.Nullable;

public interface Leashable {
    boolean isLeashed();
    @Nullable Entity getLeashHolder();
}
