/*
 * Lets admins view and change the values in each game type's config section, either directly with
 * type, setting and value or through chest menus. In the menus a new value is asked for through a
 * Bedrock form or a chat hint. Only booleans, numbers and the list keys named in LISTS count as
 * settings. change checks the key against the type of its current value, converts the text into
 * that type with parse, writes it back and saves the config file. Menu clicks call change and then
 * reopen the type menu so the shown values refresh.
 */
package com.brisavel.survivalgames.commands;

import com.brisavel.survivalgames.SurvivalGames;
import com.brisavel.survivalgames.files.ConfigFile;
import com.brisavel.survivalgames.game.AdminMenus;
import com.brisavel.survivalgames.game.GameType;
import com.brisavel.survivalgames.game.PlayHours;
import com.brisavel.survivalgames.game.UhcGame;
import com.brisavel.survivalgames.integrations.BedrockForms;
import com.brisavel.survivalgames.lib.Menu;
import com.brisavel.survivalgames.lib.lang.I;
import com.brisavel.survivalgames.lib.lang.LangText;
import com.brisavel.survivalgames.libs.cloud.annotation.specifier.Greedy;
import com.brisavel.survivalgames.libs.cloud.annotations.Argument;
import com.brisavel.survivalgames.libs.cloud.annotations.Command;
import com.brisavel.survivalgames.libs.cloud.annotations.CommandDescription;
import com.brisavel.survivalgames.libs.cloud.annotations.Permission;
import com.brisavel.survivalgames.libs.cloud.annotations.suggestion.Suggestions;
import com.brisavel.survivalgames.libs.cloud.context.CommandContext;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

/**
 * Ändert Einstellungen pro Spieltyp – direkt per Befehl oder im Inventar-Menü.
 */
@Permission("sg.admin")
public class CommandSettings {

    private static final String SETTINGS = "sg|survivalgames|varo settings";
    /** Gültige "strikes"-Einträge in der Konfiguration */
    private static final List<String> STRIKES = List.of("coordinates", "inventory", "out", "warning");
    /** Sonderbehandlung für Listen-Settings: Prüfung eines einzelnen Eintrags */
    private static final Map<String, Predicate<String>> LISTS = Map.of(
            "play-hours", entry -> new PlayHours(List.of(entry), warning -> { }).isRestricted(),
            "strikes", entry -> STRIKES.contains(entry.toLowerCase(Locale.ROOT)),
            "scenarios", entry -> UhcGame.SCENARIOS.contains(entry.toLowerCase(Locale.ROOT)));

    private static ConfigFile config() {
        return SurvivalGames.getInstance().getFileManager().getConfigFile();
    }

    /**
     * Die veränderbaren Einstellungen eines Spieltyps: Zahlen, Schalter und die Listen aus {@link #LISTS}.
     */
    static List<String> getSettings(GameType type) {
        // A game type without a config section has no settings.
        ConfigurationSection section = config().getSection(type.getKey());
        if (section == null) {
            return List.of();
        }
        // getKeys(true) walks nested keys as dotted paths. Sections themselves are filtered out,
        // and list settings are only found at the top level because LISTS is matched against the
        // full path.
        return section.getKeys(true).stream()
                .filter(key -> isSetting(key, section.get(key)))
                .toList();
    }

    private static boolean isSetting(String key, @Nullable Object value) {
        return value instanceof Boolean || value instanceof Number
                || (value instanceof List<?> && LISTS.containsKey(key));
    }

    private static String format(Object value) {
        if (value instanceof List<?> list) {
            // Entries are joined with "; ", the separator parse splits on, and an empty list shows
            // "-", which parse turns back into an empty list.
            return list.isEmpty() ? "-" : String.join("; ", list.stream().map(String::valueOf).toList());
        }
        return String.valueOf(value);
    }

