package com.bribevan.client.meltdowner;

import com.bribevan.ability.meltdowner.ElectronBombSkill;
import com.bribevan.ability.meltdowner.ElectronMissileRules;
import com.bribevan.ability.meltdowner.Meltdowner;
import com.bribevan.client.context.SkillEffects;
import com.bribevan.client.effect.MdBallEffects;
import com.bribevan.client.hud.ChargeOutline;
import com.bribevan.client.hud.ChargeTracker;
import com.bribevan.client.hud.KeyHintHud;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Electron Missile client side: the charge outline for the local caster, the particle cloud
 * around the caster, and the held balls with their attack rays.
 */
@EventBusSubscriber(modid = "bribevan", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class ElectronMissileClient {
    /**
     * Top of the charge range; a reported charge length is clamped to this, and the tracker is
     * sized one past it.
     */
    private static final int LONGEST = ElectronMissileRules.maxTicks(1f);
    /** The last 20 ticks of charging are drawn as a red warning band. */
    private static final int WARNING_TICKS = 20;
    /**
     * Sized LONGEST + 1, matching the +1 that outline() adds to a charge length.
     */
    private static final ChargeTracker TRACKER = new ChargeTracker(LONGEST + 1);

    /**
     * Keyed by outline length after the floor in outline(), so each distinct length is built once
     * and then reused.
     */
    private static final Map<Integer, ChargeOutline> OUTLINES = new ConcurrentHashMap<>();

    private ElectronMissileClient() {
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        SkillEffects.register(Meltdowner.ELECTRON_MISSILE.getId(), ElectronMissileClient::effect);
        // default outline until a cast reports its own charge length
        KeyHintHud.registerChargeOutline(Meltdowner.ELECTRON_MISSILE.getId(), TRACKER,
                outline(ElectronMissileRules.maxTicks(0f)));
    }

    /**
     * One outline per charge length, built lazily and cached: a green band up to the last
     * {@link #WARNING_TICKS} ticks, then a red warning band up to full charge.
     */
    static ChargeOutline outline(int maxTicks) {
        // The floor keeps the green band at least one tick long. For example, maxTicks 60 gives 61
        // ticks with green up to 41, while maxTicks 5 gives 21 ticks with green up to 1.
        int ticks = Math.max(maxTicks + 1, WARNING_TICKS + 1);
        return OUTLINES.computeIfAbsent(ticks, t -> ChargeOutline.builder(t)
                .band(t - WARNING_TICKS, 0xFF6AF26A)    // green while charging
                .band(t, 0xFFFF4A3A)                    // red up to full charge
                .warningFrom(t - WARNING_TICKS)
                .build());
    }

    /**
     * Channels not listed here are ignored. Cloud and ball effects run for every caster, but only
     * the local player's HUD tracker is driven.
     */
    private static void effect(Player caster, int contextId, String channel, CompoundTag data) {
        boolean local = caster == Minecraft.getInstance().player;
        switch (channel) {
            case "start" -> {
                ElectronMissileCloud.start(caster);
                if (local) {
                    // the charge length arrives with the start payload; bound it and refresh the outline
                    int maxTicks = Math.clamp(data.getInt("max_ticks"), 1, LONGEST);
                    KeyHintHud.registerChargeOutline(Meltdowner.ELECTRON_MISSILE.getId(), TRACKER,
                            outline(maxTicks));
                    TRACKER.start();
                }
            }
            case "ball_spawn" -> {
                Vec3 offset = ElectronBombSkill.readVec(data.getCompound("offset"));
                // ignore offsets too far from the caster
                if (offset.length() < 4.0) {
                    MdBallEffects.spawnHeld(caster, offset, data.getInt("ball"));
                }
            }
            case "ball_attack" -> {
                MdBallEffects.removeHeld(caster, data.getInt("ball"));
                MeltdownerClient.spawnRay(caster, ElectronBombSkill.readVec(data.getCompound("from")),
                        ElectronBombSkill.readVec(data.getCompound("to")));
            }
            case "stop" -> {
                MdBallEffects.releaseHeld(caster);
                ElectronMissileCloud.stop(caster);
                if (local) {
                    TRACKER.end();
                }
            }
            default -> {
            }
        }
    }
}
