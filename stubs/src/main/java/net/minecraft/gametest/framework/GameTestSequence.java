// Stand-in for the host (Minecraft): timed steps of a game test, advanced by its helper's tick.
package net.minecraft.gametest.framework;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.BooleanSupplier;

public class GameTestSequence {
    private final GameTestHelper helper;
    /**
     * Steps are only queued; nothing in this class polls them, unlike Minecraft, where the running
     * test ticks each sequence.
     */
    private final Deque<BooleanSupplier> steps = new ArrayDeque<>();

    GameTestSequence(GameTestHelper helper) {
        this.helper = helper;
    }

    public GameTestSequence thenIdle(int ticks) {
        int[] left = {ticks};
        steps.add(() -> --left[0] <= 0);
        return this;
    }

    public GameTestSequence thenExecute(Runnable action) {
        steps.add(() -> {
            action.run();
            return true;
        });
        return this;
    }

    public GameTestSequence thenExecuteAfter(int ticks, Runnable action) {
        return thenIdle(ticks).thenExecute(action);
    }

    public GameTestSequence thenWaitUntil(Runnable check) {
        steps.add(() -> {
            try {
                check.run();
                return true;
            } catch (GameTestAssertException e) {
                return false;
            }
        });
        return this;
    }

    public void thenSucceed() {
        thenExecute(helper::succeed);
    }
}
