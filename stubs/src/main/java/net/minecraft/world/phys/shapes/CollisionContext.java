// Stand-in for the host (Minecraft): who a collision shape is asked for.
package net.minecraft.world.phys.shapes;

import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;

public interface CollisionContext {
    CollisionContext EMPTY = () -> null;

    static CollisionContext empty() { return EMPTY; }
    static CollisionContext of(Entity entity) { return () -> entity; }

    @Nullable
    Entity getEntity();
}
