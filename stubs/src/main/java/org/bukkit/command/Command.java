package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the server API type of this name, not the real one: a command in the server's command map
 * (cloud registers its root commands as these).
 */
public abstract class Command {

    private final String name;
    private String label;
    protected String description;
    protected String usageMessage;
    private List<String> aliases;

    protected Command(String name, String description, String usageMessage, List<String> aliases) {
        this.name = name;
        this.label = name;
        this.description = description;
        this.usageMessage = usageMessage;
        this.aliases = new ArrayList<>(aliases);
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return List.of();
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Always relabels and returns true; Bukkit refuses with false once the command is registered.
     */
    public boolean setLabel(String label) {
        this.label = label;
        return true;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public String getDescription() {
        return description;
    }

    public String getUsage() {
        return usageMessage;
    }

    /**
     * True for any sender; Bukkit checks the command's permission.
     */
    public boolean testPermissionSilent(CommandSender target) {
        return true;
    }

    public boolean isRegistered() {
        return true;
    }
}
