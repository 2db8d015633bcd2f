/*
 * Produces the reactor's client-side presentation each time the block entity ticker hands it a
 * reactor. tick first checks the player's level and the effect range. It then starts or keeps a
 * looping hum, spawns a one-off burst when the firing counter rises, adds per-tick firing
 * particles, and adds idle particles chosen by the reactor's display look. Firing counters and hum
 * sounds are kept per block entity in weak maps. The strongest shake of the current game tick goes
 * into two static fields that the camera-angle event reads to tremble the view, and logging out
 * resets all of this shared state.
 */
package com.bribevan.reactor.client;

import com.bribevan.client.effect.ArcEffects;
import com.bribevan.client.effect.ArcPatterns;
import com.bribevan.client.effect.PointArcEffect;
import com.bribevan.client.sound.MachineLoopSound;
import com.bribevan.reactor.CategoryReactorBlockEntity;
import com.bribevan.reactor.CategoryReactorRegistry;
import com.bribevan.reactor.CategoryReactorVisuals;
import com.bribevan.registry.ModParticles;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Per-category reactor presentation, driven client-side from the block entity ticker: idle
 * particle flavour, a burst as the reactor fires, a looping hum and a screen shake.
 */
@EventBusSubscriber(modid = "bribevan", value = Dist.CLIENT)
public final class CategoryReactorEffects {

    /** Peak extra roll in degrees, times the shake strength and the screen-effect setting. */
    private static final float MAX_SHAKE_DEGREES = 0.6f;

    private static final int BURST_WINDOW = 10;

    /**
     * The map holds its keys weakly, so an entry vanishes once its block entity is collected. The
     * sound's condition therefore captures only a WeakReference, because a strong reference inside
     * the value would keep its own key alive.
     */
    private static final Map<CategoryReactorBlockEntity, MachineLoopSound> HUMS = new WeakHashMap<>();
    /**
     * Holds the last firing counter seen for each reactor, so a rise that starts a new burst can
     * be spotted.
     */
    private static final Map<CategoryReactorBlockEntity, Integer> LAST_FIRING = new WeakHashMap<>();

    /** Shake state: written by the ticker, read by the camera event. */
    private static float shakeStrength;
    /**
     * Starts far in the past so that the camera check, which needs a shake recorded within the
     * last tick, fails until some reactor first shakes.
     */
    private static long shakeGameTime = -100L;

    private CategoryReactorEffects() {
    }

    /**
     * Reached through the block entity's client tick hook. It returns unless a local player exists
     * and the reactor is in the client's current level, so effects are never spawned into another
     * level.
     */
    static void tick(CategoryReactorBlockEntity be) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        var level = be.getLevel();
        if (player == null || level == null || level != mc.level) {
            return;
        }
        BlockPos pos = be.getBlockPos();
        Vec3 center = Vec3.atCenterOf(pos);
        double distSq = player.distanceToSqr(center);
        int firing = be.getFiringTicks();
        // The counter is recorded before the range check so an out-of-range reactor still tracks
        // it. Otherwise, walking into range mid-firing would compare against a stale value and
        // could replay an old burst.
        Integer previousFiring = LAST_FIRING.put(be, firing);
        if (!CategoryReactorVisuals.inEffectRange(distSq)) {
            return;
        }
        CategoryReactorVisuals.Look look = CategoryReactorVisuals.lookOf(be.getDisplayCategory().orElse(null));
        RandomSource random = level.random;

        updateHum(mc, be);

