/*
 * Registers client handlers for each meltdowner skill id and turns their network payloads into
 * rays, held or thrown balls, shields, sounds and particles. Every handler gets the caster, a
 * context id, a channel string and an NBT payload, and branches on the channel. Vectors, lengths,
 * lifetimes and list sizes from the payload are capped or checked against the caster's position
 * before anything is drawn. The meltdowner and scatter-bomb handlers also drive HUD charge state,
 * but only when the caster is the client's own player. Mine-ray variants go to MineRayEffects, and
 * the small rays of electron and scatter bombs share spawnRay.
 */
package com.bribevan.client.meltdowner;

import com.bribevan.ability.Skill;
import com.bribevan.ability.meltdowner.ElectronBombSkill;
import com.bribevan.ability.meltdowner.Meltdowner;
import com.bribevan.ability.meltdowner.MineRaySkill;
import com.bribevan.client.context.SkillEffects;
import com.bribevan.client.effect.MdBallEffects;
import com.bribevan.client.effect.MdShieldEffects;
import com.bribevan.client.effect.RayEffect;
import com.bribevan.client.effect.RayEffects;
import com.bribevan.client.hud.ChargeOutline;
import com.bribevan.client.hud.ChargeTracker;
import com.bribevan.client.hud.KeyHintHud;
import com.bribevan.client.hud.ScatterChargeState;
import com.bribevan.registry.ModParticles;
import com.bribevan.registry.ModSounds;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

/** Client-side effect dispatch for all meltdowner skills. */
@EventBusSubscriber(
        modid = "bribevan",
        value = Dist.CLIENT,
        bus = EventBusSubscriber.Bus.MOD
)
public final class MeltdownerClient {

    /**
     * Limit on ray length and on how far a ray start, barrage centre or barrage target may lie
     * from its reference point; anything past 40 blocks is dropped.
     */
    private static final double MAX_DISTANCE = 40.0;
    /** Upper bound on the ball life accepted from the network. */
    private static final int MAX_BALL_LIFE = 40;
    /**
     * Particles spawned for each small ray in spawnParticles.
     */
    private static final int RAY_PARTICLES = 14;
    /**
     * Particles only cover the first 10 blocks of a ray, or the whole ray when it is shorter.
     */
    private static final double PARTICLE_SPREAD = 10.0;

