/*
 * Registers the vector deviation effect handler during client setup. A hit message plays a sound
 * at the caster's mid-body. A stop message reads the target's position and entity id, zeroes the
 * target's client velocity, spawns a ring of dust facing the line from the caster's eyes, and
 * plays a sound there. Any other channel is ignored.
 */
package com.bribevan.client.vecmanip;

import com.bribevan.ability.electromaster.MagMovementSkill;
import com.bribevan.ability.vecmanip.VecManip;
import com.bribevan.client.context.SkillEffects;
import com.bribevan.registry.ModSounds;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

import org.joml.Vector3f;

/**
 * 矢量偏转的客户端效果：命中音，以及停住目标时的粒子环与音效。
 */
@EventBusSubscriber(modid = "bribevan", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class VecDeviationClient {
    private VecDeviationClient() {
    }

    private static final int RING_POINTS = 12;
    private static final double RING_RADIUS = 0.35;
    /**
     * Pale blue-white dust at scale 0.6.
     */
    private static final DustParticleOptions RING_DUST =
            new DustParticleOptions(new Vector3f(0.85f, 0.9f, 1.0f), 0.6f);

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        SkillEffects.register(VecManip.VEC_DEVIATION.getId(), VecDeviationClient::effect);
    }

    private static void effect(Player caster, int contextId, String channel, CompoundTag data) {
        Level level = caster.level();
        if ("hit".equals(channel)) {
            // The sound plays at half the caster's height; the final false means it plays with no
            // distance delay.
            level.playLocalSound(caster.getX(), caster.getY() + caster.getBbHeight() * 0.5, caster.getZ(),
                    ModSounds.VM_VEC_DEVIATION.get(), SoundSource.PLAYERS, 0.5f, 1.0f, false);
            return;
        }
        if (!"stop".equals(channel)) {
            return;
        }
        Vec3 pos = MagMovementSkill.readVec(data, "pos");
        // The id may not match any entity loaded on the client, in which case only the ring and
        // sound play.
        Entity entity = level.getEntity(data.getInt("id"));
        if (entity != null) {
            entity.setDeltaMovement(Vec3.ZERO); // 客户端立即停住
        }
        // 环面朝向施法者眼睛到目标的方向；两者重合时朝上。
        ring(level, pos, pos.subtract(caster.getEyePosition()));
        level.playLocalSound(pos.x, pos.y, pos.z, ModSounds.VM_VEC_DEVIATION.get(),
                SoundSource.PLAYERS, 0.4f, 1.0f, false);
    }

    private static void ring(Level level, Vec3 center, Vec3 facing) {
        // A squared length below 1e-6, that is a distance under 0.001, counts as coincident and
        // falls back to +Y.
        Vec3 normal = facing.lengthSqr() < 1.0e-6 ? new Vec3(0, 1, 0) : facing.normalize();
        // The helper is swapped when the normal is nearly vertical, so the cross product stays
        // well defined.
        Vec3 helper = Math.abs(normal.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 u = normal.cross(helper).normalize();
        // u and normal are orthogonal unit vectors, so v is already unit length without
        // normalizing.
        Vec3 v = normal.cross(u);
        for (int i = 0; i < RING_POINTS; i++) {
            // 12 points, 30° apart, on a circle of radius 0.35 in the plane perpendicular to
            // normal.
            double angle = Math.PI * 2 * i / RING_POINTS;
            Vec3 point = center.add(u.scale(Math.cos(angle) * RING_RADIUS))
                    .add(v.scale(Math.sin(angle) * RING_RADIUS));
            level.addParticle(RING_DUST, point.x, point.y, point.z, 0, 0, 0);
        }
    }
}
