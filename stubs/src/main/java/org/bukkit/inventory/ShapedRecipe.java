package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;

/**
 * Stand-in for the server API type of this name, not the real one: a crafting recipe laid out by rows.
 */
public class ShapedRecipe implements Recipe {

    private final NamespacedKey key;
    private final ItemStack result;
    private List<String> rows = List.of();
    private final Map<Character, Material> ingredients = new LinkedHashMap<>();

    public ShapedRecipe(NamespacedKey key, ItemStack result) {
        this.key = key;
        this.result = result.clone();
    }

    /**
     * Takes any rows unchecked; Bukkit rejects anything but 1 to 3 rows of equal length, up to 3
     * characters each.
     */
    public ShapedRecipe shape(String... shape) {
        this.rows = List.of(shape);
        return this;
    }

    public ShapedRecipe setIngredient(char key, Material ingredient) {
        ingredients.put(key, ingredient);
        return this;
    }

    public NamespacedKey getKey() {
        return key;
    }

    public String[] getShape() {
        return rows.toArray(String[]::new);
    }

    public Map<Character, Material> getIngredientMap() {
        return Map.copyOf(ingredients);
    }

    @Override
    public ItemStack getResult() {
        return result.clone();
    }
}
