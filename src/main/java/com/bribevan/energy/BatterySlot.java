package com.bribevan.energy;

import javax.annotation.Nullable;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

/**
 * Uniform access to Neo's {@link IEnergyStorage} for battery slots and energy transfers. Every
 * call re-resolves the item capability, so nothing is cached.
 */
public final class BatterySlot {

    private BatterySlot() {
    }

    /** The stack's energy capability, or {@code null} for an empty slot or non-energy item. */
    @Nullable
    public static IEnergyStorage itemStorage(ItemStack stack) {
        // An empty stack returns null without looking up the capability.
        return stack.isEmpty() ? null : stack.getCapability(Capabilities.EnergyStorage.ITEM);
    }

    public static boolean isEnergyItem(ItemStack stack) {
        return itemStorage(stack) != null;
    }

    /**
     * Extracts up to {@code rate} IF from the item's battery into the machine's battery,
     * simulating the extraction first and limiting it to the machine's free space.
     * Returns the amount actually moved.
     */
    public static int dischargeItem(ItemStack stack, ModEnergyStorage target, int rate) {
        IEnergyStorage item = itemStorage(stack);
        if (item == null || !item.canExtract()) {
            return 0;
        }
        // The request is capped by both the rate and the machine's free space; for example, rate
        // 100 with 40 free gives 40.
        int wanted = EnergyMath.transferAmount(rate, target.getSpace());
        // The simulated call finds what the item can actually give before anything is removed.
        int offered = item.extractEnergy(wanted, true);
        if (offered <= 0) {
            return 0;
        }
        int extracted = item.extractEnergy(offered, false);
        // Returns what the machine's storage reports as added.
        return target.addEnergy(extracted, false);
    }

    /**
     * Pushes up to {@code rate} IF from the machine's battery into the item's battery,
     * simulating the item side first and returning any energy the item refuses.
     * Returns the amount actually moved.
     */
    public static int chargeItem(ItemStack stack, ModEnergyStorage source, int rate) {
        IEnergyStorage item = itemStorage(stack);
        if (item == null || !item.canReceive()) {
            return 0;
        }
        // Integer.MAX_VALUE as the space argument means only the stored amount and the rate limit
        // the offer; for example, 500 stored at rate 200 offers 200.
        int offered = EnergyMath.transferAmount(source.getEnergyStored(), Integer.MAX_VALUE, rate);
        int accepted = item.receiveEnergy(offered, true);
        if (accepted <= 0) {
            return 0;
        }
        // Energy is removed from the machine before the real charge. Anything the item then
        // refuses is put back, so no energy is lost.
        int removed = source.consumeEnergy(accepted, false);
        int received = item.receiveEnergy(removed, false);
        if (received < removed) {
            source.addEnergy(removed - received, false);
        }
        return received;
    }

    /** Generic {@link IEnergyStorage}-to-{@link IEnergyStorage} transfer helper. */
    public static int transfer(IEnergyStorage from, IEnergyStorage to, int rate) {
        // A non-positive rate, or a storage that cannot extract or receive, moves nothing.
        if (rate <= 0 || !from.canExtract() || !to.canReceive()) {
            return 0;
        }
        int offered = from.extractEnergy(rate, true);
        int accepted = to.receiveEnergy(offered, true);
        if (accepted <= 0) {
            return 0;
        }
        // Only the amount the receiver accepted in simulation is actually extracted.
        int extracted = from.extractEnergy(accepted, false);
        return to.receiveEnergy(extracted, false);
    }
}
