// Stand-in for the host (NeoForge): the tooltip lines of a stack, open to additions.
package net.neoforged.neoforge.event.entity.player;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.bus.api.Event;

/**
 * Extends Event in this stub, unlike NeoForge, where it extends PlayerEvent, so it is not a
 * PlayerEvent here.
 */
public class ItemTooltipEvent extends Event {
    private final ItemStack itemStack;
    private final List<Component> toolTip;
    private final TooltipFlag flags;
    private final Item.TooltipContext context;
    @Nullable
    private final Player player;

    public ItemTooltipEvent(ItemStack itemStack, @Nullable Player player, List<Component> toolTip, TooltipFlag flags,
            Item.TooltipContext context) {
        this.itemStack = itemStack;
        this.player = player;
        this.toolTip = toolTip;
        this.flags = flags;
        this.context = context;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }

    public List<Component> getToolTip() {
        return toolTip;
    }

    public TooltipFlag getFlags() {
        return flags;
    }

    public Item.TooltipContext getContext() {
        return context;
    }

    @Nullable
    public Player getEntity() {
        return player;
    }
}
