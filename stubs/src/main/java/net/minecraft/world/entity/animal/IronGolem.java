// Stand-in for the host (Minecraft): an iron golem (100 health).
package net.minecraft.world.entity.animal;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class IronGolem extends PathfinderMob {
    public IronGolem(EntityType<? extends IronGolem> type, Level level) { super(type, level); }

    @Override
    protected double getDefaultAttributeBase(Holder<Attribute> attribute) {
        // Only health differs here; Minecraft's golem also moves at 0.25 and resists all
        // knockback.
        return attribute == Attributes.MAX_HEALTH ? 100.0 : super.getDefaultAttributeBase(attribute);
    }
}
