/*
 * Registers the operator command tree on the server's dispatcher when the command registration
 * event fires. Each leaf reads its typed arguments, changes per-player ability, CP and terminal
 * state through AbilityData, CPData, PresetRules and TerminalAccess, then reports back with
 * translated messages. Most actions go through withTarget, which wraps the context and either the
 * executing player or a named player in a Targeted record, so every handler gets the same input.
 * Ids are typed in the short form that shortId suggests and are passed through normalize before
 * registry lookup. Validation failures are thrown as command exceptions built from the static
 * factories, and Brigadier reports them to the sender as errors.
 */
package com.bribevan.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.Dynamic2CommandExceptionType;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.bribevan.ability.AbilityRegistries;
import com.bribevan.ability.Category;
import com.bribevan.ability.Skill;
import com.bribevan.ability.data.AbilityData;
import com.bribevan.ability.data.CPData;
import com.bribevan.ability.data.PresetRules;
import com.bribevan.terminal.TerminalAccess;
import com.bribevan.terminal.TerminalApp;
import com.bribevan.terminal.TerminalApps;

import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * {@code /bribevan} operator command tree.
 *
 * <p>Each action has a self form and a {@code <target>} form. Skill arguments are
 * suggested from the registries and shown without the {@code bribevan:} prefix;
 * entering a {@code minecraft:}-namespaced id maps to the {@code bribevan:}
 * namespace.
 */
@EventBusSubscriber(modid = "bribevan")
public final class RailgunCommands {
    /**
     * Each create call builds a new CommandSyntaxException whose message is the translation key
     * filled with the given values. NO_CATEGORY guards every handler that edits levels, skills,
     * experience or presets, and it also guards turning activation on.
     */
    private static final SimpleCommandExceptionType NO_CATEGORY =
            new SimpleCommandExceptionType(Component.translatable("commands.bribevan.error.no_category"));
    private static final DynamicCommandExceptionType UNKNOWN_CATEGORY = new DynamicCommandExceptionType(
            id -> Component.translatable("commands.bribevan.error.unknown_category", id));
    private static final DynamicCommandExceptionType UNKNOWN_SKILL = new DynamicCommandExceptionType(
            id -> Component.translatable("commands.bribevan.error.unknown_skill", id));
    private static final Dynamic2CommandExceptionType WRONG_CATEGORY = new Dynamic2CommandExceptionType(
            (skill, category) ->
                    Component.translatable("commands.bribevan.error.wrong_category", skill, category));
    private static final DynamicCommandExceptionType DUPLICATE_SKILL = new DynamicCommandExceptionType(
            id -> Component.translatable("commands.bribevan.error.duplicate_skill", id));
    private static final DynamicCommandExceptionType NOT_LEARNED = new DynamicCommandExceptionType(
            id -> Component.translatable("commands.bribevan.error.not_learned", id));
    private static final DynamicCommandExceptionType NOT_CONTROLLABLE = new DynamicCommandExceptionType(
            id -> Component.translatable("commands.bribevan.error.not_controllable", id));
    private static final DynamicCommandExceptionType UNKNOWN_APP = new DynamicCommandExceptionType(
            id -> Component.translatable("commands.bribevan.error.unknown_app", id));
    /**
     * Unlike the other factories, this one is filled with the app's title rather than its id, and
     * its key sits under the terminal keys instead of the error keys.
     */
    private static final DynamicCommandExceptionType PREINSTALLED_APP = new DynamicCommandExceptionType(
            id -> Component.translatable("commands.bribevan.terminal.app.preinstalled", id));

    /**
     * The extra "none" suggestion matches the separate none literal node under category, not a
     * registry id, so choosing it clears the category instead of failing lookup.
     */
    private static final SuggestionProvider<CommandSourceStack> CATEGORY_SUGGESTIONS =
            (ctx, builder) -> SharedSuggestionProvider.suggest(
                    Stream.concat(AbilityRegistries.CATEGORY_REGISTRY.keySet().stream()
                            .map(RailgunCommands::shortId), Stream.of("none")), builder);

