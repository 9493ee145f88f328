/*
 * Admin commands that pass a join target, or null to unlink, to the NPC support's select for the
 * sending player, and list the NPC-to-target links that exist.
 */
package com.brisavel.survivalgames.commands;

import com.brisavel.survivalgames.SurvivalGames;
import com.brisavel.survivalgames.lib.lang.I;
import com.brisavel.survivalgames.lib.lang.LangText;
import com.brisavel.survivalgames.libs.cloud.annotations.Argument;
import com.brisavel.survivalgames.libs.cloud.annotations.Command;
import com.brisavel.survivalgames.libs.cloud.annotations.CommandDescription;
import com.brisavel.survivalgames.libs.cloud.annotations.Permission;

import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * <pre>
 * /survivalgames npc link &lt;target&gt;
 * /survivalgames npc unlink
 * /survivalgames npc list
 * </pre>
 */
@Permission("sg.admin")
public class CommandNpc {

    /**
     * The pipes separate alternative roots, so every command answers to /sg, /survivalgames and
     * /varo.
     */
    private static final String NPC = "sg|survivalgames|varo npc";

    @Command(NPC + " link <target>")
    @CommandDescription("command_npc_link")
    public void linkCmd(Player p, @Argument(value = "target", suggestions = "join-targets") String target) {
        SurvivalGames.getInstance().getNpcSupport().select(p, target);
    }

    @Command(NPC + " unlink")
    @CommandDescription("command_npc_unlink")
    public void unlinkCmd(Player p) {
        // A null target is what tells select to unlink.
        SurvivalGames.getInstance().getNpcSupport().select(p, null);
    }

    @Command(NPC + " list")
    @CommandDescription("command_npc_list")
    public void listCmd(CommandSender s) {
        Map<String, String> links = SurvivalGames.getInstance().getNpcSupport().getLinks();
        // An empty map gets its own message instead of a title with a count of zero.
        if (links.isEmpty()) {
            s.sendMessage(I.prefixed(s, LangText.NPC_LIST_EMPTY));
            return;
        }
        s.sendMessage(I.prefixed(s, LangText.NPC_LIST_TITLE, links.size()));
        // Entries carry no prefix and sit under the prefixed title, in the map's iteration order.
        links.forEach((npc, target) -> s.sendMessage(I.i18n(LangText.NPC_LIST_ENTRY, npc, target)));
    }

}
