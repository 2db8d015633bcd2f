/*
 * Runs the railgun ability on the server, with two trigger paths. In the click path, a key press
 * spends the active coin's single attempt, and it fires only when the coin is inside its QTE
 * window and the player can pay. In the hold path, there is no coin, and holding with a catalyst
 * for 20 ticks fires and uses up one catalyst. Both paths end in fire(), which pays, damages the
 * cylinder targets until one reflects the beam, breaks a tunnel, grants exp, sets the cooldown and
 * sends a perform packet. A static listener on coin throws sends an empty charge packet to nearby
 * players.
 */
package com.bribevan.ability.electromaster;

import com.bribevan.ability.Skill;
import com.bribevan.ability.common.BeamReflect;
import com.bribevan.ability.common.BlockPermissions;
import com.bribevan.ability.common.SkillTargets;
import com.bribevan.ability.common.TunnelBreaker;
import com.bribevan.ability.context.SkillContext;
import com.bribevan.ability.data.CPData;
import com.bribevan.ability.data.PresetData;
import com.bribevan.entity.CoinEntity;
import com.bribevan.entity.CoinThrowEvent;
import com.bribevan.interferer.AbilityInterference;
import com.bribevan.network.SkillEffectPayload;
import com.bribevan.registry.ModDamageTypes;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * 超电磁炮 —— 两条触发路径都汇入同一个 {@link RailgunRules}:
 * <ul>
 *   <li>Click：存在活硬币时按键，在 QTE 时机内且付得起则消耗硬币开火；
 *       无论是否开火，本次按键都就此结束。</li>
 *   <li>Hold（无活硬币、持催化物、已解锁）：按住蓄力 20 tick，消耗一枚催化物开火。</li>
 * </ul>
 *
 * <p>目标由 {@link SkillTargets#inCylinder} 取，打穿方块交 {@link TunnelBreaker}。</p>
 */
@EventBusSubscriber(modid = "bribevan")
public class RailgunSkill extends Skill {

    /** perform 渲染包。 */
    public static final String PERFORM_CHANNEL = "perform";
    /** charge 渲染包：硬币抛出时发送。空载荷。 */
    public static final String CHARGE_CHANNEL = "charge";

    /**
     * Keys of the perform payload: origin and dir each hold an x/y/z compound written by vecTag
     * and read back by readVec, and length holds the beam length as a float.
     */
    public static final String ORIGIN_KEY = "origin";
    public static final String DIR_KEY = "dir";
    public static final String LENGTH_KEY = "length";

    /** 硬币出现时，方圆此距离内的玩家收 charge 包。 */
    public static final double CHARGE_EFFECT_RANGE = 30;

    /** 催化物 tag。 */
    public static final TagKey<Item> CATALYSTS = TagKey.create(Registries.ITEM,
            ResourceLocation.fromNamespaceAndPath("bribevan", "railgun_catalysts"));
    /** 超电磁炮是否可伤害玩家。 */
    private static final boolean ATTACK_PLAYER = true;

    /** 解锁矿物模式的玩家 tag。 */
    public static final String IRON_MODE_TAG = "bribevan.iron_mode";

    public RailgunSkill(Properties props) {
        super(props);
    }

    @Override
    public SkillContext createContext(ServerPlayer player) {
        // A new context is built per activation, so holdTicks and the exp snapshot never carry
        // over between presses.
        return new RailgunContext(player, this);
    }

    /** 查催化物 tag。 */
    public static boolean isCatalyst(ItemStack stack) {
        // The empty check runs first, so an empty main hand never counts as a catalyst.
        return !stack.isEmpty() && stack.is(CATALYSTS);
    }

    /** 矿物模式是否已解锁。 */
    public static boolean ironModeUnlocked(Player player) {
        // Unlocking is a plain entity tag on the player, so it is only set or cleared by whatever
        // adds or removes that tag.
        return player.getTags().contains(IRON_MODE_TAG);
    }

    /** 已解锁 AND 主手持催化物。 */
    public static boolean canUseIronMode(Player player) {
        // The hold path re-evaluates this every tick, so switching the main-hand item away from a
        // catalyst cancels the charge.
        return ironModeUnlocked(player) && isCatalyst(player.getMainHandItem());
    }

    public static List<LivingEntity> beamTargets(Player player, Vec3 origin, Vec3 dir) {
        // 50.0 matches the default beam length that fire() starts from before any reflection
        // shortens it.
        return SkillTargets.inCylinder(player, origin, dir, 50.0, 2.4);
    }

    public boolean mayBreakBlocks(ServerPlayer player) {
        return BlockPermissions.mayModifyWorld(player, this);
    }

    public static boolean mayBreakAt(ServerPlayer player, BlockPos pos, BlockState state) {
        return BlockPermissions.mayBreakAt(player, pos, state);
    }

    public int breakTunnel(ServerPlayer player, Vec3 origin, Vec3 dir, double totalEnergy, int maxSteps) {
        // The Spec carries a fixed 2.0 together with the caller's energy and step cap; fire()
        // passes exp-scaled energy and a step count that reflection can cut below 50.
        return TunnelBreaker.breakTunnel(player, this, origin, dir, new TunnelBreaker.Spec(
                2.0, totalEnergy, maxSteps));
    }

    @SubscribeEvent
    public static void onCoinThrow(CoinThrowEvent event) {
        // Only server-side players get the packet; any other thrower is ignored.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        RailgunSkill skill = Electromaster.RAILGUN.get();
        CPData data = CPData.get(player);
        // 能力不可用、被干扰或超电磁炮不在当前预设时不发 charge 包
        if (!data.canUseAbility() || AbilityInterference.isInterfered(player)
                || !hasInActivePreset(player, skill)) return;

        // Passing null as the excluded player means the thrower also receives the charge packet,
        // along with everyone within 30 blocks.
        PacketDistributor.sendToPlayersNear(player.serverLevel(), null, player.getX(), player.getY(), player.getZ(),
                CHARGE_EFFECT_RANGE,
                new SkillEffectPayload(player.getId(), skill, 0, CHARGE_CHANNEL, new CompoundTag()));
    }

    private static boolean hasInActivePreset(Player player, Skill skill) {
        PresetData presets = PresetData.get(player);
        for (int i = 0; i < 4; i++) {
            // Only the four slots of the currently active preset are scanned, so having the
            // railgun in an inactive preset sends nothing.
            if (skill.getId().equals(presets.getSlot(presets.getActive(), i))) return true;
        }
        return false;
    }

    private static final class RailgunContext extends SkillContext {

        private final RailgunSkill skill;
        private final float exp;
        /** 矿物路径的蓄力计时；负值 = 未在蓄。 */
        private int holdTicks = -1;

        RailgunContext(ServerPlayer player, RailgunSkill skill) {
            super(player, skill);
            this.skill = skill;
            // exp is read once here, so costs, damage and cooldown within one activation all use
            // the value from before this shot's addSkillExp.
            this.exp = getSkillExp();
        }

        @Override
        protected void onKeyDown() {
            ServerPlayer player = getPlayer();
            // Whether a live coin exists decides the path: with a coin it is click-only, and the
            // hold path is never entered even if a catalyst is held.
            CoinEntity coin = CoinEntity.findActive(player);

            if (coin != null) {
                // 每枚硬币只认一次尝试
                if (!coin.isAttemptSpent()) {
                    // The attempt is spent before the window check, so an early or late press
                    // burns the coin's only chance; a second press on the same coin just
                    // terminates.
                    coin.spendAttempt();
                    // 在时机内且付得起则消耗硬币开火
                    if (coin.isInQteWindow(4) && canPay()) {
                        // The coin is consumed only after canPay passed, so a press the player
                        // cannot afford leaves the coin in the world but with its attempt spent.
                        coin.consume();
                        fire();
                    }
                }
                // 硬币在就走点击路径：不管是否开火都结束本次
                terminate();
                return;
            }

            if (canUseIronMode(player)) {
                // Charging starts at 0, and the count rises only in onKeyTick.
                holdTicks = 0;  // 开始蓄力
                return;
            }
            // No coin and no usable iron mode means there is nothing to do.
            terminate();
        }

        @Override
        protected void onKeyTick() {
            // A negative value means the click path ran or no charge began, so ticks are ignored.
            if (holdTicks < 0) return;
            ServerPlayer player = getPlayer();
            // 不再满足矿物模式或有活硬币出现时中止
            if (!canUseIronMode(player) || CoinEntity.findActive(player) != null) {
                terminate();
                return;
            }
            // Pre-increment: the first tick makes it 1, so the shot comes on the 20th onKeyTick
            // after key down.
            if (++holdTicks >= 20) {
                if (canPay()) {
                    // Creative players keep the catalyst; an unaffordable charge terminates
                    // without shrinking the stack.
                    if (!player.getAbilities().instabuild) {
                        player.getItemInHand(InteractionHand.MAIN_HAND).shrink(1);
                    }
                    fire();
                }
                terminate();
            }
        }

        private boolean canPay() {
            return canConsume(RailgunRules.overloadCost(exp), RailgunRules.cpCost(exp));
        }

        /** 开枪：扣费 → 伤害目标 → 打穿方块 → 经验 → 冷却 → 渲染包。 */
        private void fire() {
            // If payment fails here, nothing else happens: no damage, exp, cooldown or packet.
            if (!consume(RailgunRules.overloadCost(exp), RailgunRules.cpCost(exp))) return;

            ServerPlayer player = getPlayer();
            Vec3 origin = player.getEyePosition();
            Vec3 dir = player.getViewVector(1.0F);
            boolean hitLiving = false;
            // The unscaled damage feeds the reflection check, while the value scaled by
            // getDamageScale is what targets actually take.
            float baseDamage = RailgunRules.damage(exp);
            float damage = baseDamage * skill.getDamageScale();
            // Defaults for an unreflected beam; both shrink only if some target reflects it.
            double length = 50.0;
            int maxSteps = 50;

            // 沿射线伤害目标；被反射时截断射线长度与打穿步数
            for (LivingEntity target : beamTargets(player, origin, dir)) {
                // 玩家目标需通过 PVP 判定
                if (target instanceof Player other
                        && !ArcGenRules.canDamagePlayer(ATTACK_PLAYER, player.canHarmPlayer(other))) continue;
                // The reflection check comes before hurt, so the reflecting target takes no damage
                // and break skips every later target in the list.
                if (BeamReflect.reflects(player, skill, target, origin, dir, baseDamage, 14.0F)) {
                    length = BeamReflect.cutLength(origin, dir, target);
                    // Steps follow the cut length rounded up: a cut of 12.3 gives 13 steps, and
                    // never more than 50.
                    maxSteps = Math.min(50, (int) Math.ceil(length));
                    break;
                }
                target.hurt(ModDamageTypes.source(player, ModDamageTypes.RAILGUN), damage);
                // Players skipped by the PVP check do not set this, so a shot that only passes
                // through protected players earns the lower exp.
                hitLiving = true;
            }

            // The tunnel is broken even when reflection cut the beam, just with fewer steps.
            skill.breakTunnel(player, origin, dir, RailgunRules.energy(exp), maxSteps);

            addSkillExp(RailgunRules.expGain(hitLiving));
            setCooldown(RailgunRules.cooldownTicks(exp));

            CompoundTag data = new CompoundTag();
            data.put(ORIGIN_KEY, vecTag(origin));
            data.put(DIR_KEY, vecTag(dir));
            // 射线实际长度（被反射时截短）
            data.putFloat(LENGTH_KEY, (float) length);
            // The packet records the true beam length so that clients draw a reflected beam
            // shortened to match.
            sendEffect(PERFORM_CHANNEL, data);
        }

        private static CompoundTag vecTag(Vec3 v) {
            // Field names x/y/z must stay in step with readVec.
            CompoundTag tag = new CompoundTag();
            tag.putDouble("x", v.x);
            tag.putDouble("y", v.y);
            tag.putDouble("z", v.z);
            return tag;
        }
    }

    /** 读回 perform 包里的 Vec3；缺字段时返回 null。 */
    @Nullable
    public static Vec3 readVec(CompoundTag data, String key) {
        // A missing key yields null; if the key holds a compound, any missing axis within it reads
        // as 0.
        if (!data.contains(key)) return null;
        CompoundTag tag = data.getCompound(key);
        return new Vec3(tag.getDouble("x"), tag.getDouble("y"), tag.getDouble("z"));
    }
}
