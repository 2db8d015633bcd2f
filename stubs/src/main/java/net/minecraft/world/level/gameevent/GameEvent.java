// Stand-in for the host (Minecraft): a world event vibrations listen for (recorded, no listeners here).
package net.minecraft.world.level.gameevent;

import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

public record GameEvent(int notificationRadius) {
    public static final Holder<GameEvent> BLOCK_PLACE = Holder.direct(new GameEvent(16));
    public static final Holder<GameEvent> BLOCK_DESTROY = Holder.direct(new GameEvent(16));

    public record Context(@Nullable Entity sourceEntity, @Nullable BlockState affectedState) {
        public static Context of(@Nullable Entity entity, @Nullable BlockState state) { return new Context(entity, state); }
    }
}
