/*
 * Runs a client-side input mode that takes over the use key while active and walks the player
 * through a fixed sequence: right-click a matrix or node as the source, type a password in
 * FreqPasswordScreen, then right-click a node (for a matrix source) or a block that is neither
 * node nor matrix (for a node source). That final click sends one WirelessActionPayload to the
 * server. All state lives in static fields shared by the input, tick, screen and render handlers,
 * so only one session exists at a time. start must run first. passwordEntered and onResult move
 * the step forward. A hotbar change, the idle timeout or opening the pause menu ends the session.
 */
package com.bribevan.client;

import com.bribevan.client.screen.wireless.FreqPasswordScreen;
import com.bribevan.network.WirelessActionPayload;
import com.bribevan.wireless.MatrixBlock;
import com.bribevan.wireless.NodeBlock;
import com.bribevan.wireless.WirelessActions;
import com.bribevan.wireless.WirelessResult;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The FreqTransmitter's itemless input state machine. While active it OWNS the use key:
 *   pick source → enter owner password → (matrix: pick node | node: pick target)
 * and sends the single right-click action. It exits on the pause menu, idle
 * timeout or a hotbar change.
 */
@EventBusSubscriber(modid = "bribevan", value = Dist.CLIENT)
public final class FreqTransmitterMode {
    private FreqTransmitterMode() {}

    /**
     * Idle limit: 30 s × 20 ticks = 600 ticks. idleTicks counts it in every step except WAITING.
     */
    private static final int TIMEOUT_TICKS = 30 * 20;   // 30 s of no action
    /**
     * 3 s × 20 = 60 ticks to wait for onResult. After that the step falls back to PICK_TARGET and
     * the mode stays active.
     */
    private static final int WAIT_TICKS = 3 * 20;       // give up waiting for a result

    /**
     * PASSWORD covers the time the password screen is open. WAITING ends only through onResult or
     * the wait timer.
     */
    private enum Step { PICK_SOURCE, PASSWORD, PICK_TARGET, WAITING }

    private static boolean active;
    private static Step step = Step.PICK_SOURCE;
    /**
     * Holds the matrix origin or the clicked node from PICK_SOURCE. sourceIsMatrix says which one
     * it is, and so which target pickTarget accepts.
     */
    private static BlockPos source = BlockPos.ZERO;
    private static boolean sourceIsMatrix;
    private static String password = "";
    /**
     * slot is the hotbar index captured by start; any later change stops the mode. idleTicks and
     * waitTicks are the two timers advanced by onClientTick.
     */
    private static int slot, idleTicks, waitTicks;
    /**
     * Error line drawn in red as a third overlay row. When it is empty the overlay has two rows.
     */
    private static Component notice = Component.empty();

    public static boolean isActive() { return active; }

