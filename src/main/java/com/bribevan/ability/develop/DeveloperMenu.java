package com.bribevan.ability.develop;

import com.bribevan.ability.data.AbilityData;
import com.bribevan.block.DeveloperBlockEntity;
import com.bribevan.config.RailgunConfig;
import com.bribevan.energy.ContainerDataInts;
import com.bribevan.item.DeveloperPortableItem;
import com.bribevan.registry.ModMenus;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The developer menu: the client-visible projection of one
 * {@link DevelopSession}. User action runs through here solely as {@link #start}
 * / {@link #abort} requests — the server remains the only authority over the
 * state machine.
 *
 * <p>Two backings:</p>
 * <ul>
 *   <li><b>Server</b> — created with a live {@link DevelopSession}, tracking either a
 *       block developer or the portable item held in the main hand.</li>
 *   <li><b>Client</b> — created with a {@code SimpleContainerData} that receives the
 *       synced session values.</li>
 * </ul>
 */
public class DeveloperMenu extends AbstractContainerMenu {

    /**
     * Compared squared against the distance to the block's centre, so the reach is 8 blocks (64
     * squared).
     */
    public static final double MAX_DISTANCE = 8.0;
    public static final Component TITLE = Component.translatable("container.bribevan.developer");

    /** ContainerData slot indices. */
    public static final int DATA_STATE = 0;
    public static final int DATA_STIM = 1;
    public static final int DATA_MAX_STIM = 2;
    public static final int DATA_TICK_IN_STIM = 3;
    public static final int DATA_TICKS_PER_STIM = 4;
    public static final int DATA_RESULT = 5;
    public static final int DATA_ACTION_KIND = 6; // last attempted kind ordinal + 1; 0 = none
    /**
     * Masked to 15 bits when incremented, so it stays non-negative and fits one short-sized data
     * slot.
     */
    public static final int DATA_ATTEMPT = 7;     // bumped on every start attempt and rejection
    // 8-9: energy currently stored (int split across two slots, ContainerDataInts)
    public static final int DATA_ENERGY = 8;
    public static final int DATA_ENERGY_REQUIRED = 10; // 1 if config requires energy
    /**
     * Must stay one past the highest index; both backings are sized from it.
     */
    public static final int DATA_COUNT = 11;

    private final DeveloperType type;
    @Nullable
    private final BlockPos blockPos; // null for the portable item
    private final ContainerData data;

    /** Null on the client. */
    @Nullable
    private final DevelopSession session;
    /** The developer Block (block developers only) — the menu's validity anchor. */
    @Nullable
    private final Block block;
    /** The developer Item (portable only) — validity means main hand is still this item. */
    @Nullable
    private final Item portableItem;
    /** Server player owning the menu (null on client) — pays stim energy. */
    @Nullable
    private final Player owner;
    /** Server-only action table, held while a session runs. */
    @Nullable
    private DevelopAction action;
    /** Last attempted kind ordinal + 1 (0 = none), synced to the client. */
    private int lastActionKind;
    /** Attempt counter, synced to the client. */
    private int attempt;

    /** Client-side constructor: developer type and optional block position from extra data. */
    public DeveloperMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buf) {
        // Must read in the same order open() writes: type, a has-position flag, then the position
        // only if the flag is set.
        this(id, buf.readEnum(DeveloperType.class),
                buf.readBoolean() ? buf.readBlockPos() : null,
                null, null, null, null);
    }

    private DeveloperMenu(int id, DeveloperType type, @Nullable BlockPos blockPos,
                          @Nullable DevelopSession session, @Nullable Block block,
                          @Nullable Item portableItem, @Nullable Player owner) {
        super(ModMenus.DEVELOPER.get(), id);
        this.type = type;
        this.blockPos = blockPos;
        this.session = session;
        this.block = block;
        this.portableItem = portableItem;
        this.owner = owner;
        // The server exposes a live view over the session; the client gets plain storage that the
        // slot sync fills in.
        this.data = session != null
                ? new SessionData()
                : new SimpleContainerData(DATA_COUNT);
        addDataSlots(this.data);
    }

    /**
     * Open the developer UI for {@code player}, server-side only.
     *
     * @param blockPos the block developer's position, or null for the portable item held in main hand
     * @return the server-side menu bound to the new session, or null if the target
     *         developer isn't valid right now (so the caller can report gracefully)
     */
    @Nullable
    public static DeveloperMenu open(ServerPlayer player, DeveloperType type, @Nullable BlockPos blockPos) {
        Block block = null;
        Item item = null;
        // Copied to an immutable position because the menu keeps it and the lambda below captures
        // it.
        BlockPos pos = blockPos == null ? null : blockPos.immutable();
        if (pos != null) {
            BlockState state = player.level().getBlockState(pos);
            // An air block has no developer to anchor the menu to.
            if (state.isAir()) {
                return null;
            }
            block = state.getBlock();
        } else {
            ItemStack held = player.getMainHandItem();
            if (held.isEmpty()) {
                return null;
            }
            item = held.getItem();
        }
        if (!isValid(player, pos, block, item)) {
            return null;
        }
        // Effectively final copies so the menu factory lambda can capture them.
        Block finalBlock = block;
        Item finalItem = item;
        player.openMenu(new SimpleMenuProvider(
                (id, inventory, p) -> new DeveloperMenu(id, type, pos, new DevelopSession(), finalBlock, finalItem, p),
                TITLE),
                buf -> {
                    buf.writeEnum(type);
                    buf.writeBoolean(pos != null);
                    if (pos != null) {
                        buf.writeBlockPos(pos);
                    }
                });
        // openMenu runs createMenu synchronously; the instance is our server menu.
        return player.containerMenu instanceof DeveloperMenu menu ? menu : null;
    }

    /** Whether the target developer still backs {@link #stillValid}. */
    private static boolean isValid(Player player, @Nullable BlockPos pos,
                                   @Nullable Block block, @Nullable Item item) {
        if (!player.isAlive()) {
            return false;
        }
        if (pos != null) {
            return block != null
                    && player.level().getBlockState(pos).is(block)
                    && player.distanceToSqr(Vec3.atCenterOf(pos)) <= MAX_DISTANCE * MAX_DISTANCE;
        }
        ItemStack held = player.getMainHandItem();
        // The portable developer stays valid only while the same item stays in the main hand.
        return item != null && !held.isEmpty() && held.is(item);
    }

    /** Server-side: validate and submit an action request. */
    public DevelopResult start(ServerPlayer player, DevelopAction newAction) {
        DevelopSession s = requireServer();
        if (s.isDeveloping()) {
            return DevelopResult.BUSY;
        }
        // Stored as ordinal + 1 so that 0 can mean no attempt yet.
        lastActionKind = newAction.kind().ordinal() + 1;
        // Wraps to 0 after 32767, so the client should look for a change, not for a larger value.
        attempt = (attempt + 1) & 0x7FFF;
        // A lost developer is reported ahead of whatever the action's own check would say.
        DevelopResult result = stillValid(player) ? newAction.check(player, type) : DevelopResult.INVALID_DEVELOPER;
        if (!result.isOk()) {
            action = null;
            s.reject(result);
            return result;
        }
        // Only checks that the energy for every stim is available up front;
        // each stim pays its share when it begins. Gated on config.
        int stims = newAction.stims(AbilityData.get(player));
        // A NORMAL developer running 5 stims needs 3500 stored before it starts, though nothing is
        // drained here.
        if (RailgunConfig.energyRequired() && energyStored() < type.energyForStims(stims)) {
            action = null;
            s.reject(DevelopResult.NO_ENERGY);
            return DevelopResult.NO_ENERGY;
        }
        action = newAction;
        s.begin(stims, type.ticksPerStim());
        return DevelopResult.OK;
    }

    /** Energy currently in the backing developer (server; 0 on the client). */
    private int energyStored() {
        // Only client menus have no owner.
        if (owner == null) {
            return 0;
        }
        if (blockPos == null) {
            ItemStack held = owner.getMainHandItem();
            // Reports 0 once the player swaps away from the portable item.
            return portableItem != null && held.is(portableItem) ? DeveloperPortableItem.getEnergy(held) : 0;
        }
        return owner.level().getBlockEntity(blockPos) instanceof DeveloperBlockEntity be
                ? be.getEnergy().getEnergyStored() : 0;
    }

    /** Drain {@code amount} from the backing developer; false if it can't be paid. */
    private boolean payEnergy(int amount) {
        if (owner == null) {
            return false;
        }
        if (blockPos == null) {
            ItemStack held = owner.getMainHandItem();
            return portableItem != null && held.is(portableItem)
                    && DeveloperPortableItem.tryConsume(held, amount);
        }
        return owner.level().getBlockEntity(blockPos) instanceof DeveloperBlockEntity be
                && be.getEnergy().tryConsume(amount);
    }

    /**
     * Record a rejected action request so the rejection is visible to the
     * client. No-op mid-session, so it can never reset a running task.
     */
    public void reject(DevelopResult result) {
        DevelopSession s = requireServer();
        // Left unchanged mid-session so a stray rejection can't overwrite a running task's state.
        if (!s.isDeveloping()) {
            action = null;
            attempt = (attempt + 1) & 0x7FFF;
            s.reject(result);
        }
    }

    /** Server-side: cancel the running session. No-op otherwise. */
    public void abort() {
        DevelopSession s = requireServer();
        if (s.isDeveloping()) {
            s.cancel(DevelopResult.ABORTED);
            action = null;
        }
    }

    /** Per-tick advance of the session (server only). */
    public void serverTick(ServerPlayer player) {
        DevelopSession s = requireServer();
        // Charges only when a stim is about to begin: no ticks into it yet and stims still remain.
        if (s.isDeveloping()
                && s.tickInStim() == 0 && s.stim() < s.maxStim()
                && RailgunConfig.energyRequired()
                && !payEnergy(type.energyPerStim())) {
            // Each stim pays its energy when it begins; stop if the developer can't pay.
            action = null;
            // A developer that has gone invalid takes priority over reporting missing energy.
            s.finish(stillValid(player) ? DevelopResult.NO_ENERGY : DevelopResult.INVALID_DEVELOPER);
            return;
        }
        if (s.tick()) {
            // Cleared before applying so the finished action can't run a second time.
            DevelopAction done = action;
            action = null;
            // Re-check at completion: the player may have walked away or broken
            // the developer mid-development.
            DevelopResult result = stillValid(player) && done != null
                    ? done.check(player, type) : DevelopResult.INVALID_DEVELOPER;
            // When the result is ok, done is non-null, because the condition above short-circuits
            // on null.
            if (result.isOk()) {
                done.apply(player);
            }
            s.finish(result);
        }
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // Closing the menu ends any running session as aborted, so work never continues without an
        // open menu.
        if (session != null && session.isDeveloping()) {
            // The client never has a session.
            session.cancel(DevelopResult.ABORTED);
            action = null;
        }
    }

    @Override
    public boolean stillValid(Player player) {
        // Client-side menus (no session) carry no identity to validate.
        return session == null || isValid(player, blockPos, block, portableItem);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY; // no inventory slots
    }

    private DevelopSession requireServer() {
        if (session == null) {
            throw new IllegalStateException("DeveloperMenu server method called on the client");
        }
        return session;
    }

    // ---- client-bar getters (valid on server and client) ---------------------------

    public DeveloperType getDeveloperType() {
        return type;
    }

    @Nullable
    public BlockPos getBlockPos() {
        return blockPos;
    }

    public DevelopSession.State getState() {
        // Decoded from synced ordinals; both getters behave the same on server and client.
        return DevelopSession.State.byOrdinal(data.get(DATA_STATE));
    }

    public int getStim() {
        return data.get(DATA_STIM);
    }

    public int getMaxStim() {
        return data.get(DATA_MAX_STIM);
    }

    /** 0-1 progress for the UI bar. */
    public float getProgress() {
        return DevelopSession.progress(data.get(DATA_STIM), data.get(DATA_MAX_STIM),
                data.get(DATA_TICK_IN_STIM), data.get(DATA_TICKS_PER_STIM));
    }

    public DevelopResult getResult() {
        return DevelopResult.byOrdinal(data.get(DATA_RESULT));
    }

    /** The last attempted action kind; null before any attempt. */
    @Nullable
    public DevelopAction.Kind getActionKind() {
        int kind = data.get(DATA_ACTION_KIND);
        // Anything outside 1..values().length, including 0, reads as no attempt.
        return kind > 0 && kind <= DevelopAction.Kind.values().length
                ? DevelopAction.Kind.values()[kind - 1] : null;
    }

    public int getAttempt() {
        return data.get(DATA_ATTEMPT);
    }

    /** Energy stored in the backing developer, as synced through the data slots. */
    public int getEnergy() {
        // Reassembles the int that was split across slots 8 and 9.
        return ContainerDataInts.get(data, DATA_ENERGY);
    }

    public boolean isEnergyRequired() {
        return data.get(DATA_ENERGY_REQUIRED) != 0;
    }

    @Nullable
    public DevelopAction getAction() {
        return action;
    }

    /** Live ContainerData view over a session (synced via slot broadcast). */
    private final class SessionData implements ContainerData {
        @Override
        public int get(int index) {
            // Never null here; this view is only created when a session exists.
            DevelopSession s = session;
            return switch (index) {
                case DATA_STATE -> s.state().ordinal();
                case DATA_STIM -> s.stim();
                case DATA_MAX_STIM -> s.maxStim();
                case DATA_TICK_IN_STIM -> s.tickInStim();
                case DATA_TICKS_PER_STIM -> s.ticksPerStim();
                case DATA_RESULT -> s.result().ordinal();
                case DATA_ACTION_KIND -> lastActionKind;
                case DATA_ATTEMPT -> attempt;
                // index - DATA_ENERGY picks part 0 or part 1 of the split value.
                case DATA_ENERGY, DATA_ENERGY + 1 -> ContainerDataInts.part(energyStored(), index - DATA_ENERGY);
                // Reads the config on each sync, so the client follows config changes.
                case DATA_ENERGY_REQUIRED -> RailgunConfig.energyRequired() ? 1 : 0;
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value) {
            // Read-only; values come from the session.
        }

        @Override
        public int getCount() {
            return DATA_COUNT;
        }
    }
}
