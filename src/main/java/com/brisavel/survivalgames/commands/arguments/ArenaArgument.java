/*
 * A cloud parser and suggestion provider for arena arguments. Parsing looks the token up in the
 * arena manager, and suggestions list every arena's name. An unknown name fails with a
 * MessageException that carries the ARENA_NOT_FOUND text.
 */
package com.brisavel.survivalgames.commands.arguments;

import com.brisavel.survivalgames.SurvivalGames;
import com.brisavel.survivalgames.arena.Arena;
import com.brisavel.survivalgames.lib.lang.LangText;
import com.brisavel.survivalgames.libs.cloud.context.CommandContext;
import com.brisavel.survivalgames.libs.cloud.context.CommandInput;
import com.brisavel.survivalgames.libs.cloud.parser.ArgumentParseResult;
import com.brisavel.survivalgames.libs.cloud.parser.ArgumentParser;
import com.brisavel.survivalgames.libs.cloud.suggestion.BlockingSuggestionProvider;

import org.jetbrains.annotations.NotNull;

/**
 * An {@link Arena} argument, by name ignoring case.
 */
public final class ArenaArgument {

    private ArenaArgument() {
    }

    public static final class ArenaParser<C> implements ArgumentParser<C, Arena>, BlockingSuggestionProvider.Strings<C> {

        @Override
        @NotNull
        public ArgumentParseResult<Arena> parse(@NotNull CommandContext<C> commandContext, @NotNull CommandInput commandInput) {
            // The token is only consumed on success, like the team argument.
            String input = commandInput.peekString();
            // The lookup uses the raw token, and get returns null when no arena has that name.
            Arena arena = SurvivalGames.getInstance().getArenaManager().get(input);
            // The failure names the typed text, and the input stays unread.
            if (arena == null)
                return ArgumentParseResult.failure(new MessageException(LangText.ARENA_NOT_FOUND, input));
            commandInput.readString();
            return ArgumentParseResult.success(arena);
        }

        @Override
        @NotNull
        public Iterable<String> stringSuggestions(@NotNull CommandContext<C> commandContext, @NotNull CommandInput input) {
            // Every arena name is offered; the typed input is not used to narrow them here.
            return SurvivalGames.getInstance().getArenaManager().getArenas().stream().map(Arena::getName).toList();
        }
    }

}
