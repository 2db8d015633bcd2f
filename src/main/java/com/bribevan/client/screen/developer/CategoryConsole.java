/*
 * Scripted terminal text for the developer screen, driven by a queue of Step callbacks. The
 * constructor queues the boot script. Each render call first runs advance, which passes each step
 * the milliseconds since it began and drops it once it returns true, so output moves only while
 * the console is drawn. type, pause and instant build the queue, and lines holds the text the
 * steps write, mostly by rewriting the last line. Commands typed at the prompt go through execute,
 * and a learn request queues a polling step that mirrors DevelopTracker's phase until it succeeds
 * or fails.
 */
package com.bribevan.client.screen.developer;

import com.bribevan.ability.develop.CategoryLookup;
import com.bribevan.ability.develop.DevelopResult;
import com.bribevan.item.InductionFactorItem;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringUtil;

import org.lwjgl.glfw.GLFW;

/**
 * 開発コンソール。
 *
 * <p>はじめは起動に失敗する偽装シーケンスを流す。開発接続がある場合はその後に
 * コマンド入力を受け付け、{@code learn} またはカテゴリ名を打つと開発を開始して
 * 進行状態を行として出力する。</p>
 */
final class CategoryConsole {

    static final float LINE_HEIGHT = 10.0F;
    static final float MARGIN = 5.0F;

    /** 文字の大きさ。 */
    static final float TEXT_SCALE = 0.8F;

    private static final int MAX_LINES = 10;
    private static final long CHAR_MS = 10L;
    /** Cursor blink half-period (on for this long, off for this long). */
    private static final long CURSOR_BLINK_MS = 500L;
    /** コマンド入力の上限文字数。 */
    private static final int MAX_INPUT = 32;
    private static final String PROMPT = "OS > ";

    private final SkillTreeView view;
    /** 開発接続がない場合は null で、コマンド入力を受け付けない。 */
    private final @Nullable DevelopTracker tracker;
    private final int wrapWidth;
    private final RandomSource random = RandomSource.create();
    /**
     * Output text; render shows only the last MAX_LINES of it.
     */
    private final List<String> lines = new ArrayList<>();
    private final Deque<Step> steps = new ArrayDeque<>();
    /**
     * Start time of the head step, -1 until that step first runs.
     */
    private long stepStart = -1L;
    /**
     * Whether the input line is shown and keys edit it. After a command, only queued steps set it
     * again, so it returns once pending output has played.
     */
    private boolean prompt;
    private final StringBuilder input = new StringBuilder();
    /**
     * Set when a learn request starts and cleared only on failure. While it is set, execute does
     * not restore the prompt.
     */
    private boolean learning;
    /**
     * Set after the success message and a 500 ms pause; nothing clears it.
     */
    private boolean finished;

    CategoryConsole(SkillTreeView view, float width) {
        this.view = view;
        DevelopLink link = view.link();
        this.tracker = link == null ? null : new DevelopTracker(link);
        // The wrap width is in unscaled font units because text is drawn at TEXT_SCALE; a width of
        // 100 gives (100 - 10) / 0.8 = 112.
        this.wrapWidth = (int) ((width - MARGIN * 2F) / TEXT_SCALE);
        boot();
    }

    /** 偽装起動シーケンスを仕込む。 */
    private void boot() {
        type(tr("bribevan.developer.console.welcome"));
        type(tr("bribevan.developer.console.copyright"));
        type(Component.translatable("bribevan.developer.console.user_detected",
                view.player().getName()).getString());
        pause(400L);
        // 偽の起動進捗
        instant(() -> lines.add(""));
        for (int i = 1; i <= 6; i++) {
            // Each step shows about i * 10 with ±3 jitter, for example 27 to 33 for i = 3. The
            // values are drawn when the step is queued, not when it runs.
            int value = i * 10 + random.nextIntBetweenInclusive(-3, 3);
            instant(() -> setLast(value + "%"));
            pause(300L);
        }
        // The count always stalls between 64 and 67 before the failure message.
        int last = random.nextIntBetweenInclusive(64, 67);
        instant(() -> setLast(last + "%"));
        pause(300L);

        type(tr("bribevan.developer.console.boot_failed"));
        type(tr("bribevan.developer.console.invalid_cat"));
        // 開発接続がある場合のみ学習を案内する。
        if (tracker != null) {
            type(tr("bribevan.developer.console.learn_hint"));
            // コマンド入力の準備が整ってから現れる。
            instant(() -> prompt = true);
        }
    }

