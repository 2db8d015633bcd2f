package com.bribevan.client.context;

import com.bribevan.BribeVan;
import com.bribevan.ability.AbilityRegistries;
import com.bribevan.ability.Skill;
import com.bribevan.ability.data.CPData;
import com.bribevan.ability.data.CooldownData;
import com.bribevan.network.SkillContextActionPayload;
import com.bribevan.network.SkillContextStatePayload;
import com.bribevan.network.StartSkillPayload;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client-side context manager.
 *
 * <p>A context is opened optimistically (the cast starts the instant the key goes down) and confirmed by
 * the server. Until confirmed it is "pending"; a server reject or a silence timeout terminates it.
 * Only one context per skill can be active at a time — repeated presses are routed to the active context.
 */
@EventBusSubscriber(modid = "bribevan", value = Dist.CLIENT)
public final class ClientSkillContexts {

    /** Creates a client context bound to a fresh id. */
    @FunctionalInterface
    public interface Factory {
        ClientSkillContext create(int id, Skill skill, int slot);
    }

    /**
     * A skill with no registered factory gets a plain ClientSkillContext. Registering again for
     * the same id replaces the factory.
     */
    private static final Map<ResourceLocation, Factory> FACTORIES = new ConcurrentHashMap<>();

    /** Active contexts in the order they were opened. */
    private static final Map<Integer, ClientSkillContext> ACTIVE = new LinkedHashMap<>();

    /**
     * Ids run from 1 and wrap back to 1 after Integer.MAX_VALUE, so 0 and negative ids are never
     * issued.
     */
    private static int nextId = 1;

    private ClientSkillContexts() {
    }

    public static void registerFactory(ResourceLocation skill, Factory factory) {
        FACTORIES.put(skill, factory);
    }

    /** Snapshot of the active contexts, safe to iterate while contexts terminate. */
    public static List<ClientSkillContext> getActive() {
        // Because this is a copy, loops over it can call terminateLocal, which removes from
        // ACTIVE, without a ConcurrentModificationException.
        return List.copyOf(ACTIVE.values());
    }

    public static boolean canStart(Player player, Skill skill) {
        if (!CPData.get(player).canUseAbility() || CooldownData.get(player).isInCooldown(skill.getId())) {
            return false;
        }
        // Pending contexts count as running too, so a second press cannot start a duplicate before
        // the server replies.
        for (ClientSkillContext ctx : ACTIVE.values()) {
            if (ctx.getSkill() == skill) {
                return false; // already running locally
            }
        }
        return true;
    }

    /**
     * A bound trigger was pressed. Routes the press to an already-active context of the same skill,
     * otherwise optimistically opens a new one while asking the server to confirm it.
     */
    public static void keyDown(int slot, ResourceLocation skillId) {
        Player player = Minecraft.getInstance().player;
        Optional<Skill> skill = AbilityRegistries.skill(skillId);

        // Routing happens before canStart, so a press still reaches a running context even when
        // cooldown or CP would block a new start.
        if (skill.isPresent()) {
            for (ClientSkillContext ctx : getActive()) {
                if (ctx.getSkill() == skill.get() && !ctx.isTerminated()) {
                    ctx.onKeyDownWhileAlive();
                    return;
                }
            }
        }

        if (player == null || skill.isEmpty() || !canStart(player, skill.get())) {
            return;
        }

        int id = nextId;
        nextId = nextId == Integer.MAX_VALUE ? 1 : nextId + 1;

        ClientSkillContext ctx = FACTORIES.getOrDefault(skillId, ClientSkillContext::new).create(id, skill.get(), slot);
        // Registered before the start request goes out, so the server's state reply for this id
        // finds the context.
        ACTIVE.put(id, ctx);

        PacketDistributor.sendToServer(new StartSkillPayload(id, skill.get()));
        // Runs after the StartSkillPayload is sent, so any message sent from onKeyDown reaches the
        // server after the start request.
        ctx.onKeyDown();
    }

    public static void keyUp(int slot, ResourceLocation skillId) {
        for (ClientSkillContext ctx : getActive()) {
            // The keyHeld check sends KEY_UP at most once per context and never after a KEY_ABORT.
            // Slot and skill must both match.
            if (ctx.getSlot() == slot && ctx.keyHeld && ctx.getSkill().getId().equals(skillId)) {
                ctx.keyHeld = false;
                PacketDistributor.sendToServer(new SkillContextActionPayload(ctx.getId(),
                        SkillContextActionPayload.Action.KEY_UP));
                ctx.onKeyUp();
            }
        }
    }

