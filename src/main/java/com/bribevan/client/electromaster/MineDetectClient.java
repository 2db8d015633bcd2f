/*
 * Shows a short-lived overlay of tinted boxes around detectable blocks near the local player,
 * started by an "effect" message to this skill's client context. start stores the level, range and
 * mode in static fields shared with the event handlers, scans at once and plays a sound. The tick
 * handler counts down the lifetime and rescans from the player's current position every fifth
 * unpaused tick, while the render handler redraws the cached list each frame. stop clears that
 * shared state on timeout, world change, logout or player clone, so every handler returns early
 * until the next start.
 */
package com.bribevan.client.electromaster;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.bribevan.ability.Skill;
import com.bribevan.ability.electromaster.Electromaster;
import com.bribevan.ability.electromaster.MineDetectRules;
import com.bribevan.ability.electromaster.MineDetectSkill;
import com.bribevan.client.context.ClientSkillContext;
import com.bribevan.client.context.ClientSkillContexts;
import com.bribevan.registry.ModSounds;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.sounds.EntityBoundSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Client runtime for Mine Detect.
 *
 * <ol>
 *   <li>Scans loaded chunk sections within range of the player for detectable ore blocks,
 *       collecting them as {@code Ore(position, color, distanceSqr)}.</li>
 *   <li>Computes each box's alpha from {@link MineDetectRules#alpha} using the distance to
 *       the player.</li>
 *   <li>Draws an axis-aligned box per block, colored by tool tier.</li>
 * </ol>
 *
 * <p>The scan is repeated every 5 ticks; frames in between draw from the cached list. Sections
 * that are all air or whose palette cannot contain a detectable block are skipped. If more than
 * 8400 ores are found, the list is sorted nearest-first and truncated.</p>
 */
@EventBusSubscriber(modid = "bribevan", value = Dist.CLIENT)
public final class MineDetectClient {

    /**
     * Volume of the entity-bound start sound, played at pitch 1.0.
     */
    private static final float SOUND_VOLUME = 0.5F;

    /** Per-side inset of each box relative to its 1x1x1 block cell. */
    private static final float BOX_MIN = 0.05F;
    /**
     * With BOX_MIN this leaves a 0.9-wide box per axis; a block at x=10 spans 10.05 to 10.95
     * before the camera offset is subtracted.
     */
    private static final float BOX_MAX = 0.95F;

    /**
     * Non-null once started; compared by identity with the client's current level to detect a
     * world switch, and cleared by stop.
     */
    private static ClientLevel level;
    /**
     * Remaining lifetime in unpaused client ticks; start sets it to 100.
     */
    private static int ticksLeft;
    /**
     * Client-side radius used both as the scan sphere and as the fade distance passed to
     * MineDetectRules.alpha.
     */
    private static float range;
    private static boolean advanced;
    /**
     * Reset to 0 by start because start scans immediately; the next rescan follows five ticks
     * later.
     */
    private static int ticksSinceScan;

    /**
     * Per-ore state cached between scans. {@code distanceSqr} is relative to the scan origin
     * and is only used for nearest-first sorting when the list is truncated.
     */
    private record Ore(BlockPos pos, int color, double distanceSqr) {}

    /**
     * Replaced wholesale by each scan with an unmodifiable list and read by the render handler;
     * empty means nothing is drawn.
     */
    private static List<Ore> ores = List.of();

    private MineDetectClient() {}

    /**
     * Must run before contexts for this skill id are created, so each one becomes a
     * MineDetectContext.
     */
    static void setup() {
        ClientSkillContexts.registerFactory(Electromaster.MINE_DETECT.getId(), MineDetectContext::new);
    }

    // ------------------------------------------------------------------ context

    private static final class MineDetectContext extends ClientSkillContext {

        MineDetectContext(int contextId, Skill skill, int slot) {
            super(contextId, skill, slot);
        }

        @Override
        protected void onMessage(String channel, CompoundTag data) {
            // Other channels are ignored; a repeated "effect" message restarts the timer and
            // rescans, and absent keys read as 0 and false.
            if ("effect".equals(channel)) {
                start(data.getFloat("range"), data.getBoolean("advanced"));
            }
        }
    }

    // --------------------------------------------------------------- lifecycle

    private static void start(float serverRange, boolean advancedMode) {
        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        // Without a player or level the call changes nothing, so an effect already running
        // continues unchanged.
        if (player == null || mc.level == null) {
            return;
        }
        // Assigned before scan, which reads the level and range fields.
        level = mc.level;
        range = MineDetectRules.clientRange(serverRange);
        advanced = advancedMode;
        ticksLeft = 100;
        ticksSinceScan = 0;
        scan(player.position()); // immediate first scan so the overlay isn't empty on the first frame
        // Bound to the player entity, so the sound follows them as they move.
        mc.getSoundManager().play(new EntityBoundSoundInstance(
                ModSounds.MINE_DETECT.get(), SoundSource.PLAYERS,
                SOUND_VOLUME, 1.0F, player, player.getRandom().nextLong()));
    }

