package standin;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.ConsoleCommandSender;

/**
 * Stand-in server part, not the real server: the console as a command sender; what it is sent is printed
 * as {@code [CONSOLE] text}.
 */
public class StandInConsoleSender implements ConsoleCommandSender {

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public void sendMessage(Component message) {
        StandInServer.get().print(getName(), PlainTextComponentSerializer.plainText().serialize(message));
    }

    @Override
    public void sendMessage(String message) {
        sendMessage(LegacyComponentSerializer.legacySection().deserialize(message));
    }

    @Override
    public boolean hasPermission(String name) {
        return true;
    }

    @Override
    public boolean isOp() {
        return true;
    }

    @Override
    public void setOp(boolean value) {
    }
}
