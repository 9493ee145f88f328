/*
 * Builds the plugin's cloud command manager and registers everything on it. That covers
 * prefix-filtered suggestions, the paginated /sg help renderer, translated messages for syntax,
 * sender, permission and argument failures, parsers for Arena and GameTeam, and the annotated
 * command classes. The constructor taking the plugin creates a native Paper manager and hands it
 * to the constructor taking any cloud manager, which does all the wiring. The parsers are
 * registered before the annotation parser reads the command classes, so arguments of those types
 * can be resolved. run() lets other code dispatch a command line through the same manager.
 */
package com.brisavel.survivalgames.commands;

import com.brisavel.survivalgames.SurvivalGames;
import com.brisavel.survivalgames.arena.Arena;
import com.brisavel.survivalgames.commands.arguments.ArenaArgument;
import com.brisavel.survivalgames.commands.arguments.TeamArgument;
import com.brisavel.survivalgames.game.GameTeam;
import com.brisavel.survivalgames.lib.lang.I;
import com.brisavel.survivalgames.lib.lang.LangText;
import com.brisavel.survivalgames.libs.cloud.annotations.AnnotationParser;
import com.brisavel.survivalgames.libs.cloud.bukkit.CloudBukkitCapabilities;
import com.brisavel.survivalgames.libs.cloud.exception.ArgumentParseException;
import com.brisavel.survivalgames.libs.cloud.exception.InvalidCommandSenderException;
import com.brisavel.survivalgames.libs.cloud.exception.InvalidSyntaxException;
import com.brisavel.survivalgames.libs.cloud.exception.NoPermissionException;
import com.brisavel.survivalgames.libs.cloud.execution.ExecutionCoordinator;
import com.brisavel.survivalgames.libs.cloud.minecraft.extras.MinecraftExceptionHandler;
import com.brisavel.survivalgames.libs.cloud.minecraft.extras.MinecraftHelp;
import com.brisavel.survivalgames.libs.cloud.paper.LegacyPaperCommandManager;
import com.brisavel.survivalgames.libs.cloud.suggestion.FilteringSuggestionProcessor;
import com.brisavel.survivalgames.libs.geantyref.TypeToken;