    /**
     * Clearing level makes the tick and render handlers return early; range and advanced stay as
     * they are until the next start overwrites them.
     */
    private static void stop() {
        level = null;
        ticksLeft = 0;
        ores = List.of();
    }

    private static boolean isActive() {
        return level != null && ticksLeft > 0;
    }

    // ------------------------------------------------------------------ scanning

    private static void scan(Vec3 origin) {
        // Squared radius so cells can be tested without a square root; a range of 16 gives 256.
        double r2 = (double) range * range;
        // Box around the sphere; with origin.x=-3.2 and range 16, minX=floor(-19.2)=-20 and
        // maxX=floor(12.8)=12.
        int minX = Mth.floor(origin.x - range);
        int maxX = Mth.floor(origin.x + range);
        // Clamp to the level's build height so the section walk stays inside the level.
        int minY = Math.max(level.getMinBuildHeight(), Mth.floor(origin.y - range));
        // The maximum build height is exclusive, hence the -1.
        int maxY = Math.min(level.getMaxBuildHeight() - 1, Mth.floor(origin.y + range));
        int minZ = Mth.floor(origin.z - range);
        int maxZ = Mth.floor(origin.z + range);
        List<Ore> found = new ArrayList<>();
        // The arithmetic shift floors toward negative infinity, so -20>>4 is -2 and 12>>4 is 0,
        // giving chunk columns -2 to 0.
        for (int cx = minX >> 4; cx <= maxX >> 4; cx++) {
            for (int cz = minZ >> 4; cz <= maxZ >> 4; cz++) {
                // getChunk(..., false) returns null for chunks that aren't loaded - simply skipped.
                LevelChunk chunk = level.getChunkSource().getChunk(cx, cz, false);
                if (chunk == null) {
                    continue;
                }
                LevelChunkSection[] sections = chunk.getSections();
                for (int sy = minY >> 4; sy <= maxY >> 4; sy++) {
                    // Converts the section's Y coordinate into this chunk's array index, which
                    // counts from the level's lowest section.
                    int index = level.getSectionIndexFromSectionY(sy);
                    if (index < 0 || index >= sections.length) {
                        continue;
                    }
                    LevelChunkSection section = sections[index];
                    // Skip all-air sections and sections whose palette can't hold a detectable block.
                    if (section.hasOnlyAir() || !section.maybeHas(MineDetectSkill::isDetectable)) {
                        continue;
                    }
                    // Each range is clipped to both the scan box and the section's own 16 blocks;
                    // for cx=-2 the section spans -32 to -17 and minX=-20 narrows it to -20 to
                    // -17.
                    scanSection(section, origin, r2,
                            Math.max(minX, cx << 4), Math.min(maxX, (cx << 4) + 15),
                            Math.max(minY, sy << 4), Math.min(maxY, (sy << 4) + 15),
                            Math.max(minZ, cz << 4), Math.min(maxZ, (cz << 4) + 15),
                            found);
                }
            }
        }
        // Only lists over 8400 are sorted; the kept entries are the nearest to the scan origin at
        // scan time, and the subList view is copied on the next line.
        if (found.size() > 8400) {
            found.sort(Comparator.comparingDouble(Ore::distanceSqr));
            found = found.subList(0, 8400);
        }
        ores = List.copyOf(found);
    }

    private static void scanSection(LevelChunkSection section, Vec3 origin, double r2,
                                    int x0, int x1, int y0, int y1, int z0, int z1, List<Ore> out) {
        // Bounds are inclusive world coordinates that lie inside this one section.
        for (int x = x0; x <= x1; x++) {
            // Distances are measured to block centres, hence the +0.5.
            double dx = x + 0.5 - origin.x;
            for (int y = y0; y <= y1; y++) {
                double dy = y + 0.5 - origin.y;
                for (int z = z0; z <= z1; z++) {
                    double dz = z + 0.5 - origin.z;
                    double d2 = dx * dx + dy * dy + dz * dz;
                    // Cells outside the sphere are dropped before the block state is read.
                    if (d2 > r2) {
                        continue;
                    }
                    // The mask turns world coordinates into section-local 0-15, including
                    // negatives: -20 & 15 is 12.
                    BlockState state = section.getBlockState(x & 15, y & 15, z & 15);
                    if (!MineDetectSkill.isDetectable(state)) {
                        continue;
                    }
                    // The colour depends on the advanced flag and the block's tool tier, resolved
                    // to a packed RGB value that renderBox unpacks.
                    int index = MineDetectRules.colorIndex(advanced, MineDetectSkill.toolTier(state));
                    out.add(new Ore(new BlockPos(x, y, z), MineDetectRules.color(index), d2));
                }
            }
        }
    }

