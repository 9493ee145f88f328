package org.bukkit.command;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Stand-in for the server API type of this name, not the real one: cloud reads and edits its
 * {@code knownCommands} field by reflection, as on Paper.
 */
public class SimpleCommandMap implements CommandMap {

    protected final Map<String, Command> knownCommands = new HashMap<>();

    @Override
    public boolean register(String label, String fallbackPrefix, Command command) {
        label = label.toLowerCase(Locale.ROOT).trim();
        fallbackPrefix = fallbackPrefix.toLowerCase(Locale.ROOT).trim();
        knownCommands.put(fallbackPrefix + ":" + label, command);
        for (String alias : command.getAliases()) {
            knownCommands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command);
            knownCommands.put(fallbackPrefix + ":" + alias.toLowerCase(Locale.ROOT), command);
        }
        boolean free = !knownCommands.containsKey(label);
        if (free) knownCommands.put(label, command);
        else command.setLabel(fallbackPrefix + ":" + label);
        return free;
    }

    @Override
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ", -1);
        Command command = getCommand(parts[0]);
        if (command == null) return false;
        // An exception from execute propagates as is, unlike Bukkit, which wraps it in a
        // CommandException.
        command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        return true;
    }

    @Override
    public @Nullable Command getCommand(String name) {
        return knownCommands.get(name.toLowerCase(Locale.ROOT));
    }
}