import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.util.ComponentMessageThrowable;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class CommandManager {

    /**
     * These are the message keys MinecraftHelp asks for. helpMessage shows the raw key as plain
     * text for any key missing from this map.
     */
    private static final Map<String, LangText> HELP_MESSAGES = Map.ofEntries(
            Map.entry("help", LangText.HELP_TITLE),
            Map.entry("command", LangText.HELP_COMMAND),
            Map.entry("description", LangText.HELP_DESCRIPTION),
            Map.entry("no_description", LangText.HELP_NO_DESCRIPTION),
            Map.entry("arguments", LangText.HELP_ARGUMENTS),
            Map.entry("optional", LangText.HELP_OPTIONAL),
            Map.entry("showing_results_for_query", LangText.HELP_SHOWING_RESULTS_FOR_QUERY),
            Map.entry("no_results_for_query", LangText.HELP_NO_RESULTS_FOR_QUERY),
            Map.entry("available_commands", LangText.HELP_AVAILABLE_COMMANDS),
            Map.entry("click_to_show_help", LangText.HELP_CLICK_TO_SHOW_HELP),
            Map.entry("page_out_of_range", LangText.HELP_PAGE_OUT_OF_RANGE),
            Map.entry("click_for_next_page", LangText.HELP_CLICK_FOR_NEXT_PAGE),
            Map.entry("click_for_previous_page", LangText.HELP_CLICK_FOR_PREVIOUS_PAGE)
    );

    /**
     * The name is fully qualified because this class's own name shadows cloud's CommandManager.
     */
    private final com.brisavel.survivalgames.libs.cloud.CommandManager<CommandSender> manager;
    private final MinecraftHelp<CommandSender> minecraftHelp;

    public CommandManager(SurvivalGames instance) {
        this(createPaperManager(instance));
    }

    /**
     * Wires the manager, its exception handling and all command classes onto an existing cloud
     * manager.
     */
    public CommandManager(com.brisavel.survivalgames.libs.cloud.CommandManager<CommandSender> manager) {
        this.manager = manager;
        // Suggestions are filtered to those starting with the typed input, with case ignored. For
        // example, "ar" keeps "Archer" and drops "Tank", which is why providers such as
        // CommandKit's return every name.
        this.manager.suggestionProcessor(new FilteringSuggestionProcessor(FilteringSuggestionProcessor.Filter.startsWith(true)));

        // The sender is its own audience, and page links use "/sg help". A page holds at most 10
        // entries. Both the texts and the command descriptions are translated through helpMessage
        // and description.
        this.minecraftHelp = MinecraftHelp.<CommandSender>builder()
                .commandManager(this.manager)
                .audienceProvider(sender -> sender)
                .commandPrefix("/sg help")
                .colors(MinecraftHelp.helpColors(NamedTextColor.DARK_GRAY, NamedTextColor.YELLOW, NamedTextColor.GRAY, NamedTextColor.GRAY, NamedTextColor.DARK_GRAY))
                .maxResultsPerPage(10)
                .messageProvider((sender, key, arguments) -> helpMessage(key, arguments))
                .descriptionDecorator((sender, description) -> description(description))
                .build();

        // Custom handlers are registered for four exception types. defaultCommandExecutionHandler
        // keeps cloud's standard handling for exceptions thrown while a command executes.
        MinecraftExceptionHandler.<CommandSender>create(sender -> sender)
                .handler(InvalidSyntaxException.class, (formatter, ctx) -> {
                    String syntax = ((InvalidSyntaxException) ctx.exception()).correctSyntax();
                    // The second argument cuts the syntax at the first "<", "[" or "|". For
                    // example, "sg kit edit <kit>" becomes "sg kit edit " with its trailing space.
                    return I.prefixed(LangText.INVALID_SYNTAX, syntax, syntax.replaceFirst("[<\\[|].*", ""));
                })
                .handler(InvalidCommandSenderException.class, (formatter, ctx) -> {
                    // When Player is among the required sender types, the shorter players-only
                    // message is used instead of listing the types.
                    if (((InvalidCommandSenderException) ctx.exception()).requiredSenderTypes().contains(Player.class)) {
                        return I.prefixed(LangText.ONLY_PLAYERS);
                    }
                    return I.prefixed(LangText.INVALID_SENDER, ((InvalidCommandSenderException) ctx.exception()).requiredSenderTypes());
                })
                .handler(NoPermissionException.class, (formatter, ctx) -> I.prefixed(LangText.NO_PERMS))
                .handler(ArgumentParseException.class, (formatter, ctx) -> {
                    Throwable cause = ((ArgumentParseException) ctx.exception()).getCause();
                    // Parsers that throw a ComponentMessageThrowable carry their own message - show it as-is.
                    if (cause instanceof ComponentMessageThrowable throwable && throwable.componentMessage() != null) {
                        return I.prefixed(throwable.componentMessage());
                    }
                    // String.valueOf turns a null message into the text "null" rather than
                    // failing.
                    return I.prefixed(Component.text(String.valueOf(cause.getMessage()), NamedTextColor.RED));
                })
                .defaultCommandExecutionHandler()
                .registerTo(this.manager);

        ArenaArgument.ArenaParser<CommandSender> arenaParser = new ArenaArgument.ArenaParser<>();
        // The supplier ignores its parameter and returns the same parser object every time, so one
        // instance serves every Arena argument; teams below work the same way.
        this.manager.parserRegistry().registerParserSupplier(TypeToken.get(Arena.class), p -> arenaParser);

        TeamArgument.TeamParser<CommandSender> teamParser = new TeamArgument.TeamParser<>();
        this.manager.parserRegistry().registerParserSupplier(TypeToken.get(GameTeam.class), p -> teamParser);

        AnnotationParser<CommandSender> annotationParser = new AnnotationParser<>(this.manager, CommandSender.class);
        // Among the command classes, only CommandSurvivalGames is given a reference back to this
        // wrapper.
        annotationParser.parse(new CommandSurvivalGames(this));
        annotationParser.parse(new CommandTeam());
        annotationParser.parse(new CommandGame());
        annotationParser.parse(new CommandArena());
        annotationParser.parse(new CommandMap());
        annotationParser.parse(new CommandNpc());
        annotationParser.parse(new CommandKit());
        annotationParser.parse(new CommandLeaderboard());
        annotationParser.parse(new CommandBounty());
        annotationParser.parse(new CommandBet());
        annotationParser.parse(new CommandDuel());
        annotationParser.parse(new CommandSettings());
        annotationParser.parse(new CommandSeason());
        annotationParser.parse(new CommandReplay());
    }

    private static LegacyPaperCommandManager<CommandSender> createPaperManager(SurvivalGames instance) {
        LegacyPaperCommandManager<CommandSender> manager;
        try {
            manager = LegacyPaperCommandManager.createNative(instance, ExecutionCoordinator.simpleCoordinator());
        } catch (Exception ex) {
            // Any creation failure is rethrown unchecked, so the constructor fails instead of
            // leaving the manager field unset.
            throw new IllegalStateException("Couldn't initialize commands", ex);
        }
        // Asynchronous tab completion is switched on only when the server reports that capability.
        if (manager.hasCapability(CloudBukkitCapabilities.ASYNCHRONOUS_COMPLETION)) {
            manager.registerAsynchronousCompletions();
        }
        return manager;
    }

    private static Component helpMessage(String key, Map<String, String> arguments) {
        LangText text = HELP_MESSAGES.get(key);
        if (text == null) return Component.text(key);
        // Only the page and max_pages arguments are passed on, in that order. Any argument not
        // present comes through as null from Map.get.
        return I.i18n(text, arguments.get("page"), arguments.get("max_pages"));
    }

    /**
     * Resolves a description key to its translated text, falling back to the key itself.
     */
    static Component description(String key) {
        String text = I.raw(key);
        // A null from I.raw means there is no translation, so the key itself is shown. An
        // untranslated "command_kit" appears as "command_kit".
        return text == null ? Component.text(key) : I.text(text);
    }

    /**
     * Runs a command line as if typed by {@code sender}, ignoring failures.
     */
    public void run(CommandSender sender, String command) {
        // The returned future is not awaited, and exceptionally maps any failure to null so it
        // never reaches the caller.
        manager.commandExecutor().executeCommand(sender, command).exceptionally(failure -> null);
    }

    public com.brisavel.survivalgames.libs.cloud.CommandManager<CommandSender> getManager() {
        return manager;
    }

    public MinecraftHelp<CommandSender> getMinecraftHelp() {
        return minecraftHelp;
    }
}
