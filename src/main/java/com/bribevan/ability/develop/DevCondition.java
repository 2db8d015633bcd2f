package com.bribevan.ability.develop;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

/**
 * Una condición para desarrollar un skill, con si se cumple o no.
 *
 * @param kind      qué condición es
 * @param skill     el otro skill que se cita (parent/dependencia), o null
 * @param developer el tipo de developer pedido, o null
 * @param level     el nivel pedido
 * @param minExp    la experiencia mínima pedida
 * @param met       si ahora mismo se cumple
 */
public record DevCondition(Kind kind, @Nullable ResourceLocation skill,
                           @Nullable DeveloperType developer, int level, float minExp, boolean met) {

    /**
     * Which fields are relevant depends on the kind: skill for PARENT and DEPENDENCY, developer
     * for DEVELOPER_TYPE, level and minExp for ANY_SKILL_OF_LEVEL.
     */
    public enum Kind {
        /** Requiere un tipo de developer. */
        DEVELOPER_TYPE,
        /** Requiere haber aprendido el skill parent. */
        PARENT,
        /** Depende de otro skill. */
        DEPENDENCY,
        /** Requiere algún skill de cierto nivel con una experiencia mínima. */
        ANY_SKILL_OF_LEVEL
    }
}
