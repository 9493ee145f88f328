package standin.plugins;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.geysermc.cumulus.form.CustomForm;
import org.geysermc.cumulus.form.Form;
import org.geysermc.cumulus.form.SimpleForm;
import org.geysermc.cumulus.response.CustomFormResponse;
import org.geysermc.cumulus.response.SimpleFormResponse;
import org.geysermc.floodgate.api.FloodgateApi;

import standin.StandInPlayer;
import standin.StandInServer;

/**
 * Stand-in for floodgate, not the real one: players who joined with {@code join NAME [op] bedrock} are
 * Bedrock players; a form sent to one is printed to them and kept until they answer it with the console
 * verb {@code PLAYER answer BUTTON} (a simple form's button index) or {@code PLAYER answer TEXT|CHOICE}
 * (a custom form's inputs and dropdown indexes, in order, split by |).
 */
public class FloodgatePlugin extends JavaPlugin implements FloodgateApi {

    private final Map<UUID, Form> forms = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        FloodgateApi.Holder.api = this;
        StandInServer.get().playerVerb("answer", (player, args) -> {
            Form form = forms.remove(player.getUniqueId());
            if (form == null) throw new IllegalStateException(player.getName() + " has no form open");
            if (form instanceof SimpleForm simple) {
                simple.handler().accept(new SimpleFormResponse(Integer.parseInt(args[0])));
                return;
            }
            CustomForm custom = (CustomForm) form;
            String[] parts = String.join(" ", args).split("\\|", -1);
            List<Object> values = new ArrayList<>();
            for (int i = 0; i < custom.labels().size(); i++) {
                String part = i < parts.length ? parts[i] : "";
                values.add(custom.options().get(i).isEmpty() ? part : (Object) Integer.parseInt(part));
            }
            custom.handler().accept(new CustomFormResponse(values));
        });
    }

    @Override
    public boolean isFloodgatePlayer(UUID player) {
        return Bukkit.getPlayer(player) instanceof StandInPlayer standIn && standIn.isBedrock();
    }

    @Override
    public boolean sendForm(UUID player, Form form) {
        Player target = Bukkit.getPlayer(player);
        if (target == null || !isFloodgatePlayer(player)) return false;
        forms.put(player, form);
        List<String> lines = new ArrayList<>(List.of("Form: " + form.title()));
        if (form instanceof SimpleForm simple) {
            for (int i = 0; i < simple.buttons().size(); i++) lines.add("  [" + i + "] " + simple.buttons().get(i));
        } else if (form instanceof CustomForm custom) {
            for (int i = 0; i < custom.labels().size(); i++) {
                List<String> options = custom.options().get(i);
                lines.add("  " + custom.labels().get(i) + (options.isEmpty() ? ": ____" : ": " + options));
            }
        }
        StandInServer.get().print(target.getName(), String.join("\n", lines));
        return true;
    }
}
