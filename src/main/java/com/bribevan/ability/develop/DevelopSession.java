package com.bribevan.ability.develop;

/**
 * La sesión de un run de developer: solo transiciones e invariantes.
 * {@link #begin} empieza el run, {@link #tick} avanza y dice cuándo se
 * completaron todos los stims, {@link #finish} la cierra con un resultado,
 * {@link #reject} la rechaza y {@link #cancel} la aborta.
 */
public final class DevelopSession {

    public enum State {
        /** Sin run. */
        IDLE,
        /** En curso. */
        DEVELOPING,
        /** Terminó con OK. */
        DONE,
        /** Terminó con un resultado que no es OK. */
        FAILED;

        public static State byOrdinal(int ordinal) {
            var values = values();
            return ordinal >= 0 && ordinal < values.length ? values[ordinal] : IDLE;
        }
    }

    /**
     * begin enters DEVELOPING from any state, finish leads to DONE or FAILED, reject to FAILED,
     * and cancel to IDLE. None of them checks the current state.
     */
    private State state = State.IDLE;
    /** Stims completados hasta ahora. */
    private int stim;
    /** Los stims totales del run. */
    private int maxStim;
    /** Ticks acumulados dentro del stim actual; completa uno al llegar a {@link #ticksPerStim}. */
    private int tickInStim;
    /** Los ticks por stim del run. */
    private int ticksPerStim = 1;
    /** El resultado del run: {@code NONE} mientras no hay uno. */
    private DevelopResult result = DevelopResult.NONE;

    /**
     * Empieza un run de {@code maxStim} stims a {@code ticksPerStim} ticks por
     * stim. El progreso queda en cero y el estado pasa a {@link State#DEVELOPING}.
     */
    public void begin(int maxStim, int ticksPerStim) {
        // Positive values guarantee the run can complete through tick and that progress divides by
        // a non-zero maxStim.
        if (maxStim <= 0 || ticksPerStim <= 0) {
            throw new IllegalArgumentException("maxStim and ticksPerStim must be positive");
        }
        this.state = State.DEVELOPING;
        this.stim = 0;
        this.maxStim = maxStim;
        this.tickInStim = 0;
        this.ticksPerStim = ticksPerStim;
        this.result = DevelopResult.NONE;
    }

    /**
     * Avanza un tick: completa el stim que llegue a sus {@link #ticksPerStim} y
     * devuelve {@code true} cuando se completaron los {@link #maxStim} stims.
     * Fuera de {@link State#DEVELOPING} no acumula.
     */
    public boolean tick() {
        if (state != State.DEVELOPING) {
            return false;
        }
        // Each call completes at most one stim. For example, with 20 ticks per stim the 20th tick
        // completes the first stim.
        if (++tickInStim >= ticksPerStim) {
            tickInStim = 0;
            stim++;
        }
        // Keeps returning true on later ticks while still DEVELOPING, and stim can pass maxStim.
        // progress clamps that to 1.
        return stim >= maxStim;
    }

    /**
     * Cierra el run con {@code result}: un OK lo deja {@link State#DONE};
     * cualquier otro, {@link State#FAILED}.
     */
    public void finish(DevelopResult result) {
        this.state = result.isOk() ? State.DONE : State.FAILED;
        this.result = result;
        // stim and maxStim are kept, so a finished run still reports its progress.
        this.tickInStim = 0;
    }

    /**
     * Rechaza el run: {@link State#FAILED} con {@code result} y todo el
     * progreso en cero, incluido {@link #maxStim}.
     */
    public void reject(DevelopResult result) {
        this.state = State.FAILED;
        this.result = result;
        this.stim = 0;
        // With maxStim at zero, progress() reports 0.
        this.maxStim = 0;
        this.tickInStim = 0;
    }

    /** Cancela el run por el motivo en {@code result}: vuelve a {@link State#IDLE} y el progreso vuelve a cero. */
    public void cancel(DevelopResult result) {
        // maxStim is kept here, unlike reject, yet progress() still reads 0 because stim is 0.
        this.state = State.IDLE;
        this.result = result;
        this.stim = 0;
        this.tickInStim = 0;
    }

    public boolean isDeveloping() {
        return state == State.DEVELOPING;
    }

    public State state() {
        return state;
    }

    /** Los stims completados hasta ahora en el run. */
    public int stim() {
        return stim;
    }

    public int maxStim() {
        return maxStim;
    }

    /** Los ticks acumulados hacia el siguiente stim. */
    public int tickInStim() {
        return tickInStim;
    }

    /** Los ticks por stim del run. */
    public int ticksPerStim() {
        return ticksPerStim;
    }

    public DevelopResult result() {
        return result;
    }

    /** La fracción [0, 1] del progreso (stims hechos más el intra-stim sobre el total). */
    public float progress() {
        return progress(stim, maxStim, tickInStim, ticksPerStim);
    }

    /**
     * La misma fracción [0, 1], como función pura de los números del run.
     * Con {@code maxStim} no positivo, cero.
     */
    public static float progress(int stim, int maxStim, int tickInStim, int ticksPerStim) {
        if (maxStim <= 0) {
            return 0f;
        }
        // For example, stim 2, tickInStim 10, ticksPerStim 20 and maxStim 5 give (2 + 0.5) / 5 =
        // 0.5. The clamp covers stim running past maxStim.
        float fraction = (stim + (ticksPerStim > 0 ? (float) tickInStim / ticksPerStim : 0f)) / maxStim;
        return Math.min(1f, Math.max(0f, fraction));
    }
}
