// Stand-in for the host (Minecraft): whether tooltips show advanced details.
package net.minecraft.world.item;

public interface TooltipFlag {
    TooltipFlag NORMAL = () -> false;
    TooltipFlag ADVANCED = () -> true;

    boolean isAdvanced();

    default boolean isCreative() {
        return false;
    }

    default boolean hasShiftDown() {
        return false;
    }
}
