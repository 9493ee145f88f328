/*
 * Carries an Adventure component from the language file as a parse failure, while its plain string
 * message is the same text flattened, so logs and chat agree.
 */
package com.brisavel.survivalgames.commands.arguments;

import com.brisavel.survivalgames.lib.lang.I;
import com.brisavel.survivalgames.lib.lang.LangText;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.util.ComponentMessageThrowable;

import org.jetbrains.annotations.NotNull;

/**
 * A failed argument parse whose message is a text of the language file.
 */
public class MessageException extends RuntimeException implements ComponentMessageThrowable {

    private final Component message;

    public MessageException(LangText text, Object... args) {
        this(I.i18n(text, args));
    }

    private MessageException(Component message) {
        // No suppression and no writable stack trace, so building one for each failed parse skips
        // capturing a stack.
        super(I.plain(message), null, false, false);
        this.message = message;
    }

    @Override
    @NotNull
    public Component componentMessage() {
        return message;
    }

}
