package com.bribevan.ability.develop;

import java.util.Locale;

/**
 * El resultado de intentar algo en el Developer: o un OK, o por qué se
 * rechazó. Tiene un ordinal recuperable ({@link #byOrdinal}) y la llave de
 * traducción del motivo.
 */
public enum DevelopResult {
    /** Todavía no hubo un resultado. */
    NONE,

    /** Validado. */
    OK,

    /** El jugador no tiene categoría. */
    NO_CATEGORY,

    /** No hay categorías registradas para elegir. */
    NO_CATEGORY_AVAILABLE,

    /** Categoría equivocada. */
    WRONG_CATEGORY,

    /** No existe un skill con este id. */
    UNKNOWN_SKILL,

    /** Ya lo tiene aprendido. */
    ALREADY_LEARNED,

    /** El nivel del jugador es menor que el del skill. */
    LEVEL_TOO_LOW,

    /** El developer no puede enseñar ese nivel. */
    DEVELOPER_TOO_WEAK,

    /** Le falta el parent. */
    PARENT_NOT_MET,

    /** Le falta una dependencia. */
    DEPENDENCY_NOT_MET,

    /** Le falta el skill "de este nivel". */
    ANY_SKILL_NOT_MET,

    /** El progreso del nivel todavía no llegó al 100%. */
    LEVEL_PROGRESS_INCOMPLETE,

    /** Ya está en el nivel máximo. */
    MAX_LEVEL,

    /** Ocupado con otra sesión. */
    BUSY,

    /** Developer inválido. */
    INVALID_DEVELOPER,

    /** Se interrumpió. */
    ABORTED,

    /** Falta el factor de la categoría pedida. */
    NO_FACTOR,

    /** Sin energía. */
    NO_ENERGY;

    /** Solo el OK es un éxito. */
    public boolean isOk() {
        return this == OK;
    }

    /** La llave del motivo, derivada del nombre del valor. */
    public String translationKey() {
        // For example, NO_FACTOR gives "bribevan.developer.result.no_factor", so renaming a
        // constant changes its key.
        return "bribevan.developer.result." + name().toLowerCase(Locale.ROOT);
    }

    /** Por ordinal (rango inválido = NONE). */
    public static DevelopResult byOrdinal(int ordinal) {
        var values = values();
        // Ordinals follow declaration order. Adding or reordering constants changes what an
        // earlier ordinal decodes to. Out of range gives NONE.
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : NONE;
    }
}