    // --------------------------------------------------------------- lifecycle

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // Nothing to do before a start or after a stop.
        if (level == null) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // Leaving or switching the world ends the effect.
        if (mc.player == null || mc.level != level) {
            stop();
            return;
        }
        // While paused both the countdown and the rescans freeze, so the effect outlasts the
        // pause.
        if (mc.isPaused()) {
            return;
        }
        // Pre-decrement: starting from 100, the 100th unpaused tick reaches 0 and ends the effect.
        if (--ticksLeft <= 0) {
            stop();
            return;
        }
        // Pre-increment, so the scan runs on the fifth tick since the last one and the counter
        // restarts.
        if (++ticksSinceScan >= 5) {
            ticksSinceScan = 0;
            scan(mc.player.position());
        }
    }

    // ------------------------------------------------------------------ render

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires for several stages per frame; drawing only at AFTER_LEVEL draws the
        // boxes once.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL
                || !isActive() || ores.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // Covers frames between a world change and the next tick's stop.
        if (mc.player == null || mc.level != level) {
            return;
        }
        // Fresh stack seeded with the frame's model-view matrix; box positions are supplied
        // camera-relative.
        PoseStack poseStack = new PoseStack();
        poseStack.mulPose(event.getModelViewMatrix());
        Matrix4f pose = poseStack.last().pose();
        Vec3 camera = event.getCamera().getPosition();
        // Fading uses the player's interpolated position for this frame rather than the camera or
        // the scan-time distance.
        Vec3 feet = mc.player.getPosition(event.getPartialTick().getGameTimeDeltaPartialTick(false));
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VertexConsumer consumer = buffers.getBuffer(MineDetectRenderType.ORE_BOX);
        for (Ore ore : ores) {
            BlockPos p = ore.pos();
            double distance = Math.sqrt(feet.distanceToSqr(p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5));
            // Scales the returned fraction to an alpha channel with truncation; 0.5 gives 127.
            int alpha = (int) (MineDetectRules.alpha(distance, range) * 255.0F);
            renderBox(consumer, pose,
                    (float) (p.getX() - camera.x), (float) (p.getY() - camera.y), (float) (p.getZ() - camera.z),
                    ore.color(), alpha);
        }
        // Flushes this render type's buffered quads now, within this stage.
        buffers.endBatch(MineDetectRenderType.ORE_BOX);
    }

    /** One axis-aligned box as six quads, each face carrying the full texture. */
    private static void renderBox(VertexConsumer c, Matrix4f pose, float x, float y, float z, int rgb, int alpha) {
        // Unpacks a 0xRRGGBB value into its channels.
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        float x0 = x + BOX_MIN, x1 = x + BOX_MAX;
        float y0 = y + BOX_MIN, y1 = y + BOX_MAX;
        float z0 = z + BOX_MIN, z1 = z + BOX_MAX;
        // Winding order does not affect visibility because the render type disables culling.
        quad(c, pose, r, g, b, alpha, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1); // -Y
        quad(c, pose, r, g, b, alpha, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0); // +Y
        quad(c, pose, r, g, b, alpha, x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0); // -Z
        quad(c, pose, r, g, b, alpha, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1); // +Z
        quad(c, pose, r, g, b, alpha, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0); // -X
        quad(c, pose, r, g, b, alpha, x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1); // +X
    }

    /** Emits one quad with corners a-b-c-d mapped to UV (0,0), (1,0), (1,1), (0,1). */
    private static void quad(VertexConsumer c, Matrix4f pose, int r, int g, int b, int a,
                             float ax, float ay, float az, float bx, float by, float bz,
                             float cx, float cy, float cz, float dx, float dy, float dz) {
        // Calls follow the POSITION_TEX_COLOR layout: position, then UV, then colour.
        c.addVertex(pose, ax, ay, az).setUv(0.0F, 0.0F).setColor(r, g, b, a);
        c.addVertex(pose, bx, by, bz).setUv(1.0F, 0.0F).setColor(r, g, b, a);
        c.addVertex(pose, cx, cy, cz).setUv(1.0F, 1.0F).setColor(r, g, b, a);
        c.addVertex(pose, dx, dy, dz).setUv(0.0F, 1.0F).setColor(r, g, b, a);
    }

    // --------------------------------------------------------------- lifecycle

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Leaving the server ends the effect.
        stop();
    }

    @SubscribeEvent
    public static void onPlayerClone(ClientPlayerNetworkEvent.Clone event) {
        // A replaced client player also ends the effect.
        stop();
    }
}
