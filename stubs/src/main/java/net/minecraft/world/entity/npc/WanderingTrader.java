// Stand-in for the host (Minecraft): a wandering trader.
package net.minecraft.world.entity.npc;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class WanderingTrader extends AgeableMob {
    public WanderingTrader(EntityType<? extends WanderingTrader> type, Level level) { super(type, level); }
}
