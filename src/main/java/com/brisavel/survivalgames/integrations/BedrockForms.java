package com.brisavel.survivalgames.integrations;

import com.brisavel.survivalgames.Debug;
import com.brisavel.survivalgames.SurvivalGames;
import com.brisavel.survivalgames.lib.Menu;

import java.util.List;
import java.util.function.BiConsumer;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Shows Bedrock players (floodgate) menus and questions as forms instead of chest menus and chat
 * hints.
 */
public interface BedrockForms {

    /**
     * A question with a text field and, when choices are given, a choice.
     */
    record Question(Component title, Component textLabel, Component choiceLabel, List<Component> choices,
                    BiConsumer<Player, Answer> onAnswer) {}

    /**
     * The text typed and the index of the choice taken (0 without choices).
     */
    record Answer(String text, int choice) {}

    BedrockForms NONE = new BedrockForms() {
        @Override
        public boolean show(Player player, Menu menu) {
            return false;
        }

        @Override
        public boolean ask(Player player, Question question) {
            return false;
        }
    };

    /**
     * Shows the menu as a form of buttons to a Bedrock player, false when no form was shown.
     */
    boolean show(Player player, Menu menu);

    /**
     * Asks a Bedrock player the question in a form, false when no form was shown.
     */
    boolean ask(Player player, Question question);

    static BedrockForms create(SurvivalGames plugin) {
        if (!Bukkit.getPluginManager().isPluginEnabled(BedrockHook.PLUGIN)) {
            return NONE;
        }
        try {
            BedrockForms hook = new BedrockHook(plugin);
            Debug.info("Hooked into floodgate (menus as forms for Bedrock players)");
            return hook;
        } catch (Exception | LinkageError ex) {
            Debug.warn("Couldn't hook into floodgate, Bedrock players get chest menus: " + ex);
            return NONE;
        }
    }

}
