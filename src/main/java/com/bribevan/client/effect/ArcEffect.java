package com.bribevan.client.effect;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.random.RandomGenerator;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A single procedural arc effect: a {@link ArcPattern} set that wiggles/flickers over its lifetime
 * ({@code tick}) and is rendered each frame at its fixed origin — shooter's eye with the shooter's
 * rotation captured at spawn, offset to the first/third-person hand.
 */
public final class ArcEffect implements LiveArc {

    /** First-person hand-origin shift. */
    private static final Vec3 HAND_FIRST_PERSON = new Vec3(-0.05, -0.25, 0.2);
    /** Third-person hand-origin shift. */
    private static final Vec3 HAND_THIRD_PERSON = new Vec3(0.15, -0.8, 0.23);

    private final Player shooter;
    private final ArcPattern[] patterns;
    // Origin + rotation are captured once at spawn.
    private final double x;
    private final double y;
    private final double z;
    private final float yaw;
    private final float pitch;
    private double length;
    private int life = 10;
    private double texWiggle = 0.7;
    private double showWiggle = 0.1;
    private double hideWiggle = 0.4;
    private int age;
    private int patternIndex;
    private boolean visible = true;

    /**
     * Eye position, head yaw and pitch are read once here, so the arc stays where it was fired
     * even if the shooter moves or turns.
     */
    public ArcEffect(Player shooter, ArcPattern[] patterns, double length) {
        this.shooter = shooter;
        this.patterns = patterns;
        this.length = length;
        Vec3 eyes = shooter.getEyePosition();
        this.x = eyes.x;
        this.y = eyes.y;
        this.z = eyes.z;
        this.yaw = shooter.getYHeadRot();
        this.pitch = shooter.getXRot();
    }

    /**
     * Age counts from 1 on the first tick, so a life of 10 gives 9 ticks that return true and
     * removes the effect on the 10th; a life of 1 or less removes it on its first tick.
     */
    public ArcEffect life(int ticks) {
        this.life = ticks;
        return this;
    }

    public ArcEffect wiggle(double texWiggle, double showWiggle, double hideWiggle) {
        this.texWiggle = texWiggle;
        this.showWiggle = showWiggle;
        this.hideWiggle = hideWiggle;
        return this;
    }

    /** Replaces the effect length (blocks). */
    public ArcEffect length(double length) {
        this.length = length;
        return this;
    }

    /** The player that spawned this effect. */
    public Player shooter() {
        return shooter;
    }

    @Override
    public boolean tick(RandomGenerator rand) {
        if (++age >= life) {
            return false;
        }
        // Patterns must be non-empty: nextInt(0) throws, and render indexes patterns[0] before any
        // tick.
        if (rand.nextDouble() < texWiggle) {
            patternIndex = rand.nextInt(patterns.length);
        }
        // The flip chance depends on the current state: a visible arc hides with chance
        // showWiggle, and a hidden one reappears with chance hideWiggle. Only one double is drawn
        // per tick either way.
        if (visible ? rand.nextDouble() < showWiggle : rand.nextDouble() < hideWiggle) {
            visible = !visible;
        }
        return true;
    }

    @Override
    public Level level() {
        return shooter.level();
    }

    @Override
    public void render(PoseStack poseStack, VertexConsumer consumer, Vec3 camera, float partialTick,
            RandomGenerator rand) {
        if (!visible) {
            return;
        }
        poseStack.pushPose();
        poseStack.translate(x - camera.x, y - camera.y, z - camera.z);
        // Rotate into the shooter's view frame, then offset to the hand position.
        poseStack.mulPose(Axis.YP.rotationDegrees(-(yaw + 90f)));
        poseStack.mulPose(Axis.ZP.rotationDegrees(-pitch));
        // Chosen every frame, so switching camera view moves the origin of a live arc. The offset
        // is applied after the rotation, so it is in the shooter's view frame.
        Vec3 hand = isLocalFirstPerson() ? HAND_FIRST_PERSON : HAND_THIRD_PERSON;
        poseStack.translate(hand.x, hand.y, hand.z);

        LiveArc.drawPattern(patterns[patternIndex], length, poseStack, consumer, rand);
        poseStack.popPose();
    }

    /** True only for the local player viewed in first person (origin at the hand). */
    private boolean isLocalFirstPerson() {
        Minecraft mc = Minecraft.getInstance();
        return shooter == mc.player && mc.options.getCameraType().isFirstPerson();
    }
}