    /** 入力されたコマンドを解釈する。 */
    private void execute(String raw) {
        // Parrot the typed prompt before executing command
        lines.add(PROMPT + raw);
        // Input is normalized by CategoryLookup before matching. Blank input returns here with the
        // prompt still shown, leaving only the echoed line.
        String command = CategoryLookup.normalize(raw);
        if (command.isEmpty()) {
            return;
        }
        // コマンド出力中はプロンプトを伏せ、入力の欠片で見た目を汚さない。
        prompt = false;
        switch (command) {
            case "learn" -> startLearn(null);
            case "help" -> type(tr("bribevan.developer.console.help"));
            // Queued rather than run at once, so it also removes the echo and any output queued
            // before it.
            case "clear" -> instant(lines::clear);
            // Any other word is tried as a category name, and a match goes through the factor
            // check.
            default -> CategoryLookup.byName(command).ifPresentOrElse(
                    this::learnWithFactor,
                    () -> type(tr("bribevan.developer.console.invalid_command")));
        }
        // startLearn sets learning only when it actually sends a request. Otherwise the prompt
        // comes back after the output, as for other commands.
        if (!learning) {
            // 出力が流れ終わってからプロンプトを戻す。
            instant(() -> prompt = true);
        }
    }

    /** カテゴリ名で学習が指定された場合、カテゴリ因子の所持を確認してから開始する。 */
    private void learnWithFactor(ResourceLocation category) {
        // Without a link nothing is printed, and execute then restores the prompt.
        if (tracker == null || view.link() == null) {
            return;
        }
        if (InductionFactorItem.has(view.player(), category)) {
            startLearn(category);
        } else {
            type(tr("bribevan.developer.console.no_factor"));
        }
    }

    /** 開発を開始し、進行・完了をステップとして流す。 */
    private void startLearn(@Nullable ResourceLocation category) {
        DevelopTracker t = tracker;
        DevelopLink link = view.link();
        if (t == null || link == null) {
            return;
        }
        // Set at once, before the queued steps run, so execute sees it when this call returns.
        learning = true;
        type(tr("bribevan.developer.console.dev_begin"));
        // 開始の行を流してから開発要求を送る。
        instant(() -> {
            lines.add(progressLine(0F));
            // Sent inside a step, so the request goes out only after the begin message has
            // finished typing. With no category, the next level is requested.
            t.send(category == null ? link::startLevel : () -> link.startCategory(category));
        });
        // Polling step. It rewrites the progress line every frame, finishes on a terminal phase,
        // and queues its follow-up messages behind itself.
        steps.add(elapsed -> {
            DevelopTracker.Phase phase = t.phase();
            setLast(progressLine(t.progress()));
            if (phase == DevelopTracker.Phase.DONE) {
                type(tr("bribevan.developer.console.dev_succ"));
                pause(500L);
                instant(() -> finished = true);
                return true;
            }
            // NONE here means the request went unanswered past the tracker's timeout, and it is
            // reported as a failure.
            if (phase == DevelopTracker.Phase.FAILED || phase == DevelopTracker.Phase.NONE) {
                type(tr("bribevan.developer.console.dev_fail"));
                if (phase == DevelopTracker.Phase.FAILED
                        && t.result() != DevelopResult.NONE) {
                    type(tr(t.result().translationKey()));
                }
                instant(() -> {
                    learning = false;
                    prompt = true;
                });
                return true;
            }
            return false;
        });
    }

    /** 進行行。百分率を 2 桁以上で表し、完了前は 99 で止める。 */
    private static String progressLine(float progress) {
        // Capped at 99 until progress reaches 1, then 100, and zero-padded to two digits: 0.05
        // gives 05 and 0.999 gives 99.
        int percent = Math.min(99, (int) (progress * 100F));
        if (progress >= 1F) {
            percent = 100;
        }
        return Component.translatable("bribevan.developer.console.progress",
                String.format(Locale.ROOT, "%02d", percent)).getString();
    }

    /** 文を行単位でタイピング表示するステップを積む。1 文字あたり {@value CHAR_MS}ms。 */
    private void type(String text) {
        // Each wrapped line becomes its own step, typed at one character per 10 ms; a 25-character
        // line takes 250 ms.
        for (FormattedText part : view.font().getSplitter().splitLines(text, wrapWidth, Style.EMPTY)) {
            String line = part.getString();
            // An array so the lambda can flip it. The line is appended on the step's first run,
            // not when it is queued.
            boolean[] started = {false};
            steps.add(elapsed -> {
                if (!started[0]) {
                    started[0] = true;
                    lines.add("");
                }
                int chars = (int) Math.min(line.length(), elapsed / CHAR_MS);
                setLast(line.substring(0, chars));
                return chars >= line.length();
            });
        }
    }

