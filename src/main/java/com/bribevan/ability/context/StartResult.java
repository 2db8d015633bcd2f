package com.bribevan.ability.context;

/**
 * {@link SkillContexts#validateStart} / {@link SkillContexts#start} 的裁决结果。
 */
public enum StartResult {
    OK,
    NOT_CONTROLLABLE,
    WRONG_CATEGORY,
    /** 该技能尚未习得。 */
    NOT_LEARNED,
    MODE_OFF,
    OVERLOADED,
    /** 能力被干扰。 */
    INTERFERED,
    /** 该技能仍在冷却中。 */
    COOLDOWN,
    ALREADY_ACTIVE,
    TOO_MANY,
    /** gating 全过但 {@code Skill#createContext} 返回 null。 */
    NOT_EXECUTABLE;

    /**
     * Only OK is success; every other value leads to a REJECTED notice.
     */
    public boolean isSuccess() {
        return this == OK;
    }
}