    private static final SuggestionProvider<CommandSourceStack> SKILL_SUGGESTIONS =
            (ctx, builder) -> SharedSuggestionProvider.suggest(AbilityRegistries.SKILL_REGISTRY.keySet().stream()
                    .map(RailgunCommands::shortId), builder);

    /**
     * Shared by LEARN_SUGGESTIONS, learn and learnAll, so changing it changes the suggested text,
     * the suffix test and the stripped length together.
     */
    private static final String ALL_SUFFIX = "/all";

    /**
     * Offers every registered skill, including skills of other categories. A skill from another
     * category is rejected only when the command runs, by resolveSkill or by the category check in
     * learnAll.
     */
    private static final SuggestionProvider<CommandSourceStack> LEARN_SUGGESTIONS =
            (ctx, builder) -> SharedSuggestionProvider.suggest(Stream.concat(
                    AbilityRegistries.CATEGORY_REGISTRY.keySet().stream()
                            .map(id -> shortId(id) + ALL_SUFFIX),
                    AbilityRegistries.SKILL_REGISTRY.keySet().stream()
                            .map(RailgunCommands::shortId)), builder);

    /**
     * Preinstalled apps are left out because setApp rejects them with PREINSTALLED_APP.
     */
    private static final SuggestionProvider<CommandSourceStack> APP_SUGGESTIONS =
            (ctx, builder) -> SharedSuggestionProvider.suggest(TerminalApps.all().stream()
                    .filter(app -> !app.preinstalled())
                    .map(app -> shortId(app.id())), builder);

    private RailgunCommands() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The root itself has no permission requirement. Each op-only branch gets its requirement
        // through thenOp, which lets needleonly stay open to every player.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("bribevan");

        thenOp(root, withTarget(Commands.literal("info"), RailgunCommands::info));

        thenOp(root, Commands.literal("category")
                .then(withTarget(Commands.literal("none"), t -> setCategory(t, null)))
                .then(withTarget(Commands.argument("id", ResourceLocationArgument.id())
                        .suggests(CATEGORY_SUGGESTIONS), t -> setCategory(t, resolveCategory(t)))));

        // Brigadier bounds level to 1..5, so setLevel never sees a value outside that range.
        thenOp(root, Commands.literal("level")
                .then(withTarget(Commands.argument("level", IntegerArgumentType.integer(1, 5)),
                        RailgunCommands::setLevel)));

        thenOp(root, Commands.literal("learn")
                .then(withTarget(Commands.argument("skill", ResourceLocationArgument.id())
                        .suggests(LEARN_SUGGESTIONS), RailgunCommands::learn)));

        // The target comes after the exp value, because withTarget is applied to the exp node, for
        // example /bribevan exp railgun 0.5 @p. Exp is bounded to 0..1.
        thenOp(root, Commands.literal("exp")
                .then(Commands.argument("skill", ResourceLocationArgument.id())
                        .suggests(SKILL_SUGGESTIONS)
                        .then(withTarget(Commands.argument("exp", FloatArgumentType.floatArg(0f, 1f)),
                                RailgunCommands::setExp))));

        thenOp(root, Commands.literal("cp")
                .then(withTarget(Commands.literal("full"), RailgunCommands::cpFull)));

        thenOp(root, Commands.literal("activate")
                .then(withTarget(Commands.argument("value", BoolArgumentType.bool()), RailgunCommands::activate)));

        // Preset and slot are one-based for users, 1..4 each, and setPreset turns them into
        // zero-based indices.
        thenOp(root, Commands.literal("preset")
                .then(Commands.argument("preset", IntegerArgumentType.integer(1, 4))
                        .then(Commands.argument("slot", IntegerArgumentType.integer(1, 4))
                                .then(withTarget(Commands.literal("none"), t -> setPreset(t, false)))
                                .then(withTarget(Commands.argument("skill", ResourceLocationArgument.id())
                                        .suggests(SKILL_SUGGESTIONS), t -> setPreset(t, true))))));