    /**
     * Does nothing without a player. waitTicks is not touched here because it is zeroed on
     * entering WAITING.
     */
    public static void start() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        active = true;
        slot = mc.player.getInventory().selected;
        reset();
    }

    /**
     * Clears the password so it does not outlive the session. step and source stay as they are
     * until the next start resets them.
     */
    public static void stop() {
        active = false;
        password = "";
        notice = Component.empty();
    }

    /**
     * Returns to PICK_SOURCE without changing active, slot or source.
     */
    private static void reset() {
        step = Step.PICK_SOURCE;
        password = "";
        idleTicks = 0;
        notice = Component.empty();
    }

    /** Called by the password screen once a password is entered. */
    public static void passwordEntered(String entered) {
        password = entered;
        step = Step.PICK_TARGET;
        // Zeroing idleTicks gives the player a fresh 600 ticks to pick the target.
        idleTicks = 0;
        notice = Component.empty();
    }

    /** The password screen was cancelled — back to start, stay active. */
    public static void passwordCancelled() {
        // A cancel that arrives after the mode has stopped leaves the state alone.
        if (active) reset();
    }

    /** Result feedback from the server — NO AUTO-RETRY on a wrong password. */
    public static void onResult(WirelessResult result) {
        // Results that arrive outside WAITING are ignored, for example after the wait timer has
        // already fallen back to PICK_TARGET.
        if (!active || step != Step.WAITING) return;
        if (result.ok()) {
            stop();
        } else if (result == WirelessResult.WRONG_PASSWORD) {
            reset();   // clear everything, require a fresh pick + password
        } else {
            // Source and password are kept, so the next target click resends with the same
            // credentials.
            step = Step.PICK_TARGET;   // any other failure: pick again
            idleTicks = 0;
        }
    }

    // --- Input ---

    @SubscribeEvent
    public static void onUseKey(InputEvent.InteractionKeyMappingTriggered event) {
        // Only the use action is taken over; attack and pick-block pass through. The cancel comes
        // before the screen and level checks, so the use key does nothing else while the mode is
        // active, even when the click is then ignored.
        if (!active || !event.isUseItem()) return;
        event.setCanceled(true);
        event.setSwingHand(false);

        Minecraft mc = Minecraft.getInstance();
        if (mc.screen != null || mc.level == null) return;
        // Clicks during PASSWORD or WAITING are swallowed with no effect.
        if (step != Step.PICK_SOURCE && step != Step.PICK_TARGET) return;
        // Clicks on air or entities do nothing. The idle timer keeps running here, because
        // idleTicks is reset only after a block hit.
        if (!(mc.hitResult instanceof BlockHitResult hit)
                || hit.getType() != HitResult.Type.BLOCK) return;

        BlockPos pos = hit.getBlockPos();
        idleTicks = 0;
        if (step == Step.PICK_SOURCE) pickSource(mc, pos);
        else pickTarget(mc, pos);
    }

    private static void pickSource(Minecraft mc, BlockPos pos) {
        // A non-null matrix origin takes priority. Only otherwise is the clicked block tested for
        // NodeBlock.
        BlockPos matrix = MatrixBlock.originAt(mc.level, pos);
        if (matrix != null) {
            source = matrix;
            sourceIsMatrix = true;
        } else if (mc.level.getBlockState(pos).getBlock() instanceof NodeBlock) {
            // immutable() keeps a position that cannot change if the hit position is a mutable
            // one.
            source = pos.immutable();
            sourceIsMatrix = false;
        } else {
            notice = Component.translatable("bribevan.terminal.freq.not_source");
            return;
        }
        // The step becomes PASSWORD before the screen opens, so further clicks are swallowed and
        // the overlay shows the authentication line.
        step = Step.PASSWORD;
        notice = Component.empty();
        mc.setScreen(new FreqPasswordScreen(sourceIsMatrix));
    }

    private static void pickTarget(Minecraft mc, BlockPos pos) {
        boolean targetIsNode = mc.level.getBlockState(pos).getBlock() instanceof NodeBlock;
        WirelessActionPayload payload;

        if (sourceIsMatrix) {
            // Authenticate the matrix, then pick the node into it.
            if (!targetIsNode) {
                notice = Component.translatable("bribevan.terminal.freq.need_node");
                return;
            }
            // For a matrix source, the clicked node is the payload position, and the matrix origin
            // and password travel as the source credentials.
            payload = new WirelessActionPayload(
                    WirelessActions.Action.NODE_JOIN, pos.immutable(),
                    Optional.of(source), password, "");
        } else {
            // Link the node to a machine — anything except a node or a matrix.
            if (targetIsNode || MatrixBlock.originAt(mc.level, pos) != null) {
                notice = Component.translatable("bribevan.terminal.freq.need_machine");
                return;
            }
            payload = new WirelessActionPayload(
                    WirelessActions.Action.USER_LINK, pos.immutable(),
                    Optional.of(source), password, "");
        }
        // Entering WAITING with waitTicks = 0 starts the 60-tick timer. Clearing notice removes
        // any earlier error row.
        PacketDistributor.sendToServer(payload);
        step = Step.WAITING;
        waitTicks = 0;
        notice = Component.empty();
    }

    // --- Lifecycle ---

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (!active) return;
        Minecraft mc = Minecraft.getInstance();
        // A missing player or a different selected hotbar slot ends the session at once, whatever
        // the step.
        if (mc.player == null || mc.player.getInventory().selected != slot) {
            stop();
            return;
        }
        if (step == Step.WAITING) {
            // No result in time — go back to picking a target.
            if (++waitTicks > WAIT_TICKS) step = Step.PICK_TARGET;
            return;
        }
        // The timeout fires on the 601st idle tick. The message goes to the action bar, and an
        // open password screen is closed along with the mode.
        if (++idleTicks > TIMEOUT_TICKS) {
            mc.player.displayClientMessage(
                    Component.translatable("bribevan.terminal.freq.timeout"), true);
            if (mc.screen instanceof FreqPasswordScreen) mc.setScreen(null);
            stop();
        }
    }

    @SubscribeEvent
    public static void onScreenOpening(ScreenEvent.Opening event) {
        // Other screens, the password screen included, leave the mode running.
        if (active && event.getNewScreen() instanceof PauseScreen) {
            stop();
        }
    }

    // --- Overlay (shown also on the password screen) ---

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (!active || mc.options.hideGui) return;
        // The overlay draws over the HUD and over the password screen, but not under any other
        // screen.
        if (mc.screen != null && !(mc.screen instanceof FreqPasswordScreen)) return;

        Font font = mc.font;
        GuiGraphics g = event.getGuiGraphics();
        Component title = Component.translatable("bribevan.terminal.freq.title");
        Component line = line();
        // The box width follows the wider of the title and the step line, plus 4 px of padding on
        // each side.
        int width = Math.max(font.width(title), font.width(line));
        // For example, with a line height of 9, two rows give a 24 px box and three rows give 33
        // px.
        int lines = notice.getString().isEmpty() ? 2 : 3;
        int height = lines * font.lineHeight + 6;
        int x = 2, y = 2;

        // Draws a translucent dark backdrop. Text rows start 3 px in and sit lineHeight + 1 apart.
        g.fill(x, y, x + width + 8, y + height, 0x58050A12);
        g.drawString(font, title, x + 4, y + 3, 0xFF7FE0FF, false);
        g.drawString(font, line, x + 4, y + 3 + font.lineHeight + 1, 0xE6FFFFFF, false);
        if (!notice.getString().isEmpty()) {
            g.drawString(font, notice, x + 4, y + 3 + 2 * (font.lineHeight + 1), 0xFFFF8080, false);
        }
    }

    /**
     * The PASSWORD and PICK_TARGET wording depends on whether the source is a matrix.
     */
    private static Component line() {
        return switch (step) {
            case PICK_SOURCE -> Component.translatable("bribevan.terminal.freq.step1");
            case PASSWORD -> Component.translatable(
                    sourceIsMatrix ? "bribevan.terminal.freq.auth_matrix"
                                   : "bribevan.terminal.freq.auth_node");
            case PICK_TARGET -> Component.translatable(
                    sourceIsMatrix ? "bribevan.terminal.freq.step2_matrix"
                                   : "bribevan.terminal.freq.step2_node");
            case WAITING -> Component.translatable("bribevan.terminal.freq.sending");
        };
    }
}
