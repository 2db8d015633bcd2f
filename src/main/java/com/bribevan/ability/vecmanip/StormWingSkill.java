/*
 * Runs a toggled flight skill on the server. StormWingContext charges for chargeTicks at no cost,
 * then activates flight, after which each tick pays overload and CP through consume and terminates
 * on failure. Every tick, charging or flying, clears fall distance and the magnetic-movement
 * flying state and may break random weak blocks while the player's live EXP is below the
 * threshold. Activation at full EXP pushes nearby living entities and projectiles away.
 * Termination sets the cooldown and arms a fall guard for a living player.
 */
package com.bribevan.ability.vecmanip;

import com.bribevan.ability.Skill;
import com.bribevan.ability.common.BlockPermissions;
import com.bribevan.ability.common.SafeTeleport;
import com.bribevan.ability.context.SkillContext;
import com.bribevan.ability.context.SkillContexts;
import com.bribevan.ability.context.TerminationReason;
import com.bribevan.ability.data.AbilityData;
import com.bribevan.ability.electromaster.MagMovementSkill;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * 暴风雨之翼——Toggle 技能。
 * <p>引导完成后激活飞行，飞行中每 Tick 扣 CP 并累积 Overload；EXP 低于
 * {@value StormWingRules#BREAK_EXP_LIMIT} 时持续随机破坏周围硬度 ≤
 * {@value StormWingRules#BREAK_HARDNESS} 的方块；EXP 满级时激活会吹飞周围实体。
 * 资源不足即终结。</p>
 * <p>数值见 {@link StormWingRules}。服务端逻辑在 {@link StormWingContext}。</p>
 */
public class StormWingSkill extends Skill {

    /**
     * START is sent to both targets at key-down, ACTIVE to both on activation, and STOP only
     * through sendEffect at termination.
     */
    public static final String CHANNEL_START = "start";
    public static final String CHANNEL_ACTIVE = "active";
    public static final String CHANNEL_STOP = "stop";

    public static final String CHARGE_KEY = "charge";

    public StormWingSkill(Properties props) {
        super(props);
    }

    /**
     * There is no resource check before starting; a shortage only ends the session once flight
     * starts paying costs.
     */
    @Override
    public SkillContext createContext(ServerPlayer player) {
        return new StormWingContext(player, this);
    }

    @Override
    public boolean isToggle() {
        return true;
    }

    /** 返回该玩家当前激活中的飞行会话，无则 null。 */
    @Nullable
    public static StormWingContext activeWing(Player player) {
        for (SkillContext ctx : SkillContexts.active(player).snapshot()) {
            if (ctx instanceof StormWingContext wing && !wing.isTerminated()) {
                return wing;
            }
        }
        return null;
    }

    /** 暴风雨之翼会话（引导中 + 激活中）。 */
    public static final class StormWingContext extends SkillContext {
        /**
         * Fixed at construction and used for charge time, costs, cooldown and the gust; block
         * breaking reads live EXP instead, so it can stop mid-session as EXP rises.
         */
        private final float exp;
        /**
         * exp 0 gives 70 ticks, exp 0.5 gives 50 and exp 1 gives 30.
         */
        private final int chargeTicks;
        private int charged;
        private boolean flying;
        private int flightTicks;
        private int broken;

        StormWingContext(ServerPlayer player, StormWingSkill skill) {
            super(player, skill);
            this.exp = getSkillExp();
            this.chargeTicks = StormWingRules.chargeTicks(exp);
        }

        public boolean isFlying() {
            return flying;
        }

        public int chargeTicks() {
            return chargeTicks;
        }

        public int flightTicks() {
            return flightTicks;
        }

        public int brokenBlocks() {
            return broken;
        }

        @Override
        protected void onKeyDown() {
            // Only announces the charge length; key-down costs nothing.
            CompoundTag data = new CompoundTag();
            data.putInt(CHARGE_KEY, chargeTicks);
            sendToLocal(CHANNEL_START, data);
            sendEffect(CHANNEL_START, data);
        }

        @Override
        protected void tick() {
            ServerPlayer player = getPlayer();
            player.resetFallDistance(); // 技能期间不累积摔落距离
            MagMovementSkill.resetFlying(player); // 重置飞行状态
            breakBlocks(); // EXP 较低时随机破坏周围方块

            if (!flying) {
                // 引导：不扣 CP/Overload，时间到即激活
                if (++charged >= chargeTicks) {
                    activate();
                }
                return;
            }

            // 飞行：扣 CP + 累积 Overload
            if (!consume(StormWingRules.overloadPerTick(exp), StormWingRules.cpPerTick(exp))) {
                terminate();
                return;
            }
            flightTicks++;
            // At 5e-05 per tick, raising EXP by 1.0 takes 20000 flying ticks.
            addSkillExp(StormWingRules.EXP_PER_TICK);
            if (player.isPassenger()) {
                player.stopRiding(); // 飞行中不能骑乘
            }
        }

        private void activate() {
            // flying is set before the gust, so the next tick already pays flight costs.
            flying = true;
            sendToLocal(CHANNEL_ACTIVE, new CompoundTag());
            sendEffect(CHANNEL_ACTIVE, new CompoundTag());
            // EXP 满级时激活即吹飞周围实体
            if (StormWingRules.gust(exp)) {
                gust();
            }
        }

        /** 激活时把周围生物与抛体沿远离玩家的方向以随机速度吹飞。 */
        private void gust() {
            // Targets must also lie within GUST_RADIUS of the player's feet, a sphere inside the
            // query box. Each is pushed along the line from the player's feet to its eye at a
            // uniform random speed between 0.5 and 1.0.
            ServerPlayer player = getPlayer();
            Vec3 feet = player.position();
            double r = StormWingRules.GUST_RADIUS;
            RandomSource random = player.getRandom();
            for (Entity entity : player.level().getEntities(player,
                    new AABB(feet, feet).inflate(r),
                    e -> (e instanceof LivingEntity || e instanceof Projectile)
                            && e.isAlive() && !e.isSpectator()
                            && e.position().distanceToSqr(feet) <= r * r)) {
                Vec3 away = entity.getEyePosition().subtract(feet);
                if (away.lengthSqr() < 1.0E-6) {
                    away = new Vec3(0, 1, 0); // 压在玩家脚下——朝上吹散
                }
                double speed = Mth.nextDouble(random, StormWingRules.GUST_MIN_SPEED,
                        StormWingRules.GUST_MAX_SPEED);
                entity.setDeltaMovement(away.normalize().scale(speed));
                entity.hurtMarked = true; // 服务端强制脏位，起飞帧即生效
                entity.hasImpulse = true;
            }
        }

        /** 每 Tick 随机尝试破坏周围方块。 */
        private void breakBlocks() {
            // Each tick tries 40 random positions in a 21 × 21 × 21 cube around the player's
            // block; repeated positions are possible, and only the first successful break plays a
            // sound.
            if (!breaksBlocksNow()) {
                return;
            }
            RandomSource random = getPlayer().getRandom();
            BlockPos center = getPlayer().blockPosition();
            int range = StormWingRules.BREAK_RANGE;
            boolean soundPlayed = false;
            for (int i = 0; i < StormWingRules.BREAK_ATTEMPTS; i++) {
                BlockPos pos = center.offset(
                        random.nextIntBetweenInclusive(-range, range),
                        random.nextIntBetweenInclusive(-range, range),
                        random.nextIntBetweenInclusive(-range, range));
                if (tryBreak(pos, !soundPlayed)) {
                    soundPlayed = true; // 每 Tick 至多播放 1 次音效
                }
            }
        }

        /** 当前 EXP 低于阈值且允许修改世界时破坏方块。 */
        public boolean breaksBlocksNow() {
            // Both the live-EXP threshold and the world-modification permission must pass.
            ServerPlayer player = getPlayer();
            float liveExp = AbilityData.get(player).getSkillExp(getSkill().getId());
            return StormWingRules.breaksBlocks(liveExp)
                    && BlockPermissions.mayModifyWorld(player, getSkill());
        }

        /** 尝试破坏单个方块：硬度达标→保护过滤→掉落→移除方块+block update。返回是否破坏。 */
        public boolean tryBreak(BlockPos pos, boolean playSound) {
            // The loaded check keeps random picks from touching unloaded chunks. getDestroySpeed
            // is negative for unbreakable blocks, which breakableHardness rejects; hardness 0.3
            // breaks, 0.5 does not.
            ServerPlayer player = getPlayer();
            ServerLevel level = player.serverLevel();
            if (!level.isLoaded(pos)) {
                return false;
            }
            BlockState state = level.getBlockState(pos);
            if (state.isAir() || !StormWingRules.breakableHardness(
                    state.getDestroySpeed(level, pos))) {
                return false;
            }
            if (!BlockPermissions.mayBreakAt(player, pos, state)) {
                return false;
            }
            // 按玩家掉落方块物品
            Block.dropResources(state, level, pos, level.getBlockEntity(pos),
                    player, ItemStack.EMPTY);
            // Placing the fluid state's block keeps water where a waterlogged block stood and
            // leaves air otherwise.
            level.setBlock(pos, state.getFluidState().createLegacyBlock(),
                    Block.UPDATE_ALL);
            level.gameEvent(GameEvent.BLOCK_DESTROY, pos,
                    GameEvent.Context.of(player, state));
            broken++;
            if (playSound) {
                SoundType sound = state.getSoundType(level, pos, player);
                level.playSound(null, pos, sound.getBreakSound(), SoundSource.BLOCKS,
                        StormWingRules.BREAK_SOUND_VOLUME, sound.getPitch() * 0.8F);
            }
            return true;
        }

        /**
         * The cooldown applies for any termination reason, even mid-charge: 30 ticks at exp 0, 20
         * at 0.5 and 10 at 1.
         */
        @Override
        protected void onTerminated(TerminationReason reason) {
            ServerPlayer player = getPlayer();
            setCooldown(StormWingRules.cooldown(exp));
            player.resetFallDistance();
            MagMovementSkill.resetFlying(player);
            if (player.isAlive()) {
                // Dead players get no fall guard; living ones get it for FALL_GUARD_TICKS (60)
                // ticks.
                SafeTeleport.guardFall(player, StormWingRules.FALL_GUARD_TICKS);
            }
            sendEffect(CHANNEL_STOP, new CompoundTag());
        }
    }
}
