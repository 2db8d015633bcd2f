package com.bribevan.client.screen.developer;

import com.bribevan.ability.develop.DevelopResult;
import com.bribevan.ability.develop.DevelopSession;

import net.minecraft.resources.ResourceLocation;

/**
 * 開発オーバーレイが必要とする情報とリクエストだけを取り出した境界。
 */
public interface DevelopLink {
    /**
     * A state read before attempt() changes may still belong to the previous request.
     */
    DevelopSession.State state();

    /**
     * DevelopTracker reads this only in the DEVELOPING phase, as a 0..1 fraction.
     */
    float progress();

    DevelopResult result();

    /** A counter that changes after every new request. */
    int attempt();

    // ── Commands ────────────────────────────────────────────────────────

    /** Development request for the given skill. */
    void startSkill(ResourceLocation skill);

    /** Development request for the next level. */
    void startLevel();

    /** Development request for the given category. */
    void startCategory(ResourceLocation category);

    /** 進行中の開発を中断する。 */
    void abort();

    // ── Optional views ──────────────────────────────────────────────────

    /** 表示用のエネルギー値。既定は 0。 */
    default int energy() {
        // Zero also when an implementation does not provide a value.
        return 0;
    }

    /** エネルギーが必要かどうか。既定は false。 */
    default boolean energyRequired() {
        return false;
    }

    /** 状態が開発中かどうか。 */
    default boolean isDeveloping() {
        // Looks only at state(), with no check against attempt().
        return state() == DevelopSession.State.DEVELOPING;
    }
}