    @Command(SETTINGS + " [type] [setting] [value]")
    @CommandDescription("command_settings")
    public void settingsCmd(CommandSender sender,
                            @Argument(value = "type", suggestions = "game-types") @Nullable String typeName,
                            @Argument(value = "setting", suggestions = "settings") @Nullable String setting,
                            @Argument("value") @Greedy @Nullable String value) {
        // An omitted type stays null; a name that GameType.parse rejects is reported with all
        // valid keys.
        GameType type = typeName == null ? null : GameType.parse(typeName);
        if (typeName != null && type == null) {
            sender.sendMessage(I.prefixed(sender, LangText.UNKNOWN_GAME_TYPE, typeName,
                    String.join(", ", GameType.keys())));
            return;
        }
        // A direct change also works from the console. change answers a null type with an
        // unknown-setting message.
        if (setting != null && value != null) {
            change(sender, type, setting, value);
            return;
        }
        // Every menu path below needs a player.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(I.prefixed(sender, LangText.ONLY_PLAYERS));
            return;
        }
        // A type alone opens its settings menu; a type and a setting without a value ask for the
        // new value.
        if (type == null) {
            openTypes(player);
        } else if (setting == null) {
            open(player, type);
        } else {
            ask(player, type, setting);
        }
    }

    private static void openTypes(Player player) {
        Menu menu = new Menu(I.i18n(LangText.GUI_SETTINGS));
        for (GameType type : GameType.values()) {
            menu.button(ItemStack.of(type.getIcon()), I.i18n(type.getDisplayName()),
                    List.of(I.i18n(LangText.GUI_SETTINGS_OPEN)), clicker -> open(clicker, type));
        }
        menu.back(AdminMenus::open);
        menu.show(player);
    }

    static void open(Player player, GameType type) {
        ConfigurationSection section = config().getSection(type.getKey());
        Menu menu = new Menu(I.i18n(LangText.GUI_SETTINGS_TYPE, I.i18n(type.getDisplayName())));
        for (String key : getSettings(type)) {
            Object value = section.get(key);
            boolean flag = value instanceof Boolean;
            // Icons: a lime or gray dye for a switch depending on its state, a writable book for a
            // list and paper for a number.
            Material material = value instanceof List ? Material.WRITABLE_BOOK : Material.PAPER;
            ItemStack icon = ItemStack.of(flag
                    ? ((Boolean) value ? Material.LIME_DYE : Material.GRAY_DYE) : material);
            List<Component> lore = List.of(I.i18n(LangText.GUI_SETTINGS_VALUE, format(value)),
                    I.i18n(flag ? LangText.GUI_SETTINGS_TOGGLE : LangText.GUI_SETTINGS_CHANGE));
            menu.button(icon, Component.text(key, NamedTextColor.YELLOW), lore, clicker -> {
                if (flag) {
                    // A toggle writes the inverted current value as text, so it takes the same
                    // parse, save and message path as typed input. Reopening the menu then shows
                    // the new state.
                    change(clicker, type, key, String.valueOf(!section.getBoolean(key)));
                    open(clicker, type);
                } else {
                    ask(clicker, type, key);
                }
            });
        }
        menu.back(CommandSettings::openTypes);
        menu.show(player);
    }

    private static void ask(Player player, GameType type, String setting) {
        boolean list = LISTS.containsKey(setting);
        Component text = I.i18n(LangText.GUI_SETTINGS_NEW_VALUE);
        if (list) {
            text = text.appendNewline().append(I.i18n(LangText.SETTINGS_LIST_HINT));
        }
        BedrockForms.Question question = new BedrockForms.Question(Component.text(setting), text,
                Component.empty(), List.of(), (clicker, answer) -> {
                    change(clicker, type, setting, answer.text());
                    open(clicker, type);
                });
        // When the Bedrock form is not shown, the player gets a chat message with the type key and
        // the setting to enter the value by command instead.
        if (!SurvivalGames.getInstance().getBedrockForms().ask(player, question)) {
            player.sendMessage(I.prefixed(player, LangText.SETTINGS_TYPE_VALUE, type.getKey(), setting));
            if (list) {
                player.sendMessage(I.prefixed(player, LangText.SETTINGS_LIST_HINT));
            }
        }
    }

    private static void change(CommandSender sender, @Nullable GameType type, String setting, String text) {
        // A null type, a missing section and an unknown key all leave old as null, which isSetting
        // rejects. This also keeps section.set below from running on null.
        ConfigurationSection section = type == null ? null : config().getSection(type.getKey());
        Object old = section == null ? null : section.get(setting);
        if (!isSetting(setting, old)) {
            sender.sendMessage(I.prefixed(sender, LangText.SETTINGS_UNKNOWN, setting));
            return;
        }
        Object value = parse(setting, old, text.trim());
        if (value == null) {
            sender.sendMessage(I.prefixed(sender, LangText.SETTINGS_INVALID_VALUE, text, setting));
            return;
        }
        // The whole section value is replaced and the config file is saved at once, so each change
        // is written separately.
        section.set(setting, value);
        config().save();
        sender.sendMessage(I.prefixed(sender, LangText.SETTINGS_CHANGED, setting, format(value), type.getKey()));
    }

    /**
     * @return den geänderten Wert (die Liste wird dabei komplett ersetzt), {@code null} bei ungültiger Eingabe
     */
    private static @Nullable Object parse(String setting, Object old, String text) {
        // A list is replaced as a whole; a single "-" clears it.
        if (old instanceof List<?>) {
            if (text.equals("-")) {
                return List.of();
            }
            // Example: "a; ;b" becomes ["a", "b"], since blank entries are dropped. If no entry
            // remains, or any entry fails its predicate, the result is null.
            List<String> entries = Arrays.stream(text.split(";"))
                    .map(String::trim)
                    .filter(entry -> !entry.isEmpty())
                    .toList();
            // LISTS.get cannot be null here, because isSetting only accepts a list value when its
            // key is in LISTS.
            return !entries.isEmpty() && entries.stream().allMatch(LISTS.get(setting)) ? entries : null;
        }
        try {
            if (old instanceof Boolean) {
                // Accepts English and German words, case-insensitively; any other word returns
                // null.
                return switch (text.toLowerCase(Locale.ROOT)) {
                    case "true", "on", "yes", "an", "ja" -> true;
                    case "false", "off", "no", "aus", "nein" -> false;
                    default -> null;
                };
            } else if (old instanceof Integer || old instanceof Long) {
                return Integer.parseInt(text);
            }
            // Every other number type is parsed as a double, with a comma accepted as decimal
            // separator: "0,5" gives 0.5.
            return Double.parseDouble(text.replace(',', '.'));
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    @Suggestions("settings")
    public List<String> settingSuggestions(CommandContext<CommandSender> context, String input) {
        // Suggestions depend on the already typed type argument; without a valid one none are
        // offered.
        String typeName = context.getOrDefault("type", null);
        GameType type = typeName == null ? null : GameType.parse(typeName);
        return type == null ? List.of() : getSettings(type);
    }

}
