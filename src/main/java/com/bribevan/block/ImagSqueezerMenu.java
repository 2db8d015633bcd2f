/*
 * Menu for the squeezer on both logical sides: the server builds it around the block entity's item
 * handler and ContainerData, the client around a local handler and a SimpleContainerData that
 * vanilla sync fills. Both public constructors feed one private constructor that adds the four
 * machine slots, then 27 main inventory slots and 9 hotbar slots, then the data slots, giving menu
 * indices 0–3 machine, 4–30 inventory and 31–39 hotbar. The getters read synced data for the
 * screen, and quickMoveStack routes shift-clicks using these index ranges.
 */
package com.bribevan.block;

import com.bribevan.energy.BatterySlot;
import com.bribevan.energy.ContainerDataInts;
import com.bribevan.registry.ModBlocks;
import com.bribevan.registry.ModItems;
import com.bribevan.registry.ModMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

/**
 * Server-authoritative menu: 4 machine slots followed by the player inventory
 * (positions from {@link TechUiLayout}), plus a ContainerData carrying
 * progress, tank amount and 32-bit energy for the client.
 */
public class ImagSqueezerMenu extends AbstractContainerMenu
{
    public static final int ROW_Y = 50;
    public static final int PEAR_X = 18;
    public static final int UNIT_IN_X = 90;
    public static final int UNIT_OUT_X = 126;
    public static final int BATTERY_X = 18;
    public static final int BATTERY_Y = 80;

    private static final int MACHINE_SLOTS = 4;
    private static final int INV_START = MACHINE_SLOTS;
    /**
     * INV_END is exclusive: 4 machine slots plus 36 player slots gives 40, and INV_END - 9 = 31 is
     * the first hotbar index.
     */
    private static final int INV_END = 40;

    private final ContainerLevelAccess access;
    private final ContainerData data;

    /**
     * Shared by both constructors: [PEAR], [UNIT_IN], [UNIT_OUT], [BATTERY].
     */
    public static int[][] slotPositions()
    {
        // Row order must follow the machine slot indices, because the constructor reads pos[i] for
        // slot i.
        return new int[][]
        {
            {PEAR_X, ROW_Y},
            {UNIT_IN_X, ROW_Y},
            {UNIT_OUT_X, ROW_Y},
            {BATTERY_X, BATTERY_Y}
        };
    }

