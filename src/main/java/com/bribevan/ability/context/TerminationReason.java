package com.bribevan.ability.context;

/**
 * 上下文结束的原因集合。同时决定两件事：{@code SkillContext#onTerminated} 能看到
 * 是哪种终止，{@link #notifiesClient} 决定服务端是否把终止通知发回客户端。
 */
public enum TerminationReason {
    /** 上下文自行终止（{@code SkillContext#terminate()}）。 */
    SELF(true),
    /** 客户端主动请求。已知，不回发。 */
    CLIENT(false),
    /** 同 contextId 的新开启请求顶替旧实例。 */
    REPLACED(false),
    /** 心跳超时：客户端长时间没有动作包或消息。 */
    TIMEOUT(true),
    /** 过载。 */
    OVERLOAD(true),
    /** 模式关闭 / 无法使用能力。 */
    MODE_OFF(true),
    /** 能力被干扰。 */
    INTERFERED(true),
    /** 体系被切换。 */
    CATEGORY_CHANGE(true),
    /** 服务端已确认死亡。 */
    DEATH(true),
    /** 维度切换或非死亡的 clone。 */
    DIMENSION_CHANGE(true),
    /** 断开连接。 */
    LOGOUT(false);

    /**
     * CLIENT means the client asked. REPLACED means the id now belongs to the new instance, so a
     * notice would hit it. LOGOUT means the player is leaving.
     */
    private final boolean notifyClient;

    TerminationReason(boolean notifyClient) {
        this.notifyClient = notifyClient;
    }

    public boolean notifiesClient() {
        return notifyClient;
    }
}
