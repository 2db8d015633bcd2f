/*
 * Adds a gray energy line to the tooltip of certain items: generators, machines, per-operation
 * devices, developers, wireless nodes, the interferer and the category reactor. onTooltip asks
 * lineFor for the item's line. lineFor compares the item against each registered item in turn and
 * builds a translatable component through the produces, consumes, perStim and node helpers.
 * Numeric arguments go through number or EnergyFormat so whole and fractional values read cleanly.
 * A null from lineFor means the tooltip is left unchanged.
 */
package com.bribevan.client;

import com.bribevan.ability.develop.DeveloperType;
import com.bribevan.antenna.ImagAntennaRegistry;
import com.bribevan.breeder.AutoBreederBlockEntity;
import com.bribevan.breeder.AutoBreederRegistry;
import com.bribevan.energy.EnergyFormat;
import com.bribevan.foodcloner.FoodClonerRegistry;
import com.bribevan.foundry.SmeltingFoundryRegistry;
import com.bribevan.imagtube.ImagTubeRegistry;
import com.bribevan.interferer.InterfererRegistry;
import com.bribevan.metalformer.MetalFormerRegistry;
import com.bribevan.reactor.CategoryReactorRegistry;
import com.bribevan.registry.ModItems;
import com.bribevan.repairer.ItemRepairerRegistry;
import com.bribevan.restpod.RestPodRegistry;
import com.bribevan.wireless.NodeType;
import com.bribevan.wireless.WirelessRegistry;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/**
 * Tooltip line describing energy production or use for every RR energy
 * generator, machine and network item.
 */
@EventBusSubscriber(modid = "bribevan", value = Dist.CLIENT)
public final class EnergyTooltips {
    private EnergyTooltips() { }

    @SubscribeEvent
    public static void onTooltip(ItemTooltipEvent event) {
        Component line = lineFor(event.getItemStack().getItem());
        // The cat engine hint is nested inside this check, so it appears only when lineFor
        // recognises the item; for the cat engine that is its "produces 500" line.
        if (line != null) {
            // The gray style is applied to a copy of the returned component rather than to the
            // component itself.
            event.getToolTip().add(line.copy().withStyle(ChatFormatting.GRAY));
            // The cat engine is an on/off block — say how to toggle it.
            if (event.getItemStack().getItem() == ModItems.CAT_ENGINE.get()) {
                event.getToolTip().add(Component.translatable(
                        "tooltip.bribevan.energy.cat_engine_toggle")
                        .withStyle(ChatFormatting.GRAY));
            }
        }
    }

    /** The energy line for an item, or null if it doesn't touch the energy network. */
    static Component lineFor(Item item) {
        // --- Generators ⇒ "Produces N/t".
        if (item == ModItems.SOLAR_GEN.get()) return produces(3.0);
        if (item == ModItems.PHASE_GEN.get()) return produces(50.0);
        // The wind generator shows a range instead of one rate: number(7.5) yields "7.5" and
        // number(15.0) yields the whole-number form of 15.
        if (item == ModItems.WINDGEN_MAIN.get()) {
            return Component.translatable("tooltip.bribevan.energy.produces_range",
                    number(7.5),
                    number(15.0));
        }
        if (item == ModItems.CAT_ENGINE.get()) return produces(500.0);

        // --- Machines ⇒ "Consumes N/t".
        if (item == ModItems.IMAG_FUSOR.get()) return consumes(12.0);
        if (item == ModItems.IMAG_SQUEEZER.get()) return consumes(5.0);
        // The rate is not whole, so number renders it to one decimal, "13.3", instead of passing
        // it to EnergyFormat.
        if (item == MetalFormerRegistry.METAL_FORMER_ITEM.get()) return consumes(13.333333333333334);
        if (item == SmeltingFoundryRegistry.ITEM.get()) return consumes(20.0);
        if (item == ItemRepairerRegistry.ITEM.get()) return consumes(10.0);
        if (item == RestPodRegistry.ITEM.get()) return consumes(15.0);
        if (item == FoodClonerRegistry.ITEM.get()) return consumes(20.0);

        // --- Per-operation costs.
        if (item == ImagTubeRegistry.ITEM.get()) return Component.translatable("tooltip.bribevan.energy.per_recipe");
        if (item == ImagAntennaRegistry.ITEM.get()) {
            // The argument is the raw int 10 and is not run through number or EnergyFormat.
            return Component.translatable("tooltip.bribevan.energy.per_liquid",
                    10);
        }
        if (item == AutoBreederRegistry.ITEM.get()) {
            // The two arguments are energyPerBreeding called with 2 and with 7, each formatted by
            // EnergyFormat.
            return Component.translatable("tooltip.bribevan.energy.per_breeding",
                    EnergyFormat.number(AutoBreederBlockEntity.energyPerBreeding(2)),
                    EnergyFormat.number(AutoBreederBlockEntity.energyPerBreeding(7)));
        }

        // --- Developers: cost per stimulation.
        if (item == ModItems.DEVELOPER_NORMAL.get()) return perStim(DeveloperType.NORMAL);
        if (item == ModItems.DEVELOPER_ADVANCED.get()) return perStim(DeveloperType.ADVANCED);

        // --- Wireless: node capacity and range.
        if (item == WirelessRegistry.NODE_BASIC_ITEM.get()) return node(NodeType.BASIC);
        if (item == WirelessRegistry.NODE_STANDARD_ITEM.get()) return node(NodeType.STANDARD);
        if (item == WirelessRegistry.NODE_ADVANCED_ITEM.get()) return node(NodeType.ADVANCED);
        if (item == InterfererRegistry.ITEM.get()) {
            return Component.translatable("tooltip.bribevan.energy.interferer");
        }

        // --- Category reactor: a large one-time infusion.
        if (item == CategoryReactorRegistry.ITEM.get()) {
            // The 500000 figure is passed as a long straight to EnergyFormat.
            return Component.translatable("tooltip.bribevan.energy.needs",
                    EnergyFormat.number(500000L));
        }
        // Any item not matched above, including items of other mods, gets no energy line.
        return null;
    }

    private static Component produces(double perTick) {
        return Component.translatable("tooltip.bribevan.energy.produces", number(perTick));
    }

    private static Component consumes(double perTick) {
        return Component.translatable("tooltip.bribevan.energy.consumes", number(perTick));
    }

    private static Component perStim(DeveloperType type) {
        return Component.translatable("tooltip.bribevan.energy.per_stim",
                EnergyFormat.number(type.energyPerStim()));
    }

    private static Component node(NodeType type) {
        // Capacity goes straight to EnergyFormat, while range goes through number, so a fractional
        // range keeps one decimal.
        return Component.translatable("tooltip.bribevan.energy.node",
                EnergyFormat.number(type.capacity), number(type.range));
    }

    /** A rate/range value as a tidy number: whole values via {@link EnergyFormat}, others to one decimal. */
    static String number(double value) {
        // A value is whole exactly when it equals its rounded form. For example, 15.0 equals
        // rint(15.0), so it is cast to 15 and formatted by EnergyFormat. 7.5 rounds to 8.0, which
        // differs, so it takes the decimal branch.
        if (value == Math.rint(value)) {
            return EnergyFormat.number((long) value);
        }
        // Locale.ROOT keeps the decimal separator a period whatever the user's locale. 13.333…
        // becomes "13.3" and 7.5 stays "7.5".
        return String.format(java.util.Locale.ROOT, "%.1f", value);
    }
}
