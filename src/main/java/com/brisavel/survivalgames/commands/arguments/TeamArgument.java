/*
 * Resolves a team name typed in a command to a GameTeam of one specific game. getGame picks that
 * game from an "arena" argument parsed earlier in the same command, or else from the sender's
 * current game. TeamParser uses it both to parse the token and to suggest team names, failing with
 * a translated message when no game or no such team exists.
 */
package com.brisavel.survivalgames.commands.arguments;

import com.brisavel.survivalgames.SurvivalGames;
import com.brisavel.survivalgames.arena.Arena;
import com.brisavel.survivalgames.game.Game;
import com.brisavel.survivalgames.game.GameTeam;
import com.brisavel.survivalgames.lib.lang.LangText;
import com.brisavel.survivalgames.libs.cloud.context.CommandContext;
import com.brisavel.survivalgames.libs.cloud.context.CommandInput;
import com.brisavel.survivalgames.libs.cloud.parser.ArgumentParseResult;
import com.brisavel.survivalgames.libs.cloud.parser.ArgumentParser;
import com.brisavel.survivalgames.libs.cloud.suggestion.BlockingSuggestionProvider;

import java.util.List;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A {@link GameTeam} argument, resolving teams of the game of an "arena" argument
 * or else of the command sender's current game.
 */
public final class TeamArgument {

    private TeamArgument() {
    }

    @Nullable
    public static Game getGame(CommandContext<?> context) {
        SurvivalGames plugin = SurvivalGames.getInstance();
        // Null when the command has no "arena" argument or it has not been parsed yet.
        Arena override = context.getOrDefault("arena", null);
        // An explicit arena takes priority even over the sender's own game. The result can still
        // be null when no game runs in that arena.
        if (override != null)
            return plugin.getGameManager().getGame(override);
        // Senders that are not players get null unless an arena was given.
        return context.sender() instanceof Player player
                ? plugin.getUser(player).getGame()
                : null;
    }

    public static final class TeamParser<C> implements ArgumentParser<C, GameTeam>, BlockingSuggestionProvider.Strings<C> {

        @Override
        @NotNull
        public ArgumentParseResult<GameTeam> parse(@NotNull CommandContext<C> commandContext, @NotNull CommandInput commandInput) {
            // Only peeked, so a failed parse leaves the token unconsumed. It is read only after a
            // team was found.
            String input = commandInput.peekString();
            Game game = getGame(commandContext);
            // Also reached when an arena was given but has no game, which still reports
            // NOT_IN_GAME.
            if (game == null)
                return ArgumentParseResult.failure(new MessageException(LangText.NOT_IN_GAME));
            GameTeam team = game.getTeams().get(input);
            if (team == null)
                return ArgumentParseResult.failure(new MessageException(LangText.TEAM_NOT_FOUND, input));
            commandInput.readString();
            return ArgumentParseResult.success(team);
        }

        @Override
        @NotNull
        public Iterable<String> stringSuggestions(@NotNull CommandContext<C> commandContext, @NotNull CommandInput input) {
            Game game = getGame(commandContext);
            // Suggests the names of all teams of the resolved game, or nothing without a game.
            return game == null ? List.of() : game.getTeams().getTeams().stream().map(GameTeam::getName).toList();
        }
    }

}
