/*
 * Runs ore detection as a one-shot action. The context fixes the detection range and advanced flag
 * from the player's exp and ability level when it is created. On key down it tries to pay both
 * costs. If payment succeeds, it blinds the player, adds experience, sends the range and flag to
 * the player's own client and starts a cooldown. The context then terminates whether or not
 * payment succeeded.
 */
package com.bribevan.ability.electromaster;

import com.bribevan.ability.Skill;
import com.bribevan.ability.context.SkillContext;
import com.bribevan.ability.data.AbilityData;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * [矿脉探测] 光敏感知 —— 短暂失明，并把探测半径发给本人客户端用于显示矿物。
 *
 * <p>一次性激活：按下即消耗、施加 {@value MineDetectRules#EFFECT_TICKS} tick 失明、
 * 获得经验并进入冷却，随后结束。</p>
 */
public class MineDetectSkill extends Skill {

    /** 发向自己客户端：探测参数（负载 {@code CompoundTag{range:float, advanced:bool}}）。 */
    public static final String EFFECT_CHANNEL = "effect";
    /** 负载中的探测半径键。 */
    public static final String RANGE_KEY = "range";
    /**
     * Payload key for the boolean advanced-colouring flag.
     */
    public static final String ADVANCED_KEY = "advanced";

    /** 可探测的矿物方块。 */
    public static final TagKey<Block> DETECTABLE_ORES = TagKey.create(Registries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("bribevan", "detectable_ores"));

    public MineDetectSkill(Properties props) {
        super(props);
    }

    @Override
    public SkillContext createContext(ServerPlayer player) {
        return new MineDetectContext(player, this);
    }

    /** 是否可被探测的矿物方块。 */
    public static boolean isDetectable(BlockState state) {
        // Membership is decided only by the detectable_ores block tag.
        return state.is(DETECTABLE_ORES);
    }

    /** 工具分档（取最高档）。无需特定工具 → {@link MineDetectRules#TOOL_NONE}。 */
    public static int toolTier(BlockState state) {
        // Checking from diamond downwards means a block in several tool tags gets its highest
        // tier.
        if (state.is(BlockTags.NEEDS_DIAMOND_TOOL)) return MineDetectRules.TOOL_DIAMOND;
        if (state.is(BlockTags.NEEDS_IRON_TOOL)) return MineDetectRules.TOOL_IRON;
        if (state.is(BlockTags.NEEDS_STONE_TOOL)) return MineDetectRules.TOOL_STONE;
        return MineDetectRules.TOOL_NONE;
    }

    /** 探测上下文：按下即执行并结束。 */
    private static final class MineDetectContext extends SkillContext {
        /**
         * Both values are fixed when the context is created and are not recomputed in onKeyDown.
         */
        private final float range;
        private final boolean advanced;

        MineDetectContext(ServerPlayer player, MineDetectSkill skill) {
            super(player, skill);
            float exp = getSkillExp();
            this.range = MineDetectRules.range(exp);
            // The advanced flag needs both this skill's exp and the player's overall level from
            // AbilityData.
            this.advanced = MineDetectRules.isAdvanced(exp, AbilityData.get(player).getLevel());
        }

        @Override
        protected void onKeyDown() {
            float exp = getSkillExp();
            // Costs are recomputed from the current exp; if payment fails, nothing is applied.
            if (consume(MineDetectRules.overloadCost(exp), MineDetectRules.cpCost(exp))) {
                activate();
            }
            // Runs on both paths, so each key press finishes right away.
            terminate();
        }

        private void activate() {
            ServerPlayer player = getPlayer();
            // A BLINDNESS effect lasting 100 ticks, with the player recorded as its source.
            player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, MineDetectRules.EFFECT_TICKS), player);
            // Experience is added before the cooldown is computed, so the cooldown uses the exp
            // after this use's gain.
            addSkillExp(MineDetectRules.EXP_GAIN);
            CompoundTag data = new CompoundTag();
            data.putFloat(RANGE_KEY, range);
            data.putBoolean(ADVANCED_KEY, advanced);
            // The raw range, up to 30, is sent without passing through
            // MineDetectRules.clientRange.
            sendToLocal(EFFECT_CHANNEL, data);
            setCooldown(MineDetectRules.cooldownTicks(getSkillExp()));
        }
    }
}
