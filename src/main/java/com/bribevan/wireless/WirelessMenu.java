package com.bribevan.wireless;

import com.bribevan.block.TechUiLayout;
import com.bribevan.network.WirelessViewPayload;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Base of the wireless menus: the device position, the read-only {@link WirelessView} the server
 * built for this player, and the latest action result with a serial that changes on each new one.
 */
public abstract class WirelessMenu extends AbstractContainerMenu {
    private final BlockPos pos;
    private WirelessView view;
    @Nullable
    private WirelessResult lastResult;
    private int resultSerial;

    protected WirelessMenu(MenuType<?> type, int containerId, BlockPos pos, WirelessView view) {
        super(type, containerId);
        this.pos = pos;
        this.view = view;
    }

    /** The player's inventory at the shared machine layout. */
    protected void addPlayerSlots(Inventory inventory) {
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                addSlot(new Slot(inventory, 9 + row * 9 + col, TechUiLayout.playerSlotX(col), TechUiLayout.playerSlotY(row)));
        for (int col = 0; col < 9; col++)
            addSlot(new Slot(inventory, col, TechUiLayout.playerSlotX(col), TechUiLayout.playerSlotY(3)));
    }

    public BlockPos getPos() {
        return pos;
    }

    public WirelessView getView() {
        return view;
    }

    @Nullable
    public WirelessResult getLastResult() {
        return lastResult;
    }

    public int getResultSerial() {
        return resultSerial;
    }

    /** Takes a new view; a non-null result becomes the latest one. */
    public void applyView(WirelessView view, @Nullable WirelessResult result) {
        this.view = view;
        if (result != null) {
            lastResult = result;
            resultSerial++;
        }
    }

    /** The view of the device at {@link #getPos()} as {@code player} sees it now. */
    protected abstract WirelessView currentView(ServerPlayer player, WirelessData data);

    /** Server side: rebuilds the view, records the result and sends both to the client. */
    public void update(ServerPlayer player, @Nullable WirelessResult result) {
        applyView(currentView(player, WirelessData.get(player.serverLevel())), result);
        PacketDistributor.sendToPlayer(player, new WirelessViewPayload(containerId, view, result == null ? -1 : result.ordinal()));
    }

    @Override
    public boolean stillValid(Player player) {
        return player.distanceToSqr(Vec3.atCenterOf(pos)) <= WirelessActions.MAX_DISTANCE_SQ
                && !player.level().getBlockState(pos).isAir();
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }
}
