/*
 * Registers one MiniPlaceholders audience placeholder for each name in Placeholders.NAMES under
 * the survivalgames prefix; register must be called for them to exist.
 */
package com.brisavel.survivalgames.integrations;

import com.brisavel.survivalgames.SurvivalGames;

import io.github.miniplaceholders.api.Expansion;
import io.github.miniplaceholders.api.utils.TagsUtils;

import org.bukkit.entity.Player;

/**
 * MiniPlaceholders placeholders: &lt;survivalgames_game&gt; and the others of {@link Placeholders}.
 */
public class SgMiniPlaceholders {

    private final SurvivalGames plugin;

    public SgMiniPlaceholders(SurvivalGames plugin) {
        this.plugin = plugin;
    }

    public void register() {
        // filter limits the placeholders to Player audiences, which is what lets the cast in the
        // resolver hold.
        Expansion.Builder builder = Expansion.builder("survivalgames").filter(Player.class);
        for (String name : Placeholders.NAMES) {
            builder.audiencePlaceholder(name, (audience, queue, context) -> {
                String value = Placeholders.value(plugin, (Player) audience, name);
                // A null value becomes an empty tag instead of failing the tag.
                return value == null ? TagsUtils.EMPTY_TAG : TagsUtils.staticTag(value);
            });
        }
        builder.build().register();
    }

}
