package com.bribevan.imagcontainer;

import com.bribevan.block.ImagFusorBlockEntity;
import com.bribevan.registry.ModDataComponents;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.SimpleFluidContent;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

// Shared tank block entity for the containers: what goes in a tank block, how to save it, and how its
// fill level reaches clients. Filters anything but phase liquid.
public abstract class PhaseTankBlockEntity extends BlockEntity {

    private final int capacity;
    private final int levelSteps;
    private final FluidTank tank;

    //Last level sent to clients, so an update only goes out when the fill hits another step.
    private int syncedLevel = -1;
    private int clientLevel;

    protected PhaseTankBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, int capacity, int levelSteps) {
        super(type, pos, state);
        this.capacity = capacity;
        this.levelSteps = levelSteps;
        // The filter rejects any fluid that isn't phase liquid, so fills of other fluids insert
        // nothing.
        this.tank = new FluidTank(capacity, ImagFusorBlockEntity::isPhaseLiquid) {
            @Override
            protected void onContentsChanged() {
                PhaseTankBlockEntity.this.setChanged();
                PhaseTankBlockEntity.this.syncIfChanged();
            }
        };
    }

    //Exposed for the fluid capability.
    public FluidTank getTank() {
        return tank;
    }

    public int capacity() {
        return capacity;
    }

    public int levelSteps() {
        return levelSteps;
    }

    //Fill intensity as a step: any stored amount lights at least one step, empty is level 0.
    //Static so it can be computed without a block entity.
    public static int levelOf(int amount, int capacity, int steps) {
        if (amount <= 0) {
            return 0;
        }
        // The product is computed in double so amount * steps can't overflow int. Example with
        // 50,000 and 96 steps: 1 mB gives 0.0019, rounded to 0 and raised to 1, while 50,000 gives
        // 96.
        return Math.max(1, Math.min(steps, Math.round((float) ((double) amount * steps / capacity))));
    }

    //Current fill as a step (0 = empty, levelSteps = full).
    public int currentLevel() {
        return levelOf(tank.getFluidAmount(), capacity, levelSteps);
    }

    //Level as learned from the sync packet.
    public int getClientLevel() {
        return clientLevel;
    }

    private void syncIfChanged() {
        int now = currentLevel();
        // syncedLevel starts at -1, so the first change always sends an update. level is null
        // before the block entity joins a world.
        if (now != syncedLevel && level != null && !level.isClientSide) {
            syncedLevel = now;
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // The "Tank" key must match loadAdditional and removeComponentsFromTag.
        tag.put("Tank", tank.writeToNBT(registries, new CompoundTag()));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        tank.readFromNBT(registries, tag.getCompound("Tank"));
    }

    //These carry the tank on the item: the contents are saved into the ItemStack's components and
    //restored on placement, so a broken tank keeps its liquid.

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder components) {
        super.collectImplicitComponents(components);
        // An empty tank writes no component, so its dropped item matches a fresh one.
        if (!tank.isEmpty()) {
            components.set(ModDataComponents.STORED_FLUID.get(), SimpleFluidContent.copyOf(tank.getFluid()));
        }
    }

    @Override
    protected void applyImplicitComponents(DataComponentInput input) {
        super.applyImplicitComponents(input);
        // Any fluid other than phase liquid becomes empty. Overfull content is clamped, for
        // example 600,000 placed into the large tank keeps 500,000.
        FluidStack stored = input.getOrDefault(ModDataComponents.STORED_FLUID.get(), SimpleFluidContent.EMPTY).copy();
        tank.setFluid(ImagFusorBlockEntity.isPhaseLiquid(stored)
                ? stored.copyWithAmount(Math.min(capacity, stored.getAmount())) : FluidStack.EMPTY);
    }

    @Override
    public void removeComponentsFromTag(CompoundTag tag) {
        super.removeComponentsFromTag(tag);
        // The contents already travel as STORED_FLUID, so the raw "Tank" entry is removed to avoid
        // carrying them twice.
        tag.remove("Tank");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients receive only the step, never the fluid itself, so getTank() on the client stays
        // at its default.
        CompoundTag tag = new CompoundTag();
        tag.putInt("Level", currentLevel());
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        clientLevel = tag.getInt("Level");
    }

    @Override
    public net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener>
            getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void onDataPacket(net.minecraft.network.Connection net,
                             ClientboundBlockEntityDataPacket pkt,
                             HolderLookup.Provider registries) {
        clientLevel = pkt.getTag().getInt("Level");
    }
}
