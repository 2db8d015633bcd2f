package com.bribevan.client.electromaster;

import com.bribevan.ability.electromaster.Electromaster;
import com.bribevan.client.context.SkillEffects;
import com.bribevan.client.effect.ArcEffect;
import com.bribevan.client.effect.ArcEffects;
import com.bribevan.client.effect.ArcPatterns;
import com.bribevan.client.effect.PointArcEffect;
import com.bribevan.registry.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.EntityBoundSoundInstance;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Client-side effects for the Electromaster skills, registered into {@link SkillEffects} at client
 * setup. Arc Gen and Thunder Bolt render here on their "effect" channel; the other skills are
 * handled by their own client classes.
 */
@EventBusSubscriber(modid = "bribevan", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class ElectromasterClient {
    private static final float MAX_ARC_LENGTH = 20.0F;
    /** Render-side cap on how far an affected entity may be from the bolt's impact. */
    private static final double MAX_AOE_ARC_LENGTH = 12.0;

    private ElectromasterClient() {}

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Each skill id maps to one handler. The remaining skills register themselves in the setup
        // calls below.
        SkillEffects.register(Electromaster.ARC_GEN.getId(), ElectromasterClient::arcGenEffect);
        SkillEffects.register(Electromaster.CHARGING.getId(), ChargingClient::handle);
        SkillEffects.register(Electromaster.BODY_INTENSIFY.getId(), BodyIntensifyClient::handle);
        SkillEffects.register(Electromaster.THUNDER_BOLT.getId(), ElectromasterClient::thunderBoltEffect);
        SkillEffects.register(Electromaster.THUNDER_CLAP.getId(), ThunderclapClient::handle);
        RailgunClient.setup();
        MagMovementClient.setup();
        MagManipClient.setup();
        MineDetectClient.setup();
    }

    /** Weak arc of the server-sent range, clamped to the maximum arc length. */
    private static void arcGenEffect(Player caster, int contextId, String channel, CompoundTag data) {
        if (!"effect".equals(channel)) return;
        // Clamped to 0..20, so a sent 35 draws a 20-block arc and a negative value draws a
        // zero-length one. A missing key reads as 0.
        float range = Mth.clamp(data.getFloat("range"), 0.0F, MAX_ARC_LENGTH);
        ArcEffects.spawnWeakArc(caster, range);
        caster.level().playLocalSound(caster.getX(), caster.getY(), caster.getZ(),
                ModSounds.ARC_WEAK.get(), SoundSource.PLAYERS, 0.5F, 1.0F, false);
    }

    /** Bolt arcs from the caster, plus arcs from the impact point to each affected entity's eyes. */
    private static void thunderBoltEffect(Player caster, int contextId, String channel, CompoundTag data) {
        if (!"effect".equals(channel)) return;

        // The bolt: three arcs for width.
        for (int i = 0; i < 3; i++) {
            ArcEffects.spawn(new ArcEffect(caster, ArcPatterns.strongArc(), 20.0)
                    .life(20)
                    .wiggle(0.5, 0.2, 0.2));
        }

        // A missing "point" gives an empty tag whose coordinates read as 0, placing the impact at
        // the world origin.
        CompoundTag pointTag = data.getCompound("point");
        Vec3 point = new Vec3(pointTag.getDouble("x"), pointTag.getDouble("y"), pointTag.getDouble("z"));
        RandomSource random = caster.getRandom();
        // 15-24 tick lifetime so the arcs don't all expire on one uniform beat.
        for (int id : data.getIntArray("affected")) {
            // Ids not present in this client's level are skipped.
            Entity entity = caster.level().getEntity(id);
            if (entity == null) continue;
            Vec3 eyes = entity.getEyePosition();
            // For example, eyes 12.5 blocks from the impact point get no arc.
            if (eyes.distanceTo(point) > MAX_AOE_ARC_LENGTH) continue; // render-side cap
            ArcEffects.spawn(new PointArcEffect(caster.level(), ArcPatterns.aoeArc(), point, eyes)
                    .life(15 + random.nextInt(10)));
        }

        // Caster-bound: the sound follows the caster.
        Minecraft.getInstance().getSoundManager().play(new EntityBoundSoundInstance(ModSounds.ARC_STRONG.get(),
                SoundSource.PLAYERS, 0.6F, 1.0F, caster, random.nextLong()));
    }
}
