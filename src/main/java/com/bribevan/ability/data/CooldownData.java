package com.bribevan.ability.data;

import com.bribevan.registry.ModAttachments;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/**
 * 스킬 쿨다운(틱 단위). 스냅샷으로 클라에 전달할 수 있다.
 */
public final class CooldownData {

    /** skill + sub — 같은 스킬 안에서도 sub별로 독립 쿨다운. 기본 sub=0. */
    private final Map<Key, Cooldown> cooldowns = new LinkedHashMap<>();
    /**
     * Only set and clear set this. An entry expiring in tick does not mark dirty.
     */
    private boolean dirty;

    /**
     * Record equality lets a fresh Key find an existing entry.
     */
    private record Key(ResourceLocation skill, int sub) {}

    private static final class Cooldown {
        private int remaining;

        /**
         * Always positive: set requires ticks > 0 and applySnapshot keeps max ≥ remaining > 0, so
         * getProgress never divides by zero.
         */
        private final int max;

        private Cooldown(int remaining, int max) {
            this.remaining = remaining;
            this.max = max;
        }
    }

    /* ---------- 전송 엔트리 ---------- */

    /** 서버→클라 전송용 조각. max는 남은 비율 계산용. */
    public record Entry(ResourceLocation skill, int sub, int remaining, int max) {
        public static final StreamCodec<ByteBuf, Entry> STREAM_CODEC = StreamCodec.composite(
                ResourceLocation.STREAM_CODEC, Entry::skill,
                ByteBufCodecs.VAR_INT, Entry::sub,
                ByteBufCodecs.VAR_INT, Entry::remaining,
                ByteBufCodecs.VAR_INT, Entry::max,
                Entry::new);
    }

    public static CooldownData get(Player player) {
        return player.getData(ModAttachments.COOLDOWN_DATA);
    }

    /* ---------- 기본 접근 ---------- */

    public boolean isInCooldown(ResourceLocation skill) { return isInCooldown(skill, 0); }

    public boolean isInCooldown(ResourceLocation skill, int sub) {
        return cooldowns.containsKey(new Key(skill, sub));
    }

    /** 남은 틱. 쿨다운이 없으면 0. 클라 표시는 {@link #getProgress}가 더 편할 수 있다. */
    public int getRemaining(ResourceLocation skill, int sub) {
        var cd = cooldowns.get(new Key(skill, sub));
        return cd == null ? 0 : cd.remaining;
    }

    /**
     * 남은 비율을 0.0~1.0으로. 쿨다운이 없으면 0.0.
     */
    public float getProgress(ResourceLocation skill, int sub) {
        var cd = cooldowns.get(new Key(skill, sub));
        // Example: remaining 30 and max 60 give 0.5. A new cooldown starts at 1.0.
        return cd == null ? 0f : (float) cd.remaining / cd.max;
    }

    /* ---------- 설정 ---------- */

    /** 틱 단위. 이미 같거나 더 긴 쿨다운이 있으면 줄이지 않는다. 0 이하는 무시. */
    public void set(ResourceLocation skill, int ticks) { set(skill, 0, ticks); }

    public void set(ResourceLocation skill, int sub, int ticks) {
        if (ticks <= 0) return;
        var key = new Key(skill, sub);
        var current = cooldowns.get(key);
        // A longer cooldown replaces the entry and resets max: remaining 10 then set 40 gives
        // 40/40. An equal or shorter one is ignored and marks nothing dirty.
        if (current == null || current.remaining < ticks) {
            cooldowns.put(key, new Cooldown(ticks, ticks));
            dirty = true;
        }
    }

    /** 모든 쿨다운을 지운다. */
    public void clear() {
        if (cooldowns.isEmpty()) return;
        cooldowns.clear();
        dirty = true;
    }

    /* ---------- 갱신 ---------- */

    /** 매 틱 호출. 0이 되면 바로 지운다. */
    public void tick() {
        Iterator<Cooldown> it = cooldowns.values().iterator();
        while (it.hasNext()) {
            // The decrement comes before the test, so a 1-tick cooldown is gone after one tick.
            // Removal goes through the iterator to avoid concurrent modification.
            if (--it.next().remaining <= 0) it.remove();
        }
    }

    /** @return 지우기 전 값. true였다면 → 클라로 보내야 한다. */
    public boolean consumeDirty() {
        boolean was = dirty;
        dirty = false;
        return was;
    }

    /* ---------- 전송 ---------- */

    /** 전체 스냅샷. */
    public List<Entry> snapshot() {
        List<Entry> out = new ArrayList<>(cooldowns.size());
        // Entries come out in insertion order.
        cooldowns.forEach((k, v) -> out.add(new Entry(k.skill(), k.sub(), v.remaining, v.max)));
        return out;
    }

    /** 기존 쿨다운을 스냅샷으로 바꾼다. 남은 틱이 0 이하인 엔트리는 버린다. */
    public void applySnapshot(List<Entry> entries) {
        // Replaces rather than merges, and does not mark dirty.
        cooldowns.clear();
        for (var e : entries) {
            if (e.remaining() > 0) {
                // max is raised to at least remaining, so progress never exceeds 1.
                cooldowns.put(new Key(e.skill(), e.sub()), new Cooldown(e.remaining(), Math.max(e.remaining(), e.max())));
            }
        }
    }
}
