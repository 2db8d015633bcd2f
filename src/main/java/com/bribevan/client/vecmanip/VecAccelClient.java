/*
 * Registers the vector acceleration skill's client side during client setup: a context factory,
 * and a HUD charge outline driven by a shared ChargeTracker. Each context starts the tracker and
 * shows the trajectory preview when its key goes down, and the release, abort and termination
 * paths all end the tracker and hide the preview. VecAccelPreview reads TRACKER's tick count to
 * turn charge into launch speed.
 */
package com.bribevan.client.vecmanip;

import com.bribevan.ability.Skill;
import com.bribevan.ability.vecmanip.VecManip;
import com.bribevan.client.context.ClientSkillContext;
import com.bribevan.client.context.ClientSkillContexts;
import com.bribevan.client.hud.ChargeOutline;
import com.bribevan.client.hud.ChargeTracker;
import com.bribevan.client.hud.KeyHintHud;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * 矢量加速的客户端登记：蓄力外框（蓝→白）与按键期间的轨迹预览。
 */
@EventBusSubscriber(modid = "bribevan", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class VecAccelClient {
    private VecAccelClient() {
    }

    private static final int BLUE = 0xFF4AA3FF;
    private static final int FULL = 0xFFFFFFFF;

    /**
     * 21 ticks in total: blue through tick 20, then white for the last tick.
     */
    public static final ChargeOutline OUTLINE = ChargeOutline.builder(21)
            .band(20, BLUE)   // 0→20 蓝
            .band(21, FULL)   // 20→21 白
            .build();

    /**
     * The tracker length is taken from the outline, so the HUD and the tracker agree on full
     * charge.
     */
    static final ChargeTracker TRACKER = new ChargeTracker(OUTLINE.totalTicks());

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // The factory is keyed by the skill id, so each cast of this skill gets a
        // VecAccelClientContext.
        ClientSkillContexts.registerFactory(VecManip.VEC_ACCEL.getId(), VecAccelClientContext::new);
        KeyHintHud.registerChargeOutline(VecManip.VEC_ACCEL.getId(), TRACKER, OUTLINE);
    }

    private static final class VecAccelClientContext extends ClientSkillContext {
        VecAccelClientContext(int contextId, Skill skill, int slot) {
            super(contextId, skill, slot);
        }

        @Override
        protected void onKeyDown() {
            // Starting the tracker on key down is what makes the preview speed grow while the key
            // is held.
            TRACKER.start();
            VecAccelPreview.setActive(true);
        }

        @Override
        protected void onKeyUp() {
            // Releasing the key, aborting and termination all do the same cleanup, so the preview
            // always turns off however the cast ends.
            TRACKER.end();
            VecAccelPreview.setActive(false);
        }

        @Override
        protected void onKeyAbort() {
            TRACKER.end();
            VecAccelPreview.setActive(false);
        }

        @Override
        protected void onTerminated() {
            TRACKER.end();
            VecAccelPreview.setActive(false);
        }
    }
}
