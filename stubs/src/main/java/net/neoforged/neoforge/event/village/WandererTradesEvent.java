// Stand-in for the host (NeoForge): collects the wandering trader's generic and rare trades.
package net.neoforged.neoforge.event.village;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.npc.VillagerTrades;
import net.neoforged.bus.api.Event;

public class WandererTradesEvent extends Event {
    private final List<VillagerTrades.ItemListing> generic;
    private final List<VillagerTrades.ItemListing> rare;

    public WandererTradesEvent(List<VillagerTrades.ItemListing> generic, List<VillagerTrades.ItemListing> rare) {
        this.generic = generic;
        this.rare = rare;
    }

    public WandererTradesEvent() {
        this(new ArrayList<>(), new ArrayList<>());
    }

    public List<VillagerTrades.ItemListing> getGenericTrades() {
        return generic;
    }

    public List<VillagerTrades.ItemListing> getRareTrades() {
        return rare;
    }
}
