/*
 * Implements BedrockForms with the floodgate API. A menu becomes a simple form with one button per
 * menu button, and a question becomes a custom form with a text input and, when there are choices,
 * a dropdown. Both methods return false for players floodgate does not know, so the caller falls
 * back to chest menus and chat.
 */
package com.brisavel.survivalgames.integrations;

import com.brisavel.survivalgames.SurvivalGames;
import com.brisavel.survivalgames.lib.Menu;
import com.brisavel.survivalgames.lib.lang.I;

import java.util.List;


import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.geysermc.cumulus.form.CustomForm;
import org.geysermc.cumulus.form.SimpleForm;
import org.geysermc.floodgate.api.FloodgateApi;

/**
 * floodgate bridge. Sends menus as simple forms and questions as custom forms; the answers run on
 * the server thread.
 */
class BedrockHook implements BedrockForms {

    static final String PLUGIN = "floodgate";

    private final SurvivalGames plugin;
    /**
     * Taken when the hook is built; if floodgate's classes are missing, this throws a
     * LinkageError, which BedrockForms.create catches.
     */
    private final FloodgateApi api = FloodgateApi.getInstance();

    BedrockHook(SurvivalGames plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean show(Player player, Menu menu) {
        if (!api.isFloodgatePlayer(player.getUniqueId())) return false;
        // Captured once, so the clicked index points into the same list the form's buttons were
        // built from.
        List<Menu.Button> buttons = menu.getButtons();
        SimpleForm.Builder form = SimpleForm.builder().title(I.legacy(menu.getTitle()));
        buttons.forEach(button -> form.button(I.legacy(button.name())));
        form.validResultHandler(response -> Bukkit.getScheduler().runTask(plugin,
                () -> buttons.get(response.clickedButtonId()).action().accept(player)));
        return api.sendForm(player.getUniqueId(), form.build());
    }

    @Override
    public boolean ask(Player player, Question question) {
        if (!api.isFloodgatePlayer(player.getUniqueId())) return false;
        CustomForm.Builder form = CustomForm.builder().title(I.legacy(question.title())).input(I.legacy(question.textLabel()));
        if (!question.choices().isEmpty()) {
            form.dropdown(I.legacy(question.choiceLabel()), question.choices().stream().map(I::legacy).toList());
        }
        form.validResultHandler(response -> {
            // The input is component 0 and the dropdown is component 1, matching the order they
            // are added; with no choices there is no dropdown, so 0 is used.
            Answer answer = new Answer(response.asInput(0), question.choices().isEmpty() ? 0 : response.asDropdown(1));
            Bukkit.getScheduler().runTask(plugin, () -> question.onAnswer().accept(player, answer));
        });
        // Returns sendForm's result, so a failed send also gives false.
        return api.sendForm(player.getUniqueId(), form.build());
    }

}
