package com.brisavel.survivalgames.files;

import com.brisavel.survivalgames.Debug;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The config with {@code ${ENV}} substitution.
 */
public class ConfigFile extends ResourceFile {

    /**
     * Names follow the usual environment variable form, e.g. ${DB_HOST}, a name starting with a
     * digit is left as literal text.
     */
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([A-Za-z_][A-Za-z0-9_]*)}");

    /** Variables which got already reported, reported only once. */
    private static final Set<String> MISSING = ConcurrentHashMap.newKeySet();

    /** The lookup, replaceable by the tests. */
    private static Function<String, String> environment = System::getenv;

    ConfigFile() {
        super("config.yml", "modules.quell.rules");
    }

    @Override
    @Nullable
    public String getString(@NotNull String key) {
        return resolve(key, super.getString(key));
    }

    /**
     * A variable without a value gets replaced by {@code ""}, the {@code key}
     * points at the affected config option in the warning.
     */
    @Nullable
    static String resolve(String key, @Nullable String value) {
        // Values without "${" skip the regex and come back as they are, null included.
        if (value == null || !value.contains("${"))
            return value;
        Matcher matcher = VARIABLE.matcher(value);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String name = matcher.group(1);
            String variable = environment.apply(name);
            // An unset variable is warned once per name until it gets set again, removing it
            // re-arms the warning.
            if (variable == null) {
                if (MISSING.add(name))
                    Debug.warn(key + " refers to the environment variable " + name + ", which isn't set");
                variable = "";
            } else MISSING.remove(name);
            // Quoting keeps "$" and "\" in a value from being read as group references.
            matcher.appendReplacement(result, Matcher.quoteReplacement(variable));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    static void setEnvironment(Function<String, String> environment) {
        ConfigFile.environment = environment;
        // Clearing lets tests see the warning again for a new environment.
        MISSING.clear();
    }

}
