/*
 * Handles the kit subcommands under the sg, survivalgames and varo roots. Players pick a kit for
 * their current game, either by name or through a menu, and admins create, edit, delete and list
 * kits. Each handler fetches the shared Kits module from the plugin instance when it runs. Name
 * lookups go through kit(), which has already told the sender about a missing kit, so callers only
 * return on null. Choosing a kit needs the player to be in a game, while editing needs them out of
 * one with an empty inventory.
 */
package com.brisavel.survivalgames.commands;

import com.brisavel.survivalgames.SurvivalGames;
import com.brisavel.survivalgames.game.Game;
import com.brisavel.survivalgames.game.Menus;
import com.brisavel.survivalgames.lib.lang.I;
import com.brisavel.survivalgames.lib.lang.LangText;
import com.brisavel.survivalgames.libs.cloud.annotations.Argument;
import com.brisavel.survivalgames.libs.cloud.annotations.Command;
import com.brisavel.survivalgames.libs.cloud.annotations.CommandDescription;
import com.brisavel.survivalgames.libs.cloud.annotations.Flag;
import com.brisavel.survivalgames.libs.cloud.annotations.Permission;
import com.brisavel.survivalgames.libs.cloud.annotations.suggestion.Suggestions;
import com.brisavel.survivalgames.libs.cloud.context.CommandContext;
import com.brisavel.survivalgames.modules.Kits;

import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

/**
 * <pre>
 * /survivalgames kit
 * /survivalgames kit &lt;name&gt;
 * /survivalgames kit create &lt;name&gt; [--permission]
 * /survivalgames kit edit &lt;name&gt;
 * /survivalgames kit delete &lt;name&gt;
 * /survivalgames kit list
 * </pre>
 */
public class CommandKit {

    private static final String KIT = "sg|survivalgames|varo kit";

    /**
     * The module is looked up on each call rather than stored in a field, so handlers use whatever
     * instance the plugin returns at that moment.
     */
    private static Kits kits() {
        return SurvivalGames.getInstance().getKits();
    }

    /**
     * @return the matching kit, or {@code null} after notifying the sender when it doesn't exist
     */
    private static Kits.@Nullable Kit kit(CommandSender sender, String name) {
        Kits.Kit kit = kits().get(name);
        if (kit == null) sender.sendMessage(I.prefixed(sender, LangText.KIT_NOT_FOUND, name));
        return kit;
    }

    @Command(KIT + " [kit]")
    @CommandDescription("command_kit")
    public void kitCmd(Player p, @Argument(value = "kit", suggestions = "kits") @Nullable String kitName) {
        // The game comes from the player's user record. Null means the player is not in a game,
        // which blocks both the menu and choosing by name.
        Game g = SurvivalGames.getInstance().getUser(p).getGame();
        if (g == null) {
            p.sendMessage(I.prefixed(p, LangText.NOT_IN_GAME));
            return;
        }
        // With no argument the kit menu opens for this game instead of choosing directly.
        if (kitName == null) {
            Menus.openKits(p, g);
            return;
        }
        Kits.Kit kit = kit(p, kitName);
        // A null kit here means kit() has already sent the not-found message, so nothing more is
        // done.
        if (kit != null) kits().choose(p, g, kit);
    }

    @Permission("sg.admin")
    @Command(KIT + " create <name>")
    @CommandDescription("command_kit_create")
    public void createCmd(Player p, @Argument("name") String name, @Flag("permission") boolean permission) {
        // matches() needs the whole name to fit Kits.NAME, so a name that only partly fits is
        // rejected before anything is created.
        if (!Kits.NAME.matcher(name).matches()) {
            p.sendMessage(I.prefixed(p, LangText.KIT_NAME_INVALID));
            return;
        }
        Kits.Kit kit = kits().create(name, p, permission);
        p.sendMessage(I.prefixed(p, LangText.KIT_CREATED, kit.name()));
        // With --permission the sender is also told the node from getPermission() that belongs to
        // the new kit.
        if (permission) p.sendMessage(I.prefixed(p, LangText.KIT_PERMISSION, kit.getPermission()));
    }

    @Permission("sg.admin")
    @Command(KIT + " delete <kit>")
    @CommandDescription("command_kit_delete")
    public void deleteCmd(CommandSender s, @Argument(value = "kit", suggestions = "kits") String kitName) {
        Kits.Kit kit = kit(s, kitName);
        if (kit == null) return;
        // The deleted message goes out only when delete returns true, so a false return ends the
        // command silently.
        if (kits().delete(kit.name())) s.sendMessage(I.prefixed(s, LangText.KIT_DELETED, kit.name()));
    }

    @Permission("sg.admin")
    @Command(KIT + " edit <kit>")
    @CommandDescription("command_kit_edit")
    public void editCmd(Player p, @Argument(value = "kit", suggestions = "kits") String kitName) {
        Kits.Kit kit = kit(p, kitName);
        if (kit == null) return;
        // The game check comes after the kit lookup, so an unknown kit name is reported first even
        // for a player who is in a game.
        Game g = SurvivalGames.getInstance().getUser(p).getGame();
        if (g != null) {
            p.sendMessage(I.prefixed(p, LangText.ALREADY_IN_GAME, g.getArena().getName()));
            return;
        }
        // This check runs before Kits.apply, so a player carrying anything is turned away before
        // the kit is applied to their inventory.
        if (!p.getInventory().isEmpty()) {
            p.sendMessage(I.prefixed(p, LangText.KIT_EDIT_NOT_EMPTY));
            return;
        }
        Kits.apply(p, kit);
        p.sendMessage(I.prefixed(p, LangText.KIT_EDIT, kit.name()));
    }

    @Permission("sg.admin")
    @Command(KIT + " list")
    @CommandDescription("command_kit_list")
    public void listCmd(CommandSender s) {
        List<Kits.Kit> all = kits().getKits();
        if (all.isEmpty()) {
            s.sendMessage(I.prefixed(s, LangText.KIT_LIST_EMPTY));
            return;
        }
        s.sendMessage(I.i18n(LangText.KIT_LIST_TITLE));
        for (Kits.Kit kit : all) {
            // Kits flagged with permission() show their node, and all others show the translated
            // "everybody" text. List lines use i18n without the prefix that error messages get.
            s.sendMessage(I.i18n(LangText.KIT_LIST_ENTRY, kit.name(), kit.permission() ? kit.getPermission() : I.i18n(LangText.KIT_LIST_EVERYBODY)));
        }
    }

    @Suggestions("kits")
    public List<String> kitSuggestions(CommandContext<CommandSender> ctx, String input) {
        // Every kit name is returned whatever the input is. Narrowing to what was typed is left to
        // the startsWith filter that CommandManager installs.
        return kits().getKits().stream().map(Kits.Kit::name).toList();
    }
}
