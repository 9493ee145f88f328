/*
 * Static helpers turn language keys into Adventure components. i18n looks up the raw string in a
 * TextContainer that load replaces and the first lookup creates if needed. text converts legacy &
 * and § codes to MiniMessage tags, fills {n} arguments, and parses the result with a MiniMessage
 * instance that adds run and suggest click tags with a hover hint. The prefixed, legacy, plain and
 * item helpers wrap, serialize or style those components.
 */
package com.brisavel.survivalgames.lib.lang;

import com.brisavel.survivalgames.SurvivalGames;
import com.brisavel.survivalgames.game.GameType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.ComponentLike;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.Tag;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.Nullable;

public class I {

    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();
    /**
     * Group 1 holds a six-digit hex after "#", as in "&#ff8800"; group 2 holds a single color or
     * format character, as in "&c" or "§l".
     */
    private static final Pattern LEGACY_CODE = Pattern.compile("[&§](?:#([0-9a-fA-F]{6})|([0-9a-fA-Fk-oK-OrR]))");
    private static final Pattern ARGUMENT = Pattern.compile("\\{(\\d+)}");
    /**
     * Matches opening run, suggest and click tags with their values, so arguments inside them can
     * be filled in as plain text before parsing.
     */
    private static final Pattern COMMAND_TAG = Pattern.compile("<(?:run|suggest|click)(?::[^>]*)?>");
    /**
     * Adds <run:cmd> and <suggest:cmd> tags; a tag with no value makes parsing fail with "command
     * expected".
     */
    private static final MiniMessage MINI_MESSAGE = MiniMessage.builder()
            .editTags(tags -> tags
                    .tag("run", (arguments, context) -> commandTag(arguments.popOr("command expected").value(), false))
                    .tag("suggest", (arguments, context) -> commandTag(arguments.popOr("command expected").value(), true)))
            .build();
    private static TextContainer textContainer = null;

    /**
     * A key with no text gives a null raw string, which text turns into an empty component.
     */
    public static Component i18n(LangText text, Object... args) {
        return text(raw(text.getKey()), args);
    }

    public static Component prefixed(LangText text, Object... args) {
        return prefixed(i18n(text, args));
    }

    public static Component prefixed(ComponentLike message) {
        return Component.textOfChildren(SurvivalGames.PREFIX, message);
    }

    public static Component prefixed(@Nullable CommandSender sender, LangText text, Object... args) {
        return prefixed(sender, i18n(text, args));
    }

    public static Component prefixed(@Nullable CommandSender sender, ComponentLike message) {
        return Component.textOfChildren(SurvivalGames.prefixFor(sender), message);
    }

    public static Component prefixed(@Nullable GameType type, LangText text, Object... args) {
        return Component.textOfChildren(SurvivalGames.prefix(type), i18n(text, args));
    }

    public static Component prefixed(@Nullable GameType type, ComponentLike message) {
        return Component.textOfChildren(SurvivalGames.prefix(type), message);
    }

    public static Component button(LangText text, ClickEvent clickEvent) {
        return i18n(text).clickEvent(clickEvent);
    }

    @Nullable
    public static String raw(String key) {
        return getTextContainer().getString(key);
    }

    /**
     * Parses a language string as MiniMessage after converting legacy color codes.
     * {n} arguments become component placeholders; inside command tags they are
     * inserted as plain text with quotes, backslashes and angle brackets removed.
     */
    public static Component text(@Nullable String raw, Object... args) {
        // Null or empty text yields an empty component even when arguments are given.
        if (raw == null || raw.isEmpty()) return Component.empty();
        String minimessage = legacyToMiniMessage(raw);
        List<TagResolver> placeholders = new ArrayList<>();
        if (args != null && args.length > 0) {
            // First pass: inside command tags, {n} becomes the argument's plain text with
            // backslashes, quotes and angle brackets removed, since those would be read as tag
            // syntax; quoteReplacement keeps $ and \ literal in the replacement.
            minimessage = COMMAND_TAG.matcher(minimessage).replaceAll(tag ->
                    Matcher.quoteReplacement(ARGUMENT.matcher(tag.group()).replaceAll(argument -> {
                                int index = Integer.parseInt(argument.group(1));
                                // An index past the arguments stays literal, so "{3}" with two
                                // arguments remains "{3}".
                                if (index >= args.length) return Matcher.quoteReplacement(argument.group());
                                return Matcher.quoteReplacement(PlainTextComponentSerializer.plainText()
                                        .serialize(component(args[index])).replaceAll("[\\\\'\"<>]", ""));
                            })));
            Matcher matcher = ARGUMENT.matcher(minimessage);
            // Second pass: every other {n} becomes a <varo_arg_n> placeholder that resolves to the
            // argument as a component, so argument text such as "<red>" is shown literally rather
            // than parsed.
            minimessage = matcher.replaceAll(match -> {
                int index = Integer.parseInt(match.group(1));
                return index < args.length ? "<varo_arg_" + index + ">" : Matcher.quoteReplacement(match.group());
            });
            // A placeholder is registered for every argument, used or not.
            for (int i = 0; i < args.length; i++) {
                placeholders.add(Placeholder.component("varo_arg_" + i, component(args[i])));
            }
        }
        return MINI_MESSAGE.deserialize(minimessage, TagResolver.resolver(placeholders));
    }