    private void pause(long ms) {
        // elapsed counts from when this step reaches the head of the queue, so pauses add up in
        // sequence.
        steps.add(elapsed -> elapsed >= ms);
    }

    private void instant(Runnable action) {
        // Finishes on its first run, so consecutive instant steps all run in the same advance
        // call.
        steps.add(elapsed -> {
            action.run();
            return true;
        });
    }

    private void setLast(String text) {
        if (lines.isEmpty()) {
            lines.add(text);
        } else {
            lines.set(lines.size() - 1, text);
        }
    }

    /**
     * ステップを進める。未完了のステップに当たるまで、1 回の呼び出しで最大 64 個の
     * ステップを片付ける。
     */
    private void advance() {
        long now = Util.getMillis();
        // The guard limits each call to 64 finished steps; whatever is left continues on the next
        // frame.
        for (int guard = 0; guard < 64 && !steps.isEmpty(); guard++) {
            if (stepStart < 0L) {
                // Every step in one call shares now, so a step that starts right after another
                // completes begins at elapsed 0.
                stepStart = now;
            }
            // A false result leaves the step at the head and keeps its start time.
            if (!steps.peekFirst().run(now - stepStart)) {
                return;
            }
            steps.pollFirst();
            stepStart = -1L;
        }
    }

    private static String tr(String key) {
        return Component.translatable(key).getString();
    }

    boolean isFinished() {
        return finished;
    }

    /** 学習中で、まだ完了していない間は true。 */
    boolean isHolding() {
        // Becomes false again after a failed learn, which clears learning, or after success, which
        // sets finished.
        return learning && !finished;
    }

    boolean capturesKeys() {
        // Keys are captured only when a development link exists; without one the prompt never
        // appears.
        return tracker != null;
    }

    /**
     * コンソールを描く。常に最新 {@value MAX_LINES} 行を表示する。プロンプト中は
     * その次の行にカーソル付きの入力欄を出す。
     */
    void render(GuiGraphics g, float x, float y) {
        // Steps advance here, so output timing follows how often the console is drawn.
        advance();
        List<String> shown = new ArrayList<>(lines);
        if (prompt) {
            // The underscore shows for 500 ms, then hides for 500 ms.
            boolean cursor = Util.getMillis() / CURSOR_BLINK_MS % 2L == 0L;
            shown.add(PROMPT + input + (cursor ? "_" : ""));
        }
        // The prompt line counts toward the 10 rows, so it pushes the oldest line off the top.
        int from = Math.max(0, shown.size() - MAX_LINES);
        Font font = view.font();
        for (int i = from; i < shown.size(); i++) {
            TreeDraw.text(g, font, Component.literal(shown.get(i)),
                    x + MARGIN, y + MARGIN + (i - from) * LINE_HEIGHT,
                    TEXT_SCALE, 0xFFFFFFFF, TreeDraw.Align.LEFT);
        }
    }

    // ── Input ─────────────────────────────────────────────────────────────

    /** プロンプトが出ていない間は入力を受け付けない。 */
    boolean keyPressed(int keyCode) {
        if (!prompt) {
            // Consume keys while the prompt is hidden
            return true;
        }
        switch (keyCode) {
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                String raw = input.toString();
                // Input is cleared before execute runs, and execute may queue the prompt again.
                input.setLength(0);
                execute(raw);
            }
            case GLFW.GLFW_KEY_BACKSPACE -> {
                if (!input.isEmpty()) {
                    input.setLength(input.length() - 1);
                }
            }
            default -> {
            }
        }
        // Every key is reported as handled, including keys not listed above.
        return true;
    }

    boolean charTyped(char c) {
        // Characters are dropped once 32 have been entered, or when chat would not allow them.
        if (prompt && input.length() < MAX_INPUT && StringUtil.isAllowedChatCharacter(c)) {
            input.append(c);
        }
        return true;
    }

    /** タイミングで進むステップ。完了時に true を返す。 */
    @FunctionalInterface
    private interface Step {
        boolean run(long elapsed);
    }
}
