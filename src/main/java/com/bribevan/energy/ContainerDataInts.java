package com.bribevan.energy;

import net.minecraft.world.inventory.ContainerData;

/**
 * {@link ContainerData} schema helpers. Container data slots only carry 16-bit values, so an
 * {@code int} datum is split into a low/high pair of 16-bit slots.
 */
public final class ContainerDataInts {

    /** Slots occupied by one int datum. */
    public static final int SLOTS = 2;

    private ContainerDataInts() {
    }

    /** Low 16-bit half, as stored in the even slot (unsigned 0..65535). */
    public static int low(int value) {
        // For example, 70000 (0x11170) gives a low half of 4464 and a high half of 1.
        return value & 0xFFFF;
    }

    /** High 16-bit half, as stored in the odd slot (unsigned 0..65535). */
    public static int high(int value) {
        // The unsigned shift stops negative values from sign-extending, so combine() restores them
        // exactly.
        return (value >>> 16) & 0xFFFF;
    }

    public static int combine(int low, int high) {
        // Masking drops any bits above 16 in either input before the halves are joined.
        return (low & 0xFFFF) | ((high & 0xFFFF) << 16);
    }

    /** Reads an int datum whose low half is at {@code slot} and high half at {@code slot + 1}. */
    public static int get(ContainerData data, int slot) {
        return combine(data.get(slot), data.get(slot + 1));
    }

    /** Selects the low (offset 0) or high (any other offset) 16-bit half of {@code dataSummary}. */
    public static int part(int dataSummary, int slotOffset) {
        return slotOffset == 0 ? low(dataSummary) : high(dataSummary);
    }
}