        thenOp(root, withTarget(Commands.literal("reset"), RailgunCommands::reset));

        thenOp(root, Commands.literal("terminal")
                .then(withTarget(Commands.literal("install"), t -> setTerminal(t, true)))
                .then(withTarget(Commands.literal("uninstall"), t -> setTerminal(t, false)))
                .then(Commands.literal("app")
                        .then(Commands.literal("install")
                                .then(withTarget(Commands.argument("app", ResourceLocationArgument.id())
                                        .suggests(APP_SUGGESTIONS), t -> setApp(t, true))))
                        .then(Commands.literal("uninstall")
                                .then(withTarget(Commands.argument("app", ResourceLocationArgument.id())
                                        .suggests(APP_SUGGESTIONS), t -> setApp(t, false))))));

        // The wireless subtree gets the same operator requirement as the other branches.
        thenOp(root, WirelessCommands.build());

        // Added without thenOp or withTarget, so it needs no permission and always acts on the
        // executing player. From a non-player source, getPlayerOrException fails with a command
        // error.
        root.then(Commands.literal("needleonly")
                .executes(RailgunCommands::needleOnlyShow)
                .then(Commands.literal("on").executes(ctx -> needleOnlySet(ctx, true)))
                .then(Commands.literal("off").executes(ctx -> needleOnlySet(ctx, false))));