    /**
     * Client ctor — slot contents arrive via vanilla sync.
     */
    public ImagSqueezerMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf buf)
    {
        // The buffer must begin with the block position for readAccess, and the data gets
        // DATA_COUNT entries so its indices match the server's ContainerData.
        this(containerId, inventory,
            clientItems(), new SimpleContainerData(ImagSqueezerBlockEntity.DATA_COUNT),
            readAccess(inventory, buf));
    }

    /**
     * Server ctor.
     */
    public ImagSqueezerMenu(int containerId, Inventory inventory, ImagSqueezerBlockEntity be)
    {
        this(containerId, inventory, be.getItems(), be.getData(),
            ContainerLevelAccess.create(be.getLevel(), be.getBlockPos()));
    }

    private ImagSqueezerMenu(int containerId, Inventory inventory, IItemHandler items,
                             ContainerData data, ContainerLevelAccess access)
    {
        super(ModMenus.IMAG_SQUEEZER.get(), containerId);
        this.access = access;
        this.data = data;

        int[][] pos = slotPositions();
        addSlot(new SlotItemHandler(items, ImagSqueezerBlockEntity.SLOT_PEAR, pos[0][0], pos[0][1]));
        addSlot(new SlotItemHandler(items, ImagSqueezerBlockEntity.SLOT_UNIT_IN, pos[1][0], pos[1][1]));
        addSlot(new SlotItemHandler(items, ImagSqueezerBlockEntity.SLOT_UNIT_OUT, pos[2][0], pos[2][1]));
        addSlot(new SlotItemHandler(items, ImagSqueezerBlockEntity.SLOT_BATTERY, pos[3][0], pos[3][1]));

        for (int row = 0; row < 3; row++)
        {
            for (int col = 0; col < 9; col++)
            {
                // Player inventory indices 9 to 35 fill the three main rows (9 + row * 9 + col,
                // e.g. row 2, col 8 is 35).
                addSlot(new Slot(inventory, 9 + row * 9 + col,
                    TechUiLayout.playerSlotX(col), TechUiLayout.playerSlotY(row)));
            }
        }
        for (int col = 0; col < 9; col++)
        {
            // The hotbar uses inventory indices 0 to 8 and the fourth layout row.
            addSlot(new Slot(inventory, col, TechUiLayout.playerSlotX(col), TechUiLayout.playerSlotY(3)));
        }

        // Registering the data is what makes its values sync from server to client.
        addDataSlots(data);
    }

    private static ItemStackHandler clientItems()
    {
        return new ItemStackHandler(ImagSqueezerBlockEntity.SLOT_COUNT)
        {
            @Override
            public boolean isItemValid(int slot, ItemStack stack)
            {
                // Uses the server's gate so client-side slot placement agrees with what the server
                // accepts.
                return ImagSqueezerBlockEntity.isValidForSlot(slot, stack);
            }
        };
    }

    private static ContainerLevelAccess readAccess(Inventory inventory, RegistryFriendlyByteBuf buf)
    {
        BlockPos pos = buf.readBlockPos();
        // Binds to the client player's level at the received position.
        return ContainerLevelAccess.create(inventory.player.level(), pos);
    }

    public int getProgress()
    {
        return data.get(ImagSqueezerBlockEntity.DATA_PROGRESS);
    }

    public int getTankAmount()
    {
        return data.get(ImagSqueezerBlockEntity.DATA_TANK);
    }

    public int getEnergy()
    {
        // Rebuilds the energy value from the two entries starting at DATA_ENERGY.
        return ContainerDataInts.get(data, ImagSqueezerBlockEntity.DATA_ENERGY);
    }

    @Override
    public boolean stillValid(Player player)
    {
        // Fails once the block at the stored position is no longer the squeezer or the player is
        // out of reach.
        return AbstractContainerMenu.stillValid(access, player, ModBlocks.IMAG_SQUEEZER.get());
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index)
    {
        Slot slot = slots.get(index);
        if (!slot.hasItem())
        {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();

        // Machine slots empty into the player inventory, with the reverse flag filling from the
        // hotbar end.
        if (index < MACHINE_SLOTS)
        {
            // Reverse fill so the hotbar is tried first when taking things out
            if (!moveItemStackTo(stack, INV_START, INV_END, true))
            {
                return ItemStack.EMPTY;
            }
            slot.onQuickCraft(stack, original);
        }
        else
        {
            // Route into the machine by item kind; everything else rotates
            // between the inventory tiers.
            if (stack.is(ModItems.IMAG_PEAR.get()))
            {
                // A pear that finds no room in the pear slot is not sent elsewhere in the
                // inventory; the shift-click moves nothing.
                if (!moveItemStackTo(stack, ImagSqueezerBlockEntity.SLOT_PEAR, ImagSqueezerBlockEntity.SLOT_PEAR + 1, false))
                {
                    return ItemStack.EMPTY;
                }
            }
            else if (ImagSqueezerBlockEntity.isEmptyContainer(stack))
            {
                if (!moveItemStackTo(stack, ImagSqueezerBlockEntity.SLOT_UNIT_IN, ImagSqueezerBlockEntity.SLOT_UNIT_IN + 1, false))
                {
                    return ItemStack.EMPTY;
                }
            }
            else if (BatterySlot.isEnergyItem(stack))
            {
                if (!moveItemStackTo(stack, ImagSqueezerBlockEntity.SLOT_BATTERY, ImagSqueezerBlockEntity.SLOT_BATTERY + 1, false))
                {
                    return ItemStack.EMPTY;
                }
            }
            else if (index < INV_END - 9)
            {
                if (!moveItemStackTo(stack, INV_END - 9, INV_END, false))
                {
                    return ItemStack.EMPTY;
                }
            }
            else if (!moveItemStackTo(stack, INV_START, INV_END - 9, false))
            {
                return ItemStack.EMPTY;
            }
        }

        // A fully moved stack empties the slot; otherwise the slot is marked changed for the
        // reduced count.
        if (stack.isEmpty())
        {
            slot.setByPlayer(ItemStack.EMPTY);
        }
        else
        {
            slot.setChanged();
        }
        // If no item moved, EMPTY is returned so the caller stops repeating the quick move.
        if (stack.getCount() == original.getCount())
        {
            return ItemStack.EMPTY;
        }
        slot.onTake(player, stack);
        return original;
    }
}
