/*
 * Turns the link's state into an overlay phase for one request at a time. send stores the link's
 * attempt counter and the current time. phase then reports WAITING until that counter changes, and
 * after that it reads the link's own state. An unanswered request falls back to NONE after 5 s,
 * and progress and abort both depend on the phase.
 */
package com.bribevan.client.screen.developer;

import com.bribevan.ability.develop.DevelopResult;

import net.minecraft.Util;

/**
 * 開発の開始・進行・終了を追うトラッカー。
 *
 * <p>送信直後の状態は前回の終了状態のままかもしれないため、送信時の試行カウンタを
 * 覚えておき、その値が変わったときだけ接続側の状態を信用する。</p>
 *
 * <p>返答が {@link #TIMEOUT_MS} を超えて来なければ、要求は届かなかったものとして
 * {@link Phase#NONE} に畳む。</p>
 */
final class DevelopTracker {

    /** Abandon a request the server never answered for this long. */
    private static final long TIMEOUT_MS = 5000L;

    private final DevelopLink link;
    private boolean sent;
    /**
     * The attempt counter read just before the request ran; any different value later means the
     * server answered.
     */
    private int sentAttempt;
    private long sentTime;

    /** オーバーレイの描画に必要な段階。 */
    enum Phase {
        /** 何も送っていない、または返答待ちのまま畳んだ状態。 */
        NONE,
        /** 送信したが、サーバーの返答がまだ届いていない。 */
        WAITING,
        DEVELOPING,
        DONE,
        FAILED
    }

    DevelopTracker(DevelopLink link) {
        this.link = link;
    }

    /** 送信時の試行カウンタと時刻を覚えてから、開発要求を呼び出す。 */
    void send(Runnable request) {
        sent = true;
        sentAttempt = link.attempt();
        sentTime = Util.getMillis();
        request.run();
    }

    /** 現在の段階を返す。返答待ちが時間切れになったら NONE に畳む。 */
    Phase phase() {
        if (!sent) {
            return Phase.NONE;
        }
        if (link.attempt() == sentAttempt) {
            if (Util.getMillis() - sentTime > TIMEOUT_MS) {
                // Clearing sent makes later calls return NONE at once, for example when a request
                // sent at attempt 4 still shows 4 after 5001 ms.
                sent = false;
                return Phase.NONE;
            }
            return Phase.WAITING;
        }
        return switch (link.state()) {
            case DEVELOPING -> Phase.DEVELOPING;
            case DONE -> Phase.DONE;
            // An IDLE state after the attempt has changed is reported as FAILED.
            case FAILED, IDLE -> Phase.FAILED;
        };
    }

    boolean isBusy() {
        Phase p = phase();
        return p == Phase.WAITING || p == Phase.DEVELOPING;
    }

    float progress() {
        return switch (phase()) {
            case DEVELOPING -> link.progress();
            case DONE -> 1F;
            default -> 0F;
        };
    }

    DevelopResult result() {
        return link.result();
    }

    void abort() {
        // The abort reaches the link only while developing, not while waiting.
        if (phase() == Phase.DEVELOPING) {
            link.abort();
        }
    }
}
