/*
 * Registers the player team commands under a root word that accepts "sg", "survivalgames" or
 * "varo". Each handler first resolves the caller's current game through game(). That helper has
 * already told the player when there is none, so handlers just stop on null. Handlers that find a
 * game hand off to the team menu or to the Game's create, join and quit methods. The list view
 * prints each team with its members and strikes out dead participants once the game has left the
 * lobby.
 */
package com.brisavel.survivalgames.commands;

import com.brisavel.survivalgames.SurvivalGames;
import com.brisavel.survivalgames.game.Game;
import com.brisavel.survivalgames.game.GameState;
import com.brisavel.survivalgames.game.GameTeam;
import com.brisavel.survivalgames.game.Menus;
import com.brisavel.survivalgames.game.Participant;
import com.brisavel.survivalgames.game.Teams;
import com.brisavel.survivalgames.lib.lang.I;
import com.brisavel.survivalgames.lib.lang.LangText;
import com.brisavel.survivalgames.libs.cloud.annotations.Argument;
import com.brisavel.survivalgames.libs.cloud.annotations.Command;
import com.brisavel.survivalgames.libs.cloud.annotations.CommandDescription;
import com.brisavel.survivalgames.libs.cloud.annotations.suggestion.Suggestions;
import com.brisavel.survivalgames.libs.cloud.context.CommandContext;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.JoinConfiguration;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

public class CommandTeam {
    /**
     * The "|" separates alternative spellings of the first literal, and every subcommand below
     * appends its own words to this root.
     */
    static final String TEAM = "sg|survivalgames|varo team";

    @Nullable
    private static Game game(Player player) {
        // Sends NOT_IN_GAME itself before returning null, so callers must not send a second
        // message on null.
        var game = SurvivalGames.getInstance().getUser(player).getGame();
        if (game == null) player.sendMessage(I.prefixed(player, LangText.NOT_IN_GAME));
        return game;
    }

    @Command(TEAM)
    @CommandDescription("command_team")
    public void menuCmd(Player player) {
        var game = game(player);
        if (game != null) Menus.openTeams(player, game);
    }

    @Command(TEAM + " list")
    @CommandDescription("command_team_list")
    public void listCmd(Player player) {
        var game = game(player);
        if (game != null) list(player, game);
    }

    /**
     * Takes any CommandSender rather than a Player, so it can print the list to senders that are
     * not players. With no teams it sends NO_TEAMS and no title line.
     */
    static void list(CommandSender sender, Game game) {
        List<GameTeam> all = game.getTeams().getTeams();
        if (all.isEmpty()) {
            sender.sendMessage(I.prefixed(sender, LangText.NO_TEAMS));
            return;
        }
        // True in every state but LOBBY, so members are marked as dead only while or after the
        // game runs.
        boolean running = game.getState() != GameState.LOBBY;
        sender.sendMessage(I.i18n(LangText.TEAM_LIST_TITLE, all.size()));
        for (GameTeam team : all) {
            List<Component> members = new ArrayList<>();
            for (UUID uuid : team.getMembers()) {
                Participant participant = game.getParticipant(uuid);
                // The name comes from the game by UUID, so a member without a Participant still
                // shows, plain white, because the null check below skips the marking.
                Component name = Component.text(game.getName(uuid), NamedTextColor.WHITE);
                if (running && participant != null && !participant.isAlive())
                    name = name.color(NamedTextColor.GRAY).decorate(TextDecoration.STRIKETHROUGH);
                members.add(name);
            }
            // One line per team with its display name, its current member count and the arena's
            // team size. Members are joined with comma separators that include spaces.
            sender.sendMessage(I.i18n(LangText.TEAM_LIST_ENTRY, team.getDisplayName(), team.getMembers().size(),
                    game.getArena().getTeamSize(), Component.join(JoinConfiguration.commas(true), members)));
        }
    }

    @Command(TEAM + " create <name> [color]")
    @CommandDescription("command_team_create")
    public void createCmd(Player player, @Argument("name") String name, @Nullable @Argument(value = "color", suggestions = "team-colors") String colorName) {
        // The color is checked before the game lookup, so an unparseable name is reported even to
        // a player outside a game. An omitted color passes on whatever parseColor returns for
        // null.
        NamedTextColor color = Teams.parseColor(colorName);
        if (colorName != null && color == null) {
            player.sendMessage(I.prefixed(player, LangText.INVALID_COLOR, colorName));
            return;
        }
        var game = game(player);
        if (game != null) game.createTeam(player, name, color);
    }

    @Suggestions("team-colors")
    public List<String> colors(CommandContext<CommandSender> context, String input) {
        // Offers every named text color key regardless of the typed input or the context.
        return List.copyOf(NamedTextColor.NAMES.keys());
    }

    @Command(TEAM + " join <team>")
    @CommandDescription("command_team_join")
    public void joinCmd(Player player, @Argument("team") GameTeam team) {
        var game = game(player);
        if (game != null) game.chooseTeam(player, team);
    }

    @Command(TEAM + " leave")
    @CommandDescription("command_team_leave")
    public void leaveCmd(Player player) {
        var game = game(player);
        if (game != null) game.quitTeam(player);
    }

}
