/*
 * Draws a rotating textured square in front of each player who raises a light shield, with a
 * looping sound and occasional particles while it lasts. start registers one Shield per caster
 * entity ID and starts the sounds. stop, the client tick and logout are the ways a shield is
 * removed, and each of them finishes its loop sound. The tick handler advances age and spin, and
 * the render handler reads these with the partial tick to interpolate angle, size, fade and
 * position. All shared state sits in the static SHIELDS map, which only the client event handlers
 * and the two public calls touch.
 */
package com.bribevan.client.effect;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.bribevan.ability.meltdowner.LightShieldRules;
import com.bribevan.client.sound.EntityLoopSound;
import com.bribevan.registry.ModParticles;
import com.bribevan.registry.ModSounds;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * 光盾的客户端效果：施法者视线前方的一片四边形（纹理 mdshield.png），
 * 绕视线轴旋转，周身偶有 md 微粒飘散。
 * <p>
 * 面片缓入 15 tick 成长，位置与朝向跟随施法者视线。start() 时同时发出
 * startup 音效与持续循环音。
 */
@EventBusSubscriber(modid = "bribevan", value = Dist.CLIENT)
public final class MdShieldEffects {

    /**
     * Drawn once over its full 0 to 1 UV range as a single quad.
     */
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("bribevan", "textures/effect/mdshield.png");

    /** 盾面全尺寸。 */
    private static final double SIZE = 1.8;
    /** 面中心沿视线的前移距离。 */
    private static final double DISTANCE = 1.0;
    /** 面中心相对脚底的高度。 */
    private static final double HEIGHT = 1.1;

    private static final float STARTUP_VOLUME = 0.3f;
    private static final float LOOP_VOLUME = 0.3f;

    /** 成长时长 15 tick。 */
    private static final float GROW_TICKS = 15f;
    /** 旋转加速 0.8 → 2.0 °/s（30 tick 内线性过渡）。 */
    private static final float SPIN_MIN = 0.8f, SPIN_MAX = 2.0f;
    /** 每 tick 散出微粒的概率。 */
    private static final float PARTICLE_CHANCE = 0.3f;

    /**
     * Upper bound on a shield's age in ticks, so a shield whose stop never arrives still ends 40
     * ticks after the rules' maxTicks(1.0f).
     */
    private static final int SAFETY_TICKS = LightShieldRules.maxTicks(1.0f) + 40;
    /**
     * Keyed by entity ID, so each caster has at most one shield, and a second put for the same ID
     * replaces the entry.
     */
    private static final Map<Integer, Shield> SHIELDS = new HashMap<>();

    private MdShieldEffects() {}

    public static void start(Player caster, int contextId) {
        // Without this, put below would overwrite the old entry while its loop sound kept playing.
        // Passing -1 removes the old shield whatever its context.
        stop(caster, -1); // 同施法者旧盾先行收起
        // 持续循环音跟随施法者，直到盾消失；startup 音效单次播放
        EntityLoopSound loop = new EntityLoopSound(ModSounds.SHIELD_LOOP.get(), SoundSource.PLAYERS, caster, LOOP_VOLUME);
        Minecraft.getInstance().getSoundManager().play(loop);
        caster.level().playLocalSound(caster.getX(), caster.getY(), caster.getZ(),
                ModSounds.SHIELD_STARTUP.get(), SoundSource.PLAYERS, STARTUP_VOLUME, 1.0f, false);
        // Put last, after the sounds start, so the map entry owns a loop that is already playing.
        SHIELDS.put(caster.getId(), new Shield(caster, contextId, loop));
    }

    /** 回收盾并停止循环音；contextId 为负时无条件回收，否则不匹配的请求忽略。 */
    public static void stop(Player caster, int contextId) {
        Shield shield = SHIELDS.get(caster.getId());
        // A stop carrying an older context ID is dropped here, so a late stop for a replaced
        // shield cannot cancel the newer one.
        if (shield == null || (contextId >= 0 && shield.contextId != contextId)) return;
        SHIELDS.remove(caster.getId());
        shield.loop.finish();
    }

    /** 每个施法者一面盾。 */
    private static final class Shield {
        final Player caster;
        final int contextId;
        int age;
        /**
         * angle is in degrees. prevAngle keeps the last tick's value so rendering can lerp between
         * the two.
         */
        float angle, prevAngle;
        final EntityLoopSound loop;

        Shield(Player caster, int contextId, EntityLoopSound loop) {
            this.caster = caster;
            this.contextId = contextId;
            this.loop = loop;
        }

        /** 每 tick：推进旋转、散出微粒。返回 false = 结束。 */
        boolean tick() {
            // Age is incremented before the check, so with SAFETY_TICKS = N the tick that brings
            // age to N+1 ends the shield.
            if (caster.isRemoved() || ++age > SAFETY_TICKS) return false;
            prevAngle = angle;
            // 旋转速度本身在缓慢加速（30 tick 内过渡）
            float omega = Mth.lerp(Math.min(age / 30f, 1f), SPIN_MIN, SPIN_MAX);
            // Omega is per second, so dividing by 20 ticks per second gives the per-tick step,
            // e.g. 2.0 / 20 = 0.1 degrees.
            angle += omega / 20f;
            RandomSource rand = caster.getRandom();
            if (rand.nextFloat() < PARTICLE_CHANCE) {
                // partial 1f uses the current position. Offsets are up to ±0.5 on each axis. The
                // velocity below is up to ±0.02 sideways, with a vertical speed in [-0.01, 0.05).
                Vec3 p = center(caster, 1f).add(
                        rand.nextDouble() - 0.5, rand.nextDouble() - 0.5, rand.nextDouble() - 0.5);
                caster.level().addParticle(ModParticles.MD.get(), p.x, p.y, p.z,
                        (rand.nextDouble() * 2 - 1) * 0.02,
                        -0.01 + rand.nextDouble() * 0.06,
                        (rand.nextDouble() * 2 - 1) * 0.02);
            }
            return true;
        }
    }