        if (firing > 0) {
            // A burst fires when the counter rises: 0 then 60 bursts, while 30 then 29 does not. A
            // reactor seen for the first time has no previous value, so only a counter of 50 or
            // more counts as fresh, and 20 on first sight stays quiet.
            boolean burst = previousFiring == null ? firing >= 50 : firing > previousFiring;
            if (burst) {
                burst(level, center, look, random);
            }
            firingTick(level, center, look, firing, random);
            // The square root of the squared distance gives the plain distance in blocks from the
            // block centre.
            float shake = CategoryReactorVisuals.shakeStrength(Math.sqrt(distSq), firing, 60);
            if (shake > 0f) {
                // The strongest reactor seen this tick wins.
                shakeStrength = shakeGameTime == level.getGameTime() ? Math.max(shakeStrength, shake) : shake;
                shakeGameTime = level.getGameTime();
            }
        }
        // Idle particles also run while firing, so a firing reactor with no factor category still
        // shows its look.
        if (be.getFactorCategory().isPresent() || firing > 0) {
            idle(level, be, look, random);
        }
    }

    // ---- hum ----------------------------------------------------------------

    private static void updateHum(Minecraft mc, CategoryReactorBlockEntity be) {
        if (!hums(be)) {
            return;
        }
        MachineLoopSound hum = HUMS.get(be);
        // A hum that the sound manager still reports as active is left alone. Otherwise a new
        // sound is made, which also replaces one that has stopped.
        if (hum != null && mc.getSoundManager().isActive(hum)) {
            return;
        }
        WeakReference<CategoryReactorBlockEntity> ref = new WeakReference<>(be);
        // The condition given to the sound is true only while the reactor is still referenced, not
        // removed, still humming and in the client's current level.
        var sound = new MachineLoopSound(CategoryReactorRegistry.SOUND_HUM.get(), be.getBlockPos(), 0.2f, () -> {
            CategoryReactorBlockEntity b = ref.get();
            return b != null && !b.isRemoved() && hums(b) && b.getLevel() == Minecraft.getInstance().level;
        });
        HUMS.put(be, sound);
        mc.getSoundManager().play(sound);
    }

    /** The reactor hums whenever it holds a category and some fuel. */
    private static boolean hums(CategoryReactorBlockEntity be) {
        return be.getFactorCategory().isPresent() && be.getTank().getFluidAmount() > 0;
    }

    // ---- idle flavour ---------------------------------------------------------

    private static void idle(net.minecraft.world.level.Level level, CategoryReactorBlockEntity be,
                             CategoryReactorVisuals.Look look, RandomSource random) {
        BlockPos pos = be.getBlockPos();
        Vec3 center = Vec3.atCenterOf(pos);
        // The liquid column's floor sits an eighth of a block above the block's base.
        double bot = pos.getY() + 0.125;
        // the displayed fill level, which also depends on the firing state
        double fill = CategoryReactorVisuals.displayedFill(
                be.getTank().getFluidAmount(), 30000, be.getFiringTicks(), 60);
        // The fill is floored at 0.25 so the column always has some height: a fill of 0 gives top
        // = bot + 0.1875, and a fill of 1 gives bot + 0.75.
        double top = bot + 0.75 * Math.max(fill, 0.25);
        // Because this is a switch statement, a new Look constant with no case here simply gets no
        // idle effect.
        switch (look) {
            case TELEPORTER -> {
                // portal motes through the fuel column, a faint spillover past the windows
                if (random.nextFloat() < 0.6f) {
                    level.addParticle(ParticleTypes.PORTAL, center.x, Mth.lerp(random.nextDouble(), bot, top),
                            center.z, (random.nextDouble() - 0.5) * 1.6, (random.nextDouble() - 0.6) * 0.8,
                            (random.nextDouble() - 0.5) * 1.6);
                }
                if (random.nextFloat() < 0.15f) {
                    Vec3 spillover = aroundWindows(center, random, 1.6);
                    level.addParticle(ParticleTypes.PORTAL, spillover.x, spillover.y, spillover.z,
                            random.nextDouble() - 0.5, random.nextDouble() - 0.5, random.nextDouble() - 0.5);
                }
            }
            case MELTDOWNER -> {
                // the pool breathing inside the cylinder, the odd ember blown past the glass
                for (int i = 0; i < 2; i++) {
                    Vec3 p = inColumn(center, random, 0.3, Mth.lerp(random.nextDouble(), bot, top));
                    level.addParticle(ModParticles.MD.get(), p.x, p.y, p.z, 0.0,
                            0.01 + random.nextDouble() * 0.02, 0.0);
                }
                if (random.nextFloat() < 0.12f) {
                    Vec3 spark = aroundWindows(center, random, 1.55);
                    // The drift points away from the centre at 0.02 horizontally, so each ember
                    // moves outward from its window.
                    Vec3 drift = spark.subtract(center).normalize().scale(0.02);
                    level.addParticle(ModParticles.MD.get(), spark.x, spark.y, spark.z, drift.x, 0.01, drift.z);
                }
            }
            case VECMANIP -> {
                // slow motes rising from the top of the fill
                if (random.nextFloat() < 0.25f) {
                    Vec3 p = inColumn(center, random, 0.6, top);
                    level.addParticle(ParticleTypes.WHITE_ASH, p.x, p.y, p.z, 0.0, 0.02, 0.0);
                }
            }
            case ELECTROMASTER -> {
                // arcs up the column, a rare one out to a corner, and the odd spark at the top
                if (random.nextInt(8) == 0) {
                    arc(level, inColumn(center, random, 0.5, bot + 0.05),
                            inColumn(center, random, 0.5, top), 4 + random.nextInt(4));
                }
                // About one tick in fifty, an arc runs from the centre out to a random corner.
                if (random.nextInt(50) == 0) {
                    arc(level, center, corner(center, random), 5 + random.nextInt(4));
                }
                if (random.nextFloat() < 0.1f) {
                    Vec3 p = inColumn(center, random, 0.5, top);
                    level.addParticle(ParticleTypes.ELECTRIC_SPARK, p.x, p.y, p.z, 0.0, 0.02, 0.0);
                }
            }
            case PHASE -> {
            }
        }
    }

    // ---- the burst -----------------------------------------------------------------

    private static void burst(net.minecraft.world.level.Level level, Vec3 center,
                              CategoryReactorVisuals.Look look, RandomSource random) {
        // An outward spray of end-rod stars, the same for every category.
        for (int i = 0; i < 24; i++) {
            // Each of the 24 stars gets a random direction at speed 0.15 to 0.3. Its vertical
            // speed is halved and nudged up by 0.05, so the spray flattens and lifts.
            Vec3 dir = randomDir(random).scale(0.15 + random.nextDouble() * 0.15);
            level.addParticle(ParticleTypes.END_ROD, center.x, center.y, center.z,
                    dir.x, dir.y * 0.5 + 0.05, dir.z);
        }
        // ...and the category's own particle.
        ParticleOptions particle = switch (look) {
            case TELEPORTER -> ParticleTypes.REVERSE_PORTAL;
            case MELTDOWNER -> ModParticles.MD.get();
            case VECMANIP -> ParticleTypes.CLOUD;
            case ELECTROMASTER -> ParticleTypes.ELECTRIC_SPARK;
            case PHASE -> ParticleTypes.END_ROD;
        };
        for (int i = 0; i < 50; i++) {
            Vec3 dir = randomDir(random).scale(0.1 + random.nextDouble() * 0.25);
            level.addParticle(particle, center.x, center.y, center.z, dir.x, dir.y * 0.4, dir.z);
        }
        // Only this look adds four longer corner arcs, lasting 8 to 13 ticks, on top of the
        // particles.
        if (look == CategoryReactorVisuals.Look.ELECTROMASTER) {
            for (int i = 0; i < 4; i++) {
                arc(level, center, corner(center, random), 8 + random.nextInt(6));
            }
        }
    }

    private static void firingTick(net.minecraft.world.level.Level level, Vec3 center,
                                   CategoryReactorVisuals.Look look, int firing, RandomSource random) {
        double capTop = center.y + 1.6;  // above the lid
        // Each firing tick, two end-rod particles rise from a 0.5-wide square at the cap at an
        // upward speed of 0.1 to 0.2.
        for (int i = 0; i < 2; i++) {
            level.addParticle(ParticleTypes.END_ROD,
                    center.x + (random.nextDouble() - 0.5) * 0.5, capTop,
                    center.z + (random.nextDouble() - 0.5) * 0.5,
                    0.0, 0.1 + random.nextDouble() * 0.1, 0.0);
        }
        switch (look) {
            case TELEPORTER -> level.addParticle(ParticleTypes.REVERSE_PORTAL,
                    center.x, capTop, center.z, (random.nextDouble() - 0.5) * 0.2, 0.15,
                    (random.nextDouble() - 0.5) * 0.2);
            case MELTDOWNER -> level.addParticle(ModParticles.MD.get(),
                    center.x, capTop, center.z, (random.nextDouble() - 0.5) * 0.1, 0.12,
                    (random.nextDouble() - 0.5) * 0.1);
            case VECMANIP -> level.addParticle(ParticleTypes.CLOUD,
                    center.x, capTop, center.z, (random.nextDouble() - 0.5) * 0.1, 0.12,
                    (random.nextDouble() - 0.5) * 0.1);
            case ELECTROMASTER -> {
                // Arcs appear only on ticks where the counter is a multiple of 5.
                if (firing % 5 == 0) {
                    arc(level, center, corner(center, random), 5 + random.nextInt(4));
                }
            }
            case PHASE -> {
            }
        }
    }

    /**
     * One {@link ArcPatterns#surroundThin()} arc between the two points, scaled down for gaps
     * shorter than 1.5 blocks.
     */
    private static void arc(net.minecraft.world.level.Level level, Vec3 from, Vec3 to, int life) {
        double span = from.distanceTo(to);
        // The arc is scaled by span / 1.5, capped at 1: a 0.75-block gap gives 0.5, and any gap of
        // 1.5 or more stays full size.
        ArcEffects.spawn(new PointArcEffect(level, ArcPatterns.surroundThin(), from, to)
                .scale(Math.min(1.0, span / 1.5)).life(life));
    }

    // -------------------------------------------------------------------------

    /** A random point in the column at the given height. */
    private static Vec3 inColumn(Vec3 center, RandomSource random, double width, double y) {
        return new Vec3(center.x + (random.nextDouble() - 0.5) * width,
                y, center.z + (random.nextDouble() - 0.5) * width);
    }

    /** Just outside one of the four glass windows. */
    private static Vec3 aroundWindows(Vec3 center, RandomSource random, double reach) {
        int side = random.nextInt(4);
        // Sides 0 and 1 are +x and -x, and sides 2 and 3 are +z and -z, with the along offset
        // applied on the other horizontal axis. For example, side 0 with reach 1.6 puts x at
        // centre + 1.6, z within 0.4 either way, and y within 0.4 of the centre.
        double dx = side == 0 ? 1 : side == 1 ? -1 : 0;
        double dz = side == 2 ? 1 : side == 3 ? -1 : 0;
        double along = (random.nextDouble() - 0.5) * 0.8;
        return new Vec3(center.x + dx * reach + dz * along,
                center.y + (random.nextDouble() - 0.5) * 0.8,
                center.z + dz * reach + dx * along);
    }

    /** One of the four corners around the cylinder, at a random height. */
    private static Vec3 corner(Vec3 center, RandomSource random) {
        double sx = random.nextBoolean() ? 1 : -1;
        double sz = random.nextBoolean() ? 1 : -1;
        // Each random sign picks a side, giving offsets of plus or minus 0.55 on both horizontal
        // axes at a height within 0.4 of the centre.
        return new Vec3(center.x + sx * 0.55, center.y + (random.nextDouble() - 0.5) * 0.8,
                center.z + sz * 0.55);
    }

    /**
     * Returns a unit vector uniform over the sphere: y is uniform in [-1, 1], the angle is
     * uniform, and the horizontal radius sqrt(1 - y*y) keeps the length at 1.
     */
    private static Vec3 randomDir(RandomSource random) {
        double theta = random.nextDouble() * Math.PI * 2;
        double y = random.nextDouble() * 2 - 1;
        double r = Math.sqrt(1 - y * y);
        return new Vec3(Math.cos(theta) * r, y, Math.sin(theta) * r);
    }

    // ---- screen shake --------------------------------------------------------------

    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        Minecraft mc = Minecraft.getInstance();
        // The view shakes only while the last recorded shake is at most one game tick old, so the
        // tremble stops a tick after reactors stop reporting one.
        if (mc.level == null || mc.level.getGameTime() - shakeGameTime > 1
                || shakeStrength <= 0f) {
            return;
        }
        // The peak scales with the player's screen-effect setting. Strength 0.5 at setting 1.0
        // gives 0.3 degrees of roll and 0.18 of pitch, while setting 0 turns the shake off.
        float scale = shakeStrength * MAX_SHAKE_DEGREES * mc.options.screenEffectScale().get().floatValue();
        if (scale <= 0f) {
            return;
        }
        // Roll and pitch tremble from two out-of-phase sines; yaw is left alone.
        double t = mc.level.getGameTime() + event.getPartialTick();
        event.setRoll(event.getRoll() + (float) Math.sin(t * 1.9) * scale);
        event.setPitch(event.getPitch() + (float) Math.sin(t * 2.7 + 1.3) * scale * 0.6f);
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Drop tracked hums and stale burst/shake state.
        HUMS.clear();
        LAST_FIRING.clear();
        shakeStrength = 0f;
        shakeGameTime = -100L;
    }
}