        dispatcher.register(root);
    }

    /** Appends a child to the root that requires operator permission. */
    private static void thenOp(
            LiteralArgumentBuilder<CommandSourceStack> root, ArgumentBuilder<CommandSourceStack, ?> child) {
        // Permission level 2 is the usual operator level. Because requires is set on the child
        // node, its whole subtree is hidden from and refused to sources below that level.
        root.then(child.requires(src -> src.hasPermission(2)));
    }

    /**
     * Returns 1 when the mode is on and 0 when it is off, so the command's result value reports
     * the current state.
     */
    private static int needleOnlyShow(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer p = ctx.getSource().getPlayerOrException();
        boolean on = AbilityData.get(p).isNeedleOnly();
        // Passing false to sendSuccess sends the message only to the sender and does not broadcast
        // it to other operators. Personal toggles use this, while admin edits below pass true.
        ctx.getSource().sendSuccess(
                () -> Component.translatable("commands.bribevan.needleonly.state", onOff(on)), false);
        return on ? 1 : 0;
    }

    private static int needleOnlySet(CommandContext<CommandSourceStack> ctx, boolean on)
            throws CommandSyntaxException {
        ServerPlayer p = ctx.getSource().getPlayerOrException();
        AbilityData.get(p).setNeedleOnly(on);
        ctx.getSource().sendSuccess(
                () -> Component.translatable("commands.bribevan.needleonly.set", onOff(on)), false);
        return on ? 1 : 0;
    }

    private static Component onOff(boolean value) {
        return Component.translatable(value ? "commands.bribevan.on" : "commands.bribevan.off");
    }

    /** Attaches “execute for self” and “execute for &lt;target&gt;” forms of an action. */
    private static <T extends ArgumentBuilder<CommandSourceStack, T>> T withTarget(T node, ContextAction action) {
        // The self form needs a player source. The target form resolves exactly one player, and a
        // selector that matches none or several fails before the action runs.
        node.executes(ctx -> action.apply(new Targeted(ctx, ctx.getSource().getPlayerOrException())));
        // The target node is a child of the action node, so arguments read by the handler, such as
        // "level" or "skill", are still present in the same context when a target is given.
        node.then(Commands.argument("target", EntityArgument.player())
                .executes(ctx -> action.apply(new Targeted(ctx, EntityArgument.getPlayer(ctx, "target")))));
        return node;
    }

    /**
     * Pairs the context, which holds the other parsed arguments, with the player the action
     * applies to.
     */
    private record Targeted(CommandContext<CommandSourceStack> ctx, ServerPlayer target) {
    }

    @FunctionalInterface
    private interface ContextAction {
        int apply(Targeted t) throws CommandSyntaxException;
    }

    /**
     * Read-only report. Each line is a separate sendSuccess with no broadcast, and the command
     * always returns 1.
     */
    private static int info(Targeted t) {
        ServerPlayer p = t.target();
        AbilityData ability = AbilityData.get(p);
        CPData cp = CPData.get(p);
        CommandSourceStack src = t.ctx().getSource();

        src.sendSuccess(() -> Component.translatable("commands.bribevan.info.header", p.getDisplayName()), false);
        src.sendSuccess(() -> Component.translatable("commands.bribevan.info.category",
                ability.getCategory().map(ResourceLocation::toString).orElse("-")), false);
        src.sendSuccess(() -> Component.translatable("commands.bribevan.info.level",
                ability.getLevel(), progressText(ability)), false);
        // Learned skill ids are shown in full, not in short form, with experience scaled to a
        // percentage. An exp of 0.5 becomes "bribevan:railgun (50.00%)". With no learned skills,
        // the line shows "-".
        String skills = ability.getLearnedSkills().stream()
                .map(id -> id + " (" + fmt(ability.getSkillExp(id) * 100) + "%)")
                .collect(Collectors.joining(", "));
        src.sendSuccess(() -> Component.translatable("commands.bribevan.info.skills",
                skills.isEmpty() ? "-" : skills), false);
        src.sendSuccess(() -> Component.translatable("commands.bribevan.info.cp",
                fmt(cp.getCP()), fmt(cp.getMaxCP())), false);
        src.sendSuccess(() -> Component.translatable("commands.bribevan.info.overload",
                fmt(cp.getOverload()), fmt(cp.getMaxOverload())), false);
        src.sendSuccess(() -> Component.translatable("commands.bribevan.info.state",
                yesNo(cp.isActivated()), yesNo(cp.isOverloaded())), false);
        return 1;
    }

    /**
     * A null category comes from the none literal and clears the player's category. The change is
     * broadcast to operators because sendSuccess gets true.
     */
    private static int setCategory(Targeted t, ResourceLocation category) {
        ServerPlayer p = t.target();
        AbilityData.get(p).setCategory(category);
        CPData.get(p);
        t.ctx().getSource().sendSuccess(() -> Component.translatable("commands.bribevan.category.set",
                p.getDisplayName(), category == null ? "-" : category.toString()), true);
        return 1;
    }

    /**
     * Returns the new level, so the result value of /bribevan level 3 is 3.
     */
    private static int setLevel(Targeted t) throws CommandSyntaxException {
        ServerPlayer p = t.target();
        AbilityData ability = AbilityData.get(p);
        if (!ability.hasCategory()) {
            throw NO_CATEGORY.create();
        }
        int level = IntegerArgumentType.getInteger(t.ctx(), "level");
        ability.setLevel(level);
        CPData.get(p);
        t.ctx().getSource().sendSuccess(() -> Component.translatable(
                "commands.bribevan.level.set", p.getDisplayName(), level), true);
        return level;
    }

    /**
     * The category check runs before argument parsing, so a player with no category gets
     * NO_CATEGORY even when the skill id is unknown.
     */
    private static int learn(Targeted t) throws CommandSyntaxException {
        ServerPlayer p = t.target();
        AbilityData ability = AbilityData.get(p);
        if (!ability.hasCategory()) {
            throw NO_CATEGORY.create();
        }
        ResourceLocation raw = normalize(ResourceLocationArgument.getId(t.ctx(), "skill"));
        // The suffix test runs on the path after normalize, so "electromaster/all" and
        // "bribevan:electromaster/all" both reach learnAll. ResourceLocation paths may
        // contain '/', so the id parses as one argument.
        if (raw.getPath().endsWith(ALL_SUFFIX)) {
            return learnAll(t, ability, raw);
        }
        // resolveSkill reads and normalizes the skill argument again, then throws when the skill
        // is unknown or belongs to a category other than the target's.
        ResourceLocation skill = resolveSkill(t, ability);
        // The return value tells whether the skill was newly added. A skill the player already
        // knows gives the "already" message without a broadcast and returns 0.
        boolean added = ability.learnSkill(skill);
        t.ctx().getSource().sendSuccess(() -> Component.translatable(
                added ? "commands.bribevan.learn.success" : "commands.bribevan.learn.already",
                p.getDisplayName(), skill.toString()), added);
        return added ? 1 : 0;
    }

    /** {@code learn <category>/all} – grants every skill of the player's own category. */
    private static int learnAll(Targeted t, AbilityData ability, ResourceLocation raw)
            throws CommandSyntaxException {
        ServerPlayer p = t.target();
        String path = raw.getPath();
        // Strips "/all" to get the category id, e.g. bribevan:electromaster/all becomes
        // bribevan:electromaster.
        ResourceLocation categoryId = ResourceLocation.fromNamespaceAndPath(
                raw.getNamespace(), path.substring(0, path.length() - ALL_SUFFIX.length()));
        // An unknown category fails with the stripped id. For example, "bribevan:foo/all" reports
        // "bribevan:foo".
        Category category = AbilityRegistries.category(categoryId)
                .orElseThrow(() -> UNKNOWN_CATEGORY.create(categoryId.toString()));
        ResourceLocation own = ability.getCategory().orElseThrow(NO_CATEGORY::create);
        // Only the target's own category can be granted wholesale. The error reports the raw id,
        // with its "/all" suffix, next to the target's real category.
        if (!own.equals(categoryId)) {
            throw WRONG_CATEGORY.create(raw.toString(), own.toString());
        }
        // Only newly learned skills are counted, so repeating the command returns 0 and does not
        // broadcast its message.
        int added = 0;
        for (Skill skill : category.getSkills()) {
            if (ability.learnSkill(skill.getId())) {
                added++;
            }
        }
        CPData.get(p);
        // The counter is copied into an effectively final local because the message lambda cannot
        // capture the mutated added.
        int count = added;
        t.ctx().getSource().sendSuccess(() -> Component.translatable(
                "commands.bribevan.learn.all", p.getDisplayName(), count, categoryId.toString()), count > 0);
        return added;
    }

    private static int setExp(Targeted t) throws CommandSyntaxException {
        ServerPlayer p = t.target();
        AbilityData ability = AbilityData.get(p);
        if (!ability.hasCategory()) {
            throw NO_CATEGORY.create();
        }
        // The skill must belong to the target's category. Nothing in this handler checks that the
        // skill has been learned.
        ResourceLocation skill = resolveSkill(t, ability);
        float exp = FloatArgumentType.getFloat(t.ctx(), "exp");
        ability.setSkillExp(skill, exp);
        t.ctx().getSource().sendSuccess(() -> Component.translatable(
                "commands.bribevan.exp.set", p.getDisplayName(), skill.toString(), fmt(exp)), true);
        return 1;
    }

    /**
     * Needs no category and refills CP for any target.
     */
    private static int cpFull(Targeted t) {
        ServerPlayer p = t.target();
        CPData.get(p).recoverAll();
        t.ctx().getSource().sendSuccess(() -> Component.translatable(
                "commands.bribevan.cp.full", p.getDisplayName()), true);
        return 1;
    }

    private static int activate(Targeted t) throws CommandSyntaxException {
        ServerPlayer p = t.target();
        boolean value = BoolArgumentType.getBool(t.ctx(), "value");
        // Only turning activation on needs a category. Turning it off is always allowed, so it
        // works on a player whose category was already cleared.
        if (value && !AbilityData.get(p).hasCategory()) {
            throw NO_CATEGORY.create();
        }
        CPData.get(p).setActivated(p, value);
        t.ctx().getSource().sendSuccess(() -> Component.translatable(
                "commands.bribevan.activate.set", p.getDisplayName(), yesNo(value)), true);
        return 1;
    }

    /** {@code preset <preset> <slot> <skill>} or {@code none}. */
    private static int setPreset(Targeted t, boolean withSkill) throws CommandSyntaxException {
        ServerPlayer p = t.target();
        AbilityData ability = AbilityData.get(p);
        if (!ability.hasCategory()) {
            throw NO_CATEGORY.create();
        }
        int preset = IntegerArgumentType.getInteger(t.ctx(), "preset");
        int slot = IntegerArgumentType.getInteger(t.ctx(), "slot");
        // The none form passes a null skill id to PresetRules, which clears the slot. The skill
        // form normalizes the id but does no registry check here, because PresetRules reports
        // unknown or unsuitable skills through its Result.
        ResourceLocation skillId = withSkill ? normalize(ResourceLocationArgument.getId(t.ctx(), "skill")) : null;

        // The one-based arguments become zero-based indices. Preset 2, slot 4 becomes indices 1
        // and 3.
        PresetRules.Result result = PresetRules.applyEdit(p, preset - 1, slot - 1, skillId);
        // String.valueOf accepts the null id of the none form, so it can be used directly as the
        // message argument.
        String id = String.valueOf(skillId);
        switch (result) {
            case NO_CATEGORY -> throw NO_CATEGORY.create();
            case UNKNOWN_SKILL -> throw UNKNOWN_SKILL.create(id);
            case WRONG_CATEGORY ->
                    throw WRONG_CATEGORY.create(id, ability.getCategory().orElseThrow().toString());
            case NOT_LEARNED -> throw NOT_LEARNED.create(id);
            case NOT_CONTROLLABLE -> throw NOT_CONTROLLABLE.create(id);
            case DUPLICATE -> throw DUPLICATE_SKILL.create(id);
            // The preset and slot arguments are already bounded by Brigadier, so this result is
            // treated as an internal error and not a user error.
            case BAD_INDEX -> throw new IllegalStateException("Index already limited by Brigadier");
            // Any other result counts as success, and control falls through to the confirmation
            // message.
            default -> {
            }
        }
        String shown = skillId == null ? "-" : skillId.toString();
        t.ctx().getSource().sendSuccess(() -> Component.translatable("commands.bribevan.preset.set",
                p.getDisplayName(), preset, slot, shown), true);
        return 1;
    }

    /**
     * Clears the category, turns activation off and refills CP, in that order. The command always
     * succeeds and is broadcast to operators.
     */
    private static int reset(Targeted t) {
        ServerPlayer p = t.target();
        AbilityData.get(p).setCategory(null);
        CPData cp = CPData.get(p);
        cp.setActivated(p, false);
        cp.recoverAll();
        t.ctx().getSource().sendSuccess(() -> Component.translatable(
                "commands.bribevan.reset", p.getDisplayName()), true);
        return 1;
    }

    /**
     * No category or state check. The flag is set on the target either way, and success is always
     * reported.
     */
    private static int setTerminal(Targeted t, boolean installed) {
        ServerPlayer p = t.target();
        TerminalAccess.setInstalled(p, installed);
        t.ctx().getSource().sendSuccess(() -> Component.translatable(
                installed ? "commands.bribevan.terminal.install" : "commands.bribevan.terminal.uninstall",
                p.getDisplayName()), true);
        return 1;
    }

    private static int setApp(Targeted t, boolean install) throws CommandSyntaxException {
        // Lookup, and both error checks, happen before the target is used, so an unknown or
        // preinstalled app fails the same way for every target.
        ResourceLocation id = normalize(ResourceLocationArgument.getId(t.ctx(), "app"));
        TerminalApp app = TerminalApps.get(id).orElseThrow(() -> UNKNOWN_APP.create(id.toString()));
        if (app.preinstalled()) {
            throw PREINSTALLED_APP.create(app.title());
        }
        ServerPlayer p = t.target();
        // A false result means the app was already in the requested state. That is reported as a
        // failure message with result 0 instead of an exception.
        if (!TerminalAccess.setApp(p, app, install)) {
            t.ctx().getSource().sendFailure(Component.translatable(
                    "commands.bribevan.terminal.app.unchanged", app.title(), p.getDisplayName()));
            return 0;
        }
        t.ctx().getSource().sendSuccess(() -> Component.translatable(
                install ? "commands.bribevan.terminal.app.install"
                        : "commands.bribevan.terminal.app.uninstall",
                app.title(), p.getDisplayName()), true);
        return 1;
    }

    /** Resolves the {@code <id>} argument as a category, with translated errors. */
    private static ResourceLocation resolveCategory(Targeted t) throws CommandSyntaxException {
        // Only existence is checked, and the normalized id is returned, not the Category object.
        // Typing "electromaster" yields bribevan:electromaster.
        ResourceLocation id = normalize(ResourceLocationArgument.getId(t.ctx(), "id"));
        if (AbilityRegistries.category(id).isEmpty()) {
            throw UNKNOWN_CATEGORY.create(id.toString());
        }
        return id;
    }

    /** Resolves the {@code <skill>} argument, which must belong to the player's category. */
    private static ResourceLocation resolveSkill(Targeted t, AbilityData ability) throws CommandSyntaxException {
        // Typing "railgun" parses as minecraft:railgun, is normalized to bribevan:railgun, and is
        // then looked up in the skill registry.
        ResourceLocation id = normalize(ResourceLocationArgument.getId(t.ctx(), "skill"));
        Skill skill = AbilityRegistries.skill(id).orElseThrow(() -> UNKNOWN_SKILL.create(id.toString()));
        ResourceLocation category = ability.getCategory().orElseThrow(NO_CATEGORY::create);
        // The comparison uses the skill's own category id against the target's category, so a
        // registered skill from another category fails with WRONG_CATEGORY.
        if (!skill.getCategoryId().equals(category)) {
            throw WRONG_CATEGORY.create(id.toString(), category.toString());
        }
        return id;
    }

    /**
     * Always shows the raw progress value. When the target's category is registered, it appends
     * that category's fraction for the current level as a percentage. A raw value of 12 and a
     * fraction of 0.4 give "12.00 = 40.00%".
     */
    private static String progressText(AbilityData ability) {
        String raw = fmt(ability.getLevelProgress());
        return AbilityRegistries.category(ability.getCategory().orElse(null))
                .map(category -> raw + " = " + fmt(
                        category.levelProgressFraction(ability.getLevel(), ability.getLevelProgress()) * 100)
                        + "%")
                .orElse(raw);
    }

    /** Display form: strips the {@code bribevan:} namespace, keeps other namespaces. */
    private static String shortId(ResourceLocation id) {
        // bribevan:railgun becomes "railgun", while a foreign id such as other:foo keeps its full
        // "other:foo" form so it still parses to the same namespace.
        return "bribevan".equals(id.getNamespace()) ? id.getPath() : id.toString();
    }

    /** Normalizes a user-entered id: {@code minecraft:} is mapped to the {@code bribevan:} namespace. */
    private static ResourceLocation normalize(ResourceLocation id) {
        // Unqualified ids typed into a ResourceLocationArgument parse into the minecraft
        // namespace, so this mapping lets the short forms from shortId round-trip: "railgun"
        // parses as minecraft:railgun and resolves to bribevan:railgun. Ids that really live
        // in the minecraft namespace can therefore never be addressed.
        return "minecraft".equals(id.getNamespace())
                ? ResourceLocation.fromNamespaceAndPath("bribevan", id.getPath())
                : id;
    }

    /**
     * Locale.ROOT fixes the decimal point regardless of the server's locale, and two decimals are
     * always shown. 0.5 becomes "0.50".
     */
    private static String fmt(float value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /**
     * Returns a translatable component rather than a string, so each client renders yes or no in
     * its own language.
     */
    private static Component yesNo(boolean value) {
        return Component.translatable(value ? "commands.bribevan.yes" : "commands.bribevan.no");
    }
}
