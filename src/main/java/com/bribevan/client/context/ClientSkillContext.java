package com.bribevan.client.context;

import com.bribevan.ability.Skill;
import com.bribevan.network.SkillContextMessagePayload;

import net.minecraft.nbt.CompoundTag;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client-side half of a skill instance.
 *
 * <p>A context starts out pending and becomes alive once the server acknowledges it. A server rejection,
 * a server termination or a local timeout terminates it.
 */
public class ClientSkillContext {

    public enum State { PENDING, ALIVE, TERMINATED }

    private final int id;
    private final Skill skill;
    private final int slot;

    /**
     * The fields are package-private so that ClientSkillContexts can move the state and counters.
     * Subclasses only read them through the getters.
     */
    State state = State.PENDING;
    /**
     * Starts as true because a context is only ever created by a trigger press.
     */
    boolean keyHeld = true;       // the trigger was pressed by this client; cleared on local key release
    /**
     * When this passes 30, the manager terminates the context and notifies the server.
     */
    int ticksSinceServerPing;     // local stall detection; reset by server state/message packets
    /**
     * Every 10th tick of this counter sends a KEEP_ALIVE to the server.
     */
    int ticksAlive;               // for client→server keep-alive cadence

    public ClientSkillContext(int id, Skill skill, int slot) {
        this.id = id;
        this.skill = skill;
        this.slot = slot;
    }

    // ---- Override points (all run on the client) ----------------------------------------------------

    /** Called when this context has just been opened by a trigger press. */
    protected void onKeyDown() {
    }

    /** Called when this context's trigger is released locally. */
    protected void onKeyUp() {
    }

    /** Called when the held trigger is aborted because the player can no longer use abilities. */
    protected void onKeyAbort() {
    }

    /** Called once the server has acknowledged the context. */
    protected void onAlive() {
    }

    /** Per-client-tick behavior. Runs while the context is not terminated. */
    protected void tick() {
    }

    /** Called for any message received for this context's id. */
    protected void onMessage(String channel, CompoundTag data) {
    }

    /** The trigger was pressed again while this context is active; toggle skills terminate. */
    protected void onKeyDownWhileAlive() {
        // A repeated press has no effect on a non-toggle skill.
        if (skill.isToggle()) {
            terminate();
        }
    }

    /** The activate key was pressed; returns whether to eat the event. */
    protected boolean onActivateKey() {
        // Toggle skills end on the activate key and consume it. Other skills let it pass through.
        if (skill.isToggle()) {
            terminate();
            return true;
        }
        return false;
    }

    /** Called exactly once when this context terminates, for any reason. */
    protected void onTerminated() {
    }

    // ---- API for subclasses ------------------------------------------------------------------------

    public final int getId() {
        return id;
    }

    public final Skill getSkill() {
        return skill;
    }

    public final int getSlot() {
        return slot;
    }

    public final State getState() {
        return state;
    }

    public final boolean isKeyHeld() {
        return keyHeld;
    }

    public final boolean isTerminated() {
        return state == State.TERMINATED;
    }

    /** Sends a message to the server-side context. */
    protected final void sendToServer(String channel, CompoundTag data) {
        // Once terminated, nothing more is sent for this id.
        if (isTerminated()) {
            return;
        }
        // The tag is copied, so later changes the caller makes to data do not reach the queued
        // packet.
        PacketDistributor.sendToServer(new SkillContextMessagePayload(id, channel, data.copy()));
    }

    /** Terminates this context locally and tells the server to do the same. */
    public final void terminate() {
        // Calling this again after termination does nothing, because terminateLocal returns early.
        ClientSkillContexts.terminateLocal(this, true);
    }
}
