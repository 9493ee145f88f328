/*
 * Four game phases, each paired with the language text used as its display name.
 */
package com.brisavel.survivalgames.game;

import com.brisavel.survivalgames.lib.lang.LangText;

public enum GameState {

    LOBBY(LangText.STATE_LOBBY),
    STARTING(LangText.STATE_STARTING),
    RUNNING(LangText.STATE_RUNNING),
    ENDED(LangText.STATE_ENDED);

    private final LangText displayName;

    GameState(LangText displayName) {
        this.displayName = displayName;
    }

    public LangText getDisplayName() {
        return this.displayName;
    }

}
