/*
 * Defines the three passive generic skills that each ability category gets, and works out which of
 * them a player has learned. registerFor runs at registration time for one category and chains the
 * kinds brain course → advanced → mind course through parent links, placing them left to right on
 * one GUI row. learned later rebuilds ids with idFor from the player's current category. So those
 * ids only match the registered entries while idFor and add produce the same path.
 */
package com.bribevan.ability.generic;

import com.bribevan.ability.Skill;
import com.bribevan.ability.data.AbilityData;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * 基本超能力开发技能：3 个纯 passive 垂直链技能。
 * 每条能力线固定 {@code <categoryPath>/brain_course|brain_course_advanced|mind_course} 三型，
 * 各系通用；习得条件基于等级门槛。
 */
public final class GenericSkill extends Skill {

    private final GenericRules.Kind kind;

    public GenericSkill(GenericRules.Kind kind, Skill.Properties props) {
        super(props);
        this.kind = kind;
    }

    public GenericRules.Kind kind() {
        return kind;
    }

    /**
     * Keeps the category's namespace and appends the kind path. For example, a category foo:bar
     * with BRAIN_COURSE gives foo:bar/brain_course.
     */
    public static ResourceLocation idFor(ResourceLocation categoryId, GenericRules.Kind kind) {
        return categoryId.withPath(p -> p + "/" + kind.path());
    }

    /** 当前已习得的通用技能节点（无类别时为空）。 */
    public static Set<GenericRules.Kind> learned(AbilityData data) {
        Set<GenericRules.Kind> set = EnumSet.noneOf(GenericRules.Kind.class);
        data.getCategory().ifPresent(c -> {
            // Each kind is checked independently against the player data, so the set holds exactly
            // the kinds that isLearned reports.
            for(GenericRules.Kind kind : GenericRules.Kind.values())
                if(data.isLearned(idFor(c, kind))) set.add(kind);
        });
        return set;
    }

    /** 为一个类别注册 3 个通用技能节点。 */
    public static Map<GenericRules.Kind, DeferredHolder<Skill, GenericSkill>> registerFor(
        DeferredRegister<Skill> register, ResourceLocation categoryId) {
        Map<GenericRules.Kind, DeferredHolder<Skill, GenericSkill>> holders = new EnumMap<>(
            GenericRules.Kind.class);
        // Parent ids for the chain come from idFor, while the entries themselves are registered by
        // path in add.
        ResourceLocation brain = idFor(categoryId, GenericRules.Kind.BRAIN_COURSE);
        ResourceLocation advanced = idFor(categoryId, GenericRules.Kind.BRAIN_COURSE_ADVANCED);

        // The root node has no parent and sits at x=30. The other two sit at x=115 and x=205 on
        // the same row y=110, each parented to the previous kind.
        holders.put(GenericRules.Kind.BRAIN_COURSE, add(register, categoryId, GenericRules.Kind.BRAIN_COURSE,
            props(categoryId, GenericRules.Kind.BRAIN_COURSE).guiPos(30, 110)));
        holders.put(GenericRules.Kind.BRAIN_COURSE_ADVANCED, add(register, categoryId,
            GenericRules.Kind.BRAIN_COURSE_ADVANCED,
            props(categoryId, GenericRules.Kind.BRAIN_COURSE_ADVANCED).parent(brain, 0).guiPos(115, 110)));
        holders.put(GenericRules.Kind.MIND_COURSE, add(register, categoryId, GenericRules.Kind.MIND_COURSE,
            props(categoryId, GenericRules.Kind.MIND_COURSE).parent(advanced, 0).guiPos(205, 110)));
        return holders;
    }

    private static DeferredHolder<Skill, GenericSkill> add(DeferredRegister<Skill> register,
            ResourceLocation categoryId, GenericRules.Kind kind, Skill.Properties props) {
        // The name is the category path plus the kind path, in the register's own namespace. The
        // supplier captures kind and props, so the skill object is built later by the register.
        return register.register(categoryId.getPath() + "/" + kind.path(),
            () -> new GenericSkill(kind, props));
    }

    private static Skill.Properties props(ResourceLocation categoryId, GenericRules.Kind kind) {
        // Each generic node is passive, belongs to the category at the kind's level, and is gated
        // by requiresAnySkillOfLevel with that same level (3, 4 or 5).
        return new Skill.Properties(categoryId, kind.level()).passive().requiresAnySkillOfLevel(kind.level());
    }
}