    private MeltdownerClient() {}

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Each handler is keyed by the skill holder's id, so payloads for that skill reach the
        // matching method below.
        SkillEffects.register(Meltdowner.ELECTRON_BOMB.getId(), MeltdownerClient::electronBombEffect);
        SkillEffects.register(Meltdowner.SCATTER_BOMB.getId(), MeltdownerClient::scatterBombEffect);
        SkillEffects.register(Meltdowner.LIGHT_SHIELD.getId(), MeltdownerClient::lightShieldEffect);
        SkillEffects.register(Meltdowner.MELTDOWNER.getId(), MeltdownerClient::meltdownerEffect);
        SkillEffects.register(Meltdowner.RAY_BARRAGE.getId(), MeltdownerClient::rayBarrageEffect);
        // The lambda captures each holder and reads holder.get().variant() on every call, so the
        // variant is resolved when a payload arrives rather than at registration.
        for (DeferredHolder<Skill, MineRaySkill> holder : List.of(Meltdowner.MINE_RAY_BASIC, Meltdowner.MINE_RAY_EXPERT, Meltdowner.MINE_RAY_LUCK)) {
            SkillEffects.register(holder.getId(), (caster, contextId, channel, data) -> MineRayEffects.handle(
                    caster, contextId, channel, holder.get().variant(), data));
        }
        // The charge tracker and outline are static fields declared below; they are initialised
        // when the class loads, before this handler can run.
        KeyHintHud.registerChargeOutline(Meltdowner.MELTDOWNER.getId(), MELTDOWNER_CHARGE, MELTDOWNER_OUTLINE);
        JetEngineClient.setup();
    }

    // ===== meltdowner (chargeable beam) ==============================================

    private static final ChargeTracker MELTDOWNER_CHARGE = new ChargeTracker(
            120
    );
    /**
     * Bands split the 0–100 outline scale at 20, 40, 80 and 100, each with its own colour, and the
     * warning starts from 80.
     */
    public static final ChargeOutline MELTDOWNER_OUTLINE = ChargeOutline.builder(100)
            .band(20, -7696488).band(40, -9768342).band(80, -20434).band(100, -46534)
            .warningFrom(80)
            .build();
    /**
     * A fired beam or barrage shot whose start lies more than 8 blocks from the caster's eye is
     * ignored.
     */
    private static final double MAX_ORIGIN_DISTANCE = 8.0;
    private static final float RAY_SMALL_VOLUME = 0.64f;
    /**
     * The scatter bomb fires up to seven rays at once, so each plays more quietly than a single
     * electron-bomb ray.
     */
    private static final float SCATTER_RAY_VOLUME = 0.384f;
    private static final float MELTDOWNER_VOLUME = 0.35f;

    /** Charge effects while charging; on "fire" the beam is drawn. */
    private static void meltdownerEffect(Player caster, int contextId, String channel, CompoundTag data) {
        // Other players' casts still get world effects, but only the local player's cast moves the
        // HUD charge tracker.
        boolean local = caster == Minecraft.getInstance().player;
        switch (channel) {
            case "start" -> {
                MeltdownerChargeEffects.start(caster);
                if (local) MELTDOWNER_CHARGE.start();
            }
            case "fire" -> {
                Vec3 origin = ElectronBombSkill.readVec(data.getCompound("origin"));
                Vec3 dir = ElectronBombSkill.readVec(data.getCompound("dir"));
                // The beam length is capped at 50, so a larger value in the payload cannot draw a
                // longer beam.
                double length = Math.min(data.getFloat("length"), 50.0);
                // A near-zero direction or a distant origin drops the whole event, sound included.
                if (dir.lengthSqr() < 1.0E-6 || origin.distanceTo(caster.getEyePosition()) > MAX_ORIGIN_DISTANCE) return;
                // A beam of zero length is not drawn, but the fire sound below still plays.
                if (length > 0.001) {
                    RayEffects.spawn(new RayEffect(MdRayStyles.LARGE, caster, origin, dir, length));
                    MeltdownerChargeEffects.rayParticles(caster.level(), origin, dir, length);
                }
                caster.level().playLocalSound(caster.getX(), caster.getY(), caster.getZ(),
                        ModSounds.MELTDOWNER.get(), SoundSource.PLAYERS, MELTDOWNER_VOLUME, 1.0f, false);
            }
            case "stop" -> {
                MeltdownerChargeEffects.stop(caster);
                if (local) MELTDOWNER_CHARGE.end();
            }
        }
    }

    // ===== ray_barrage (rain-of-light salvo) =========================================

    /** One salvo shot; when it carries a barn, also the fan of rays and target strikes from it. */
    private static void rayBarrageEffect(Player caster, int contextId, String channel, CompoundTag data) {
        // Only the "shot" channel is handled; anything else does nothing.
        if (!"shot".equals(channel)) return;
        Vec3 from = ElectronBombSkill.readVec(data.getCompound("from"));
        Vec3 to = ElectronBombSkill.readVec(data.getCompound("to"));
        Vec3 delta = to.subtract(from);
        double length = delta.length();
        // For example, a shot starting 3 blocks from the eye and ending 45 blocks away is dropped,
        // because its length exceeds 40.
        if (from.distanceTo(caster.getEyePosition()) > MAX_ORIGIN_DISTANCE || length > MAX_DISTANCE) return;
        // The barn flag picks the longer pre-shot style and enables the fan and target strikes
        // below.
        boolean barn = data.getBoolean("barn");
        Level level = caster.level();
        if (length > 0.001) {
            RayEffects.spawn(new RayEffect(
                    barn ? MdRayStyles.BARRAGE_PRE : MdRayStyles.BARRAGE_PRE_SHORT,
                    caster, from, delta, length));
        }
        level.playLocalSound(from.x, from.y, from.z, ModSounds.MD_RAY_SMALL.get(),
                SoundSource.PLAYERS, RAY_SMALL_VOLUME, 1.0F, false);
        // Shots without a barn stop after the pre-shot ray and its sound.
        if (!barn) return;

        Vec3 center = ElectronBombSkill.readVec(data.getCompound("barn_pos"));
        if (center.distanceTo(from) > MAX_DISTANCE) return; // forged barn positions get dropped
        float yaw = data.getFloat("yaw");
        float pitch = data.getFloat("pitch");
        RandomSource random = caster.getRandom();
        // This yields 25–29 fan rays with a yaw spread of 50–60 degrees.
        int count = 25 + random.nextInt(5);
        double spread = 50.0
                + random.nextDouble() * 10.0;
        for (int i = 0; i < count; i++) {
            float rayYaw = (float) (yaw + (random.nextDouble() * 2 - 1) * spread);
            // Pitch varies by only half the spread and is clamped to ±89; for example, pitch 80
            // plus an offset of 25 gives 105, which becomes 89.
            float rayPitch = (float) Math.max(-89, Math.min(89, pitch + (random.nextDouble() * 2 - 1) * spread / 2));
            // Every fan ray has a fixed length of 15 from the barn centre.
            RayEffects.spawn(new RayEffect(MdRayStyles.BARRAGE_FAN, caster, center, Vec3.directionFromRotation(rayPitch, rayYaw),
                    15.0));
        }
        ListTag targets = data.getList("targets", Tag.TAG_COMPOUND);
        // At most 32 targets are drawn; a target is skipped when it sits on the centre or lies 40
        // or more blocks away.
        for (int i = 0; i < Math.min(targets.size(), 32); i++) {
            Vec3 target = ElectronBombSkill.readVec(targets.getCompound(i));
            Vec3 d = target.subtract(center);
            double len = d.length();
            if (len > 0.001 && len < MAX_DISTANCE) {
                RayEffects.spawn(new RayEffect(MdRayStyles.BARRAGE_FAN, caster, center, d, len));
            }
        }
        // A second, quieter ray sound marks the fan at the barn centre.
        level.playLocalSound(center.x, center.y, center.z, ModSounds.MD_RAY_SMALL.get(),
                SoundSource.PLAYERS, 0.5f, 1.0f, false);
    }

    // ===== light_shield =============================================================

    private static void lightShieldEffect(Player caster, int contextId, String channel, CompoundTag data) {
        // Shield visuals are tracked per caster and context id, so "stop" ends only the shield
        // that "start" began for that cast.
        switch (channel) {
            case "start" -> MdShieldEffects.start(caster, contextId);
            case "stop" -> MdShieldEffects.stop(caster, contextId);
        }
    }

    // ===== electron_bomb (single ball) ==============================================

    private static void electronBombEffect(Player caster, int contextId, String channel, CompoundTag data) {
        switch (channel) {
            case "ball" -> {
                // The lifetime is capped at MAX_BALL_LIFE; for example, a life of 100 becomes 40,
                // and a life of 0 or less spawns no ball.
                int life = Math.min(data.getInt("life"), MAX_BALL_LIFE);
                Vec3 offset = ElectronBombSkill.readVec(data.getCompound("offset"));
                // A ball whose offset is 4 blocks or more from the caster is ignored.
                if (life > 0 && offset.length() < 4.0) {
                    MdBallEffects.spawn(caster, offset, life);
                }
            }
            // Single bomb rays use the default small-ray volume.
            case "ray" -> spawnRay(caster, ElectronBombSkill.readVec(data.getCompound("from")),
                    ElectronBombSkill.readVec(data.getCompound("to")));
        }
    }

    // ===== scatter_bomb (held salvo of seven) =======================================

    private static void scatterBombEffect(Player caster, int contextId, String channel, CompoundTag data) {
        boolean local = caster == Minecraft.getInstance().player;
        switch (channel) {
            case "start" -> {
                // The "start" channel only affects the local HUD state, so other players' casts do
                // nothing here.
                if (local) ScatterChargeState.start();
            }
            case "ball" -> {
                Vec3 offset = ElectronBombSkill.readVec(data.getCompound("offset"));
                if (offset.length() < 4.0) {
                    MdBallEffects.spawnHeld(caster, offset);
                }
            }
            case "end" -> {
                // Held balls are released before the salvo rays are drawn, and the HUD charge
                // state ends only for the local player.
                MdBallEffects.releaseHeld(caster);
                if (local) ScatterChargeState.end();
                ListTag rays = data.getList("rays", Tag.TAG_COMPOUND);
                // At most seven rays are read from the list, and each is checked again inside
                // spawnRay.
                for (int i = 0; i < Math.min(rays.size(), 7); i++) {
                    CompoundTag ray = rays.getCompound(i);
                    spawnRay(caster, ElectronBombSkill.readVec(ray.getCompound("from")),
                            ElectronBombSkill.readVec(ray.getCompound("to")), SCATTER_RAY_VOLUME);
                }
            }
        }
    }

    // ===== shared ray drawing =======================================================

    static void spawnRay(Player caster, Vec3 from, Vec3 to) {
        // Uses the default small-ray volume.
        spawnRay(caster, from, to, RAY_SMALL_VOLUME);
    }

    static void spawnRay(Player caster, Vec3 from, Vec3 to, float volume) {
        Vec3 delta = to.subtract(from);
        double length = delta.length();
        // Rays that are near zero length, longer than 40, or start more than 40 blocks from the
        // caster's feet position (not the eye) are dropped without sound or particles.
        if (length < 0.001 || length > MAX_DISTANCE || from.distanceTo(caster.position()) > MAX_DISTANCE) return;
        RayEffects.spawn(new RayEffect(MdRayStyles.SMALL, caster, from, delta, length));
        caster.level().playLocalSound(from.x, from.y, from.z, ModSounds.MD_RAY_SMALL.get(),
                SoundSource.PLAYERS, volume, 1.0f, false);
        // This line is only reached when the length is at least 0.001, so the normalised direction
        // is never zero.
        spawnParticles(caster, from, delta.normalize(), length);
    }

    /** Particles scattered along the first stretch of the ray. */
    private static void spawnParticles(Player caster, Vec3 from, Vec3 dir, double length) {
        RandomSource random = caster.getRandom();
        // For example, a 6-block ray scatters particles over its whole length, while a 30-block
        // ray only covers its first 10 blocks.
        double spread = Math.min(length, PARTICLE_SPREAD);
        for (int i = 0; i < RAY_PARTICLES; i++) {
            Vec3 p = from.add(dir.scale(random.nextDouble() * spread));
            // Each particle drifts randomly by at most 0.015 per axis.
            caster.level().addParticle(ModParticles.MD.get(), p.x, p.y, p.z,
                    (random.nextDouble() * 2 - 1) * 0.015,
                    (random.nextDouble() * 2 - 1) * 0.015,
                    (random.nextDouble() * 2 - 1) * 0.015);
        }
    }
}