    /** The activate key was pressed; returns whether any active context consumed it. */
    public static boolean handleActivateKey() {
        boolean consumed = false;
        for (ClientSkillContext ctx : getActive()) { // onActivateKey may terminate mid-iteration
            // Every live context is offered the key, with no short-circuit. The result is true if
            // any context consumed it.
            if (!ctx.isTerminated() && ctx.onActivateKey()) {
                consumed = true;
            }
        }
        return consumed;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        if (player == null) {
            // Without a player, all contexts are dropped without telling the server.
            clear();
            return;
        }
        // Neither cooldowns nor the timeout counters advance while the game is paused.
        if (mc.isPaused()) {
            return; // freeze cast state while the game is paused
        }

        // Cooldowns tick even when no context is active.
        CooldownData.get(player).tick();

        if (ACTIVE.isEmpty()) {
            return;
        }

        boolean canUse = CPData.get(player).canUseAbility();

        for (ClientSkillContext ctx : getActive()) {
            if (ctx.isTerminated()) {
                continue;
            }

            // Losing the ability aborts a held trigger once. The context itself stays until the
            // server or the timeout ends it.
            if (!canUse && ctx.keyHeld) {
                ctx.keyHeld = false;
                PacketDistributor.sendToServer(new SkillContextActionPayload(ctx.getId(),
                        SkillContextActionPayload.Action.KEY_ABORT));
                ctx.onKeyAbort();
            }

            // The counter is incremented before the comparison, so termination happens on the 31st
            // tick without a server packet, about 1.5 s at 20 ticks per second. A pending context
            // that never gets a reply ends this way.
            if (++ctx.ticksSinceServerPing > 30) {
                BribeVan.LOGGER.debug("Client skill context {} timed out", ctx.getId());
                terminateLocal(ctx, true);
                continue;
            }

            // onKeyAbort may already have terminated the context.
            if (!ctx.isTerminated()) {
                ctx.tick();
            }

            // The keep-alive is skipped if tick() terminated the context. With ticksAlive starting
            // at 0, the first one goes out on the context's 10th processed tick.
            if (!ctx.isTerminated() && ++ctx.ticksAlive % 10 == 0) {
                PacketDistributor.sendToServer(new SkillContextActionPayload(ctx.getId(),
                        SkillContextActionPayload.Action.KEEP_ALIVE));
            }
        }
    }

    public static void handleState(int id, SkillContextStatePayload.State state) {
        ClientSkillContext ctx = ACTIVE.get(id);
        // Late packets for an unknown or already ended id are dropped.
        if (ctx == null || ctx.isTerminated()) {
            return;
        }
        // Any state packet, including a repeated ALIVE, counts as a sign of life from the server.
        ctx.ticksSinceServerPing = 0;
        switch (state) {
            case ALIVE -> {
                // onAlive runs only on the first ALIVE. Later ones only reset the timer.
                if (ctx.state == ClientSkillContext.State.PENDING) {
                    ctx.state = ClientSkillContext.State.ALIVE;
                    ctx.onAlive();
                }
            }
            // The server has already ended the context, so no TERMINATE is sent back.
            case REJECTED, TERMINATED -> terminateLocal(ctx, false);
        }
    }

    public static void handleMessage(int id, String channel, CompoundTag data) {
        ClientSkillContext ctx = ACTIVE.get(id);
        if (ctx == null || ctx.isTerminated()) {
            return;
        }
        ctx.ticksSinceServerPing = 0;
        ctx.onMessage(channel, data);
    }

    /**
     * Terminates a context locally. {@code notifyServer} is true when the termination originates here
     * (user action, timeout) and the server has not been told yet.
     */
    static void terminateLocal(ClientSkillContext ctx, boolean notifyServer) {
        if (ctx.isTerminated()) {
            return;
        }

        // The state is set before removal and callbacks, so a re-entrant terminate from
        // onTerminated returns early and onTerminated runs once.
        ctx.state = ClientSkillContext.State.TERMINATED;
        // Removes the entry only if the id still maps to this instance.
        ACTIVE.remove(ctx.getId(), ctx);

        if (notifyServer) {
            PacketDistributor.sendToServer(new SkillContextActionPayload(ctx.getId(),
                    SkillContextActionPayload.Action.TERMINATE));
        }

        ctx.onTerminated();
    }

    private static void clear() {
        for (ClientSkillContext ctx : getActive()) {
            // No TERMINATE is sent here. Since ACTIVE is cleared afterwards, each context gets
            // onTerminated once.
            ctx.state = ClientSkillContext.State.TERMINATED;
            ctx.onTerminated();
        }
        ACTIVE.clear();
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    @SubscribeEvent
    public static void onPlayerClone(ClientPlayerNetworkEvent.Clone event) {
        // A cloned player is a new entity, so every context is dropped.
        clear();
    }
}