    public static Component lines(List<String> rawLines) {
        return text(String.join("\n", rawLines));
    }

    public static Component item(Component text) {
        // Turns off the italic that item names and lore get by default, unless the text already
        // sets italic.
        return text.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);
    }

    public static List<Component> itemLines(LangText text, Object... args) {
        String raw = raw(text.getKey());
        // Each line of the text is filled and parsed on its own, and gray is used unless a color
        // is already set.
        if (raw == null || raw.isEmpty()) return List.of();
        return Arrays.stream(raw.split("\n"))
                .map(line -> item(text(line, args).colorIfAbsent(NamedTextColor.GRAY)))
                .toList();
    }

    public static String legacy(Component component) {
        return LEGACY.serialize(component);
    }

    public static String legacy(LangText text, Object... args) {
        return legacy(i18n(text, args));
    }

    public static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    public static String plain(LangText text, Object... args) {
        return plain(i18n(text, args));
    }

    private static Tag commandTag(String command, boolean suggest) {
        return Tag.styling(
                suggest ? ClickEvent.suggestCommand(command) : ClickEvent.runCommand(command),
                HoverEvent.showText(i18n(suggest ? LangText.CLICK_TO_SUGGEST : LangText.CLICK_TO_RUN, command.trim())));
    }

    private static Component component(@Nullable Object value) {
        // Components pass through as they are, null becomes empty text, and any other value uses
        // String.valueOf.
        if (value instanceof ComponentLike like) return like.asComponent();
        return Component.text(value == null ? "" : String.valueOf(value));
    }

    /**
     * Converts legacy &amp; and section color codes into MiniMessage tags;
     * MiniMessage tags already in the text are left as they are.
     */
    public static String legacyToMiniMessage(String raw) {
        Matcher matcher = LEGACY_CODE.matcher(raw);
        // Text with no legacy codes is returned as it is.
        if (!matcher.find()) return raw;
        StringBuilder result = new StringBuilder();
        do {
            String replacement;
            if (matcher.group(1) != null) {
                // "&#FF8800" becomes "<reset><#ff8800>"; the reset comes first because a legacy
                // color code clears earlier formatting.
                replacement = "<reset><#" + matcher.group(1).toLowerCase() + ">";
            } else {
                replacement = switch (Character.toLowerCase(matcher.group(2).charAt(0))) {
                    // Format codes open a decoration without a reset, so they stack on the current
                    // color.
                    case 'k' -> "<obfuscated>";
                    case 'l' -> "<bold>";
                    case 'm' -> "<strikethrough>";
                    case 'n' -> "<underlined>";
                    case 'o' -> "<italic>";
                    case 'r' -> "<reset>";
                    default -> {
                        // Color characters are resolved by deserializing a one-character legacy
                        // string, so "&c" becomes "<reset><red>"; a color with no name falls back
                        // to white.
                        TextColor color = LEGACY.deserialize("§" + matcher.group(2) + "x").color();
                        String name = color instanceof NamedTextColor named
                                ? NamedTextColor.NAMES.key(named) : null;
                        yield "<reset><" + (name == null ? "white" : name) + ">";
                    }
                };
            }
            // The replacement is quoted so MiniMessage text containing $ or \ is inserted
            // literally.
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        } while (matcher.find());
        matcher.appendTail(result);
        return result.toString();
    }

    public static void load() {
        textContainer = new TextContainer();
    }

    private static TextContainer getTextContainer() {
        if (textContainer == null) {
            textContainer = new TextContainer();
        }
        return textContainer;
    }

}