    /** 盾面中心的世界坐标：脚底上方 HEIGHT，再沿视线前移 DISTANCE。 */
    private static Vec3 center(Player caster, float partial) {
        // Interpolates from the previous-tick position (xo, yo, zo) to the current one, so the
        // quad follows the player smoothly between ticks.
        Vec3 eye = new Vec3(Mth.lerp(partial, caster.xo, caster.getX()),
                Mth.lerp(partial, caster.yo, caster.getY()),
                Mth.lerp(partial, caster.zo, caster.getZ())).add(0, HEIGHT, 0);
        return eye.add(caster.getViewVector(partial).scale(DISTANCE));
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // While the game is paused, spin, age and particles freeze, but rendering still runs with
        // the last state.
        if (mc.isPaused() || SHIELDS.isEmpty()) return;
        Iterator<Shield> it = SHIELDS.values().iterator();
        while (it.hasNext()) {
            Shield shield = it.next();
            // A caster in a level other than the client's current one is dropped as well. The
            // iterator's remove lets the map shrink during the loop.
            if (shield.caster.level() != mc.level || !shield.tick()) {
                shield.loop.finish();
                it.remove();
            }
        }
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Only AFTER_PARTICLES is handled. All shields share one render type and buffer, which
        // endBatch flushes once after the loop.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || SHIELDS.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 camera = event.getCamera().getPosition();
        PoseStack.Pose pose = event.getPoseStack().last();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        RenderType type = ArcRenderType.arc(TEXTURE);
        VertexConsumer vc = buffers.getBuffer(type);
        for (Shield shield : SHIELDS.values()) draw(shield, vc, pose, camera, partial);
        buffers.endBatch(type);
    }

    /** 单面四边形，垂直于视线，绕视线轴旋转。 */
    private static void draw(Shield shield, VertexConsumer vc, PoseStack.Pose pose, Vec3 camera, float partial) {
        Player caster = shield.caster;
        // Adding partial to age keeps the fade and the growth continuous between ticks.
        float age = shield.age + partial;
        // For example, alpha is 0.5 at age 3 and stays at 1 from age 6 on.
        float alpha = Math.min(age / 6f, 1f);                       // 6 tick 渐入
        // grow is a half extent: 0.18 at age 0, 0.9 × 0.6 = 0.54 at age 7.5, and 0.9 from age 15
        // on, which gives a square 1.8 wide.
        double grow = 0.9 * Mth.lerp(Math.min(age / GROW_TICKS, 1f), 0.2, 1.0); // 缓入成长
        Vec3 c = center(caster, partial).subtract(camera);

        Vec3 fwd = caster.getViewVector(partial);                   // 面法线
        double yaw = Math.toRadians(caster.getViewYRot(partial));
        // Built from the view yaw only, so it stays horizontal even when the caster looks up or
        // down.
        Vec3 right = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));   // 水平横轴
        // right is horizontal and down is its normalized cross product with the view direction, so
        // the quad lies in the right/down plane with fwd as its normal.
        Vec3 down = right.cross(fwd).normalize();                   // 面内竖轴
        double a = Math.toRadians(Mth.lerp(partial, shield.prevAngle, shield.angle));
        double cos = Math.cos(a), sin = Math.sin(a);
        // du and dv are the right and down axes turned by the spin angle within the quad's plane
        // and scaled by grow. The four corners are the centre ± du ± dv.
        Vec3 du = right.scale(cos).add(down.scale(sin)).scale(grow);
        Vec3 dv = down.scale(cos).subtract(right.scale(sin)).scale(grow);

        // UV 0→1 铺满整张纹理
        vertex(vc, pose, c.add(du).add(dv), 0, 0, alpha);
        vertex(vc, pose, c.add(du).subtract(dv), 0, 1, alpha);
        vertex(vc, pose, c.subtract(du).subtract(dv), 1, 1, alpha);
        vertex(vc, pose, c.subtract(du).add(dv), 1, 0, alpha);
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose pose, Vec3 p, float u, float v, float alpha) {
        // Full-bright light and a white colour show the texture unlit, with only the fade alpha
        // applied. The normal is a fixed up vector.
        vc.addVertex(pose, (float) p.x, (float) p.y, (float) p.z)
                .setColor(1f, 1f, 1f, alpha)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LightTexture.FULL_BRIGHT)
                .setNormal(pose, 0f, 1f, 0f);
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Each loop is finished before clearing so that no shield sound outlives the session.
        SHIELDS.values().forEach(shield -> shield.loop.finish());
        SHIELDS.clear();
    }
}
