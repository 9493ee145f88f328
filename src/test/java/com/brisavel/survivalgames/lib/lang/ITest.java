/*
 * Unit tests of I's text helpers, run without a server. They cover turning legacy colour codes
 * into MiniMessage tags, filling {n} placeholders with strings or components, and cleaning
 * arguments placed inside click commands. find walks a component tree depth-first to reach the
 * text component with a given content.
 */
package com.brisavel.survivalgames.lib.lang;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.junit.jupiter.api.Test;

class ITest {

    @Test
    void legacyCodesBecomeMiniMessageTags() {
        // Each colour code becomes a reset followed by its tag, and case does not matter. §# with
        // hex digits becomes a lowercase hex colour tag, and the unknown &z is left as it is.
        assertEquals("<reset><green>Hi <bold>you<reset> <reset><#a1b2c3>x <reset><gray>&z",
                I.legacyToMiniMessage("&AHi &lyou&r §#A1B2C3x &7&z"));
        assertEquals("<red>as is", I.legacyToMiniMessage("<red>as is"));
    }

    @Test
    void argumentsAreInsertedAsComponents() {
        // A string argument is inserted literally and not parsed, so "<bold>Bob" stays as text. A
        // component keeps its colour, and {2} stays because there is no third argument.
        Component text = I.text("&cHi {0}, {1} and {2}", "<bold>Bob", Component.text("Alex", NamedTextColor.BLUE));
        assertEquals("Hi <bold>Bob, Alex and {2}", I.plain(text));
        assertEquals(NamedTextColor.BLUE, find(text, "Alex").color());
        assertEquals(Component.empty(), I.text(null, "x"));
        assertEquals(Component.empty(), I.text("", "x"));
    }

    @Test
    void argumentsInCommandTagsAreCleanedPlainText() {
        // Inside a run_command tag, arguments are reduced to plain text without quotes,
        // backslashes or tags: a'b"c gives abc and <x>\y gives xy. The unmatched {3} stays.
        Component text = I.text("<click:run_command:'/sg join {0} {1} {3}'>Join", Component.text("a'b\"c", NamedTextColor.RED), "<x>\\y");
        assertEquals(ClickEvent.runCommand("/sg join abc xy {3}"), find(text, "Join").clickEvent());
        assertEquals("Join", I.plain(text));
    }

    private static Component find(Component root, String content) {
        // This returns null when neither the node nor any child holds the content.
        if (root instanceof TextComponent text && text.content().equals(content)) return root;
        return root.children().stream().map(child -> find(child, content)).filter(Objects::nonNull).findFirst().orElse(null);
    }
}
