package com.brisavel.survivalgames.modules;

import com.brisavel.survivalgames.SurvivalGames;
import com.brisavel.survivalgames.UsageStats;
import com.brisavel.survivalgames.arena.Arena;
import com.brisavel.survivalgames.lib.lang.I;
import com.brisavel.survivalgames.lib.lang.LangText;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.MemoryConfiguration;
import org.jetbrains.annotations.Nullable;

/**
 * Quell: a rule that overlays the game's own settings for a round. A quell is applied every
 * {@code every} rounds, by {@code chance}, or when an admin scheduled one for the arena's next
 * round; a scheduled rule wins over the schedule. Rules live under {@code rules} in the module's
 * configuration and may override any setting.
 */
public class Quell extends GameModule {

    public static final String MODULE = "quell";

    /** arena (lowercase) → rule (canonical casing) pending for the next round. */
    private final Map<String, String> chosen = new ConcurrentHashMap<>();

    public Quell(SurvivalGames plugin) {
        super(plugin, MODULE);
    }

    private boolean isEnabled(Arena arena) {
        // Enabled by default; the arena's game type must also be listed under games, compared
        // without case.
        return config().getBoolean("enabled", true) && config().getStringList("games").stream()
                .anyMatch(type -> type.equalsIgnoreCase(arena.getType().getKey()));
    }

    public List<String> getRules() {
        ConfigurationSection rules = config().getConfigurationSection("rules");
        return rules == null ? List.of() : new ArrayList<>(rules.getKeys(false));
    }

    /** The canonical rule name for the argument (case-insensitive), or {@code null}. */
    @Nullable
    public String find(String rule) {
        return getRules().stream().filter(rule::equalsIgnoreCase).findFirst().orElse(null);
    }

    /** Schedules a rule for the arena's next round. */
    public boolean choose(Arena arena, String rule) {
        String found = find(rule);
        if (found == null) return false;
        chosen.put(arena.getName().toLowerCase(Locale.ROOT), found);
        return true;
    }

    /**
     * Advances the arena to its next round and returns the rule quelling it, or {@code null}.
     */
    @Nullable
    public String nextRound(Arena arena) {
        // A scheduled rule is used up here whether or not it ends up being applied.
        String forced = chosen.remove(arena.getName().toLowerCase(Locale.ROOT));
        // A scheduled rule still applies when the module is off for this arena type, but no round
        // is counted then.
        if (!isEnabled(arena) && forced == null) return null;
        int round = arena.addRound();

        List<String> rules = getRules();
        String rule = forced;
        if (rule == null && !rules.isEmpty()) {
            int every = config().getInt("every", 25);
            // With the default every of 25, rounds 25, 50, 75 are quelled; chance is a percentage,
            // 0 when unset, rolled every round.
            boolean quell = (every > 0 && round % every == 0)
                    || ThreadLocalRandom.current().nextInt(100) < config().getInt("chance");
            if (quell) rule = rules.get(ThreadLocalRandom.current().nextInt(rules.size()));
        }
        if (rule != null) plugin.getUsageStats().used(UsageStats.Feature.QUELL);
        return rule;
    }

    /**
     * A copy of the settings' values with the rule's values laid over them; only leaf values are
     * copied, sections are rebuilt from their paths.
     */
    public ConfigurationSection apply(ConfigurationSection settings, String rule) {
        MemoryConfiguration effective = new MemoryConfiguration();
        settings.getValues(true).forEach((key, value) -> {
            // Section values are skipped because getValues(true) already lists every leaf under
            // its full path, and set() rebuilds the sections.
            if (!(value instanceof ConfigurationSection)) effective.set(key, value);
        });
        ConfigurationSection overrides = config().getConfigurationSection("rules." + rule);
        if (overrides != null) {
            overrides.getValues(true).forEach((key, value) -> {
                // Rule values set after the settings, so on the same path the rule wins.
                if (!(value instanceof ConfigurationSection)) effective.set(key, value);
            });
        }
        return effective;
    }

    /** The player-facing description of a rule; the key is {@code quell_rule_<name>}, falling back to the name. */
    public static Component describe(String rule) {
        // A rule named Fast-Start looks up the key quell_rule_fast_start.
        String key = "quell_rule_" + rule.toLowerCase(Locale.ROOT).replace('-', '_');
        for (LangText text : LangText.values()) {
            if (text.getKey().equals(key)) return I.i18n(text);
        }
        return Component.text(rule);
    }
}
